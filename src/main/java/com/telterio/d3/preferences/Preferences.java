/*
 * Static helpers over SharedPreferences for first-run defaults, pending update details and the
 * last event message id. The event id methods always use the app's default preferences, while the
 * other two write to whatever preferences the caller passes in. Each write uses commit, so it
 * finishes before the method returns.
 */
package com.telterio.d3.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qihoo360.mobilesafe.updatev3.model.DownloadPackageInfo;

/**
 * 默认设置项的读写
 */
public class Preferences {
	private static final String PREFERENCE_BOTHER_MODE = "bother_mode_key";
	private static final String PREFERENCE_EVENT_MESSAGE_ID = "event_message_id";

	/**
	 * 首次运行时写入默认值
	 */
	public static void setupDefaults(SharedPreferences prefs) {
		prefs.edit().putBoolean(PREFERENCE_BOTHER_MODE, false).commit();
	}

	/**
	 * 保存升级信息: 版本号, 下载地址, 是否强制, 升级说明
	 */
	public static void saveUpDate2Preferences(SharedPreferences prefs, DownloadPackageInfo dpi) {
		// The version code is stored as a string but force as an int, so readers must use
		// getString and getInt respectively.
		prefs.edit().putString("UpDateVersion", String.valueOf(dpi.versionCode))
				.putString("UpDateUrl", dpi.url)
				.putInt("UpDateForce", dpi.force)
				.putString("UpDateDescr", dpi.description).commit();
	}

	public static long getEventMessageID(Context context) {
		// Returns 0 until saveEventMessageID has run once.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFERENCE_EVENT_MESSAGE_ID, 0);
	}

	public static void saveEventMessageID(Context context, long id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(PREFERENCE_EVENT_MESSAGE_ID, id).commit();
	}
}
