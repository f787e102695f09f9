/*
 * Reads an installed package's version code and version name through BinderUtils.getPackageInfo,
 * falling back to defaults when the package is not found. Only NameNotFoundException is caught, so
 * other exceptions reach the caller.
 */
package com.qihoo360.accounts.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qihoo360.mobilesafe.utils.BinderUtils;

public class PackageUtils {
    private static final String TAG = "ACCOUNT.PackageUtils";

    /**
     * Returns 0 when the package is not found.
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = BinderUtils.getPackageInfo(pm, packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * Fallback order is versionName, then the versionCode as text, then "1.0.0". For example, a
     * null name with code 42 gives "42", and a null name with code 0 or a missing package gives
     * "1.0.0".
     */
    public static String getPackageVersionName(Context context, String packageName) {
        String defaultVersionName = "1.0.0";
        String versionName = defaultVersionName;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = BinderUtils.getPackageInfo(pm, packageName, 0);
            versionName = pi.versionName;
            int versionCode = pi.versionCode;
            if (versionName == null) {
                if (versionCode != 0) {
                    versionName = String.valueOf(versionCode);
                } else {
                    versionName = defaultVersionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}
