/*
 * Reads app and device identity: the version name of the app's own package, looked up through
 * PackageUtils, and Settings.Secure.ANDROID_ID.
 */
package com.qihoo360.accounts.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    public static String getAppVersion(Context context) {
        return PackageUtils.getPackageVersionName(context, context.getPackageName());
    }

    /** The device id sent as "mid": the ANDROID_ID. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
