/*
 * Picks the delay before hiding the video loading indicator from the device model, falling back to
 * a default for unlisted models.
 */
package com.telterio.d3.utils;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;

/**
 * 集合不同设备可能出现的问题
 */
public class VideoCompatUtil {
	
	/**
	 * Keys are matched as substrings of Build.MODEL; values are delays in milliseconds.
	 */
	private static final HashMap<String, Long> NO_INFO_DEVICES = new HashMap<String, Long>();
	static {
		// model: hideDelay
		NO_INFO_DEVICES.put("MI-ONE", 5 * 1000L);
		NO_INFO_DEVICES.put("HUAWEI G525-U00", 3 * 1000L);
		NO_INFO_DEVICES.put("HTC Z560e", 1 * 1000L);
		NO_INFO_DEVICES.put("MI 2S", 10 * 1000L);
	}
	
	/**
	 * 该设备的播放不带OnInfo
	 */
	public static boolean isOnInfoListenerNotWork() {
		return true;
	}
	
	/**
	 * 该设备播放时，隐藏加载框的延迟时间
	 */
	public static long getHideDelay() {
		Log.d("CompatInfo", "----- model: " + Build.MODEL);
		// The first key contained in the model wins; a model matching none gets 4000 ms.
		for (String model : NO_INFO_DEVICES.keySet()) {
			if (Build.MODEL.contains(model)) {
				return NO_INFO_DEVICES.get(model);
			}
		}
		return 4 * 1000L;
	}
	
	
}
