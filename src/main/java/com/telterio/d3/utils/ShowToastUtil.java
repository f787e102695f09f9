/*
 * Thin wrappers around Toast. The resource-id forms resolve the string first, and every call ends
 * in one of two methods, default position or centered.
 */
package com.telterio.d3.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast 提示
 */
public class ShowToastUtil {

	public static void showToast(Context context, String msg) {
		// Short duration is used whenever none is given.
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	public static void showCenterToast(Context context, int resId, int duration) {
		showCenterToast(context, context.getString(resId), duration);
	}

	public static void showCenterToast(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		// Centered with zero offsets, replacing the default placement near the bottom.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
