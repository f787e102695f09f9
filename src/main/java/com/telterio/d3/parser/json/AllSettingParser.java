/*
 * Reads the head fields, then the values nested under settings; without that object only the head
 * values are set.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Head;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the settings reply: the shared head fields plus the switches, levels and interval.
 */
public class AllSettingParser extends HeadParser {

	@Override
	public AllSetting parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		AllSetting allSetting = new AllSetting();
		
		// Calling the head parser first means error codes 452 and 442 throw a credentials
		// exception before any setting is read.
		Head head = super.parse(data);
		allSetting.setErrorCode(head.getErrorCode());
		allSetting.setErrorMsg(head.getErrorMsg());
		allSetting.setStatusCode(head.getStatusCode());
		
		if (data.has("settings")) {
			JSONObject settings = data.getJSONObject("settings");
			// These four are set only when present, so missing keys keep the object's defaults.
			if (settings.has("Alarm")) {
				allSetting.setAlarm(settings.getInt("Alarm"));
			}
			if (settings.has("Light")) {
				allSetting.setLight(settings.getInt("Light"));
			}
			if (settings.has("Sound")) {
				allSetting.setSound(settings.getInt("Sound"));
			}
			if (settings.has("interval")) {
				allSetting.setIntervalTime(settings.getInt("interval"));
			}
			// The rest use optInt, which yields 0 for a missing or non-numeric key, so an absent
			// switch reads as 0 rather than keeping a default.
			allSetting.setCamera(settings.optInt("Camera"));
			allSetting.setNight(settings.optInt("Night"));
			allSetting.setRotation(settings.optInt("Rotation"));
			allSetting.setAudio(settings.optInt("Audio"));
			allSetting.setAlarmMotion(settings.optInt("AlarmMotion"));
			allSetting.setAlarmSound(settings.optInt("AlarmSound"));
			allSetting.setAlarmOffline(settings.optInt("AlarmOffline"));
		}
		
		return allSetting;
	}
}
