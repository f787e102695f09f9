/*
 * Builds a push message: head fields first, then type, serial, message id, a nested event and
 * master server, a firmware outcome and device details. Nested objects reuse EventParser and
 * ServerParser.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Event;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Push;
import com.telterio.d3.data.Server;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser extends HeadParser {

	@Override
	public Push parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		Push push = new Push();
		
		Head head = super.parse(data);
		push.setErrorCode(head.getErrorCode());
		push.setErrorMsg(head.getErrorMsg());
		push.setStatusCode(head.getStatusCode());
		
		if (data.has("type")) {
			push.setType(data.getInt("type"));
		}
		
		if (data.has("sn")) {
			push.setSN(data.getString("sn"));
		}
		
		if (data.has("messageId")) {
			push.setMessageId(data.getLong("messageId"));
		} else {
			// Without messageId the current time in milliseconds is used as the id.
			push.setMessageId(System.currentTimeMillis());
		}
		
		if (data.has("event")) {
			JSONObject message = data.getJSONObject("event");
			EventParser mEventPaser = new EventParser();
			Event event = mEventPaser.parse(message);
			push.setEvent(event);
		}
		
		if (data.has("firmware")) {
			JSONObject firmware = data.getJSONObject("firmware");
			if (firmware.has("result")) {
				// These overwrite the error code and message copied from the head, so a firmware
				// result of 0 replaces any earlier error code.
				push.setErrorCode(firmware.getInt("result"));
			}
			if (firmware.has("reason")) {
				push.setErrorMsg(firmware.getString("reason"));
			}	
		}
		
		if (data.has("master")) {
			JSONObject master = data.getJSONObject("master");
			ServerParser mServerParser = new ServerParser();
			// ServerParser runs the head checks on the nested master object too, so an
			// authentication code inside it also throws.
			Server masterServer = mServerParser.parse(master);
			push.setMasterServer(masterServer);
		}
		
		if (data.has("alarm")) {
			push.setAlarm(data.getInt("alarm"));
		}
		
		if (data.has("brand")) {
			push.setBrand(data.getString("brand"));
		}
		
		if (data.has("model")) {
			push.setModel(data.getString("model"));
		}
		
		return push;
	}
}
