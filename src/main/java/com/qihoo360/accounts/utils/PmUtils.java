/*
 * Queries the package manager for activities that match an intent and can pin the intent to one of
 * them: either the match from a requested package, or the single match from a system package. Both
 * update methods go through queryIntentActivities, which returns null on any failure, and they
 * return false only when nothing matches. They change the intent only by setting its component.
 * isSystemPackage also counts updated system apps as system.
 */
package com.qihoo360.accounts.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.utils.BinderUtils;

import java.util.List;

public class PmUtils {
    private static final String TAG = "ACCOUNT.PmUtils";

    /**
     * Returns false on any Throwable, on a null PackageManager, or when the package info or its
     * applicationInfo is missing.
     */
    public final static boolean isSystemPackage(Context context, String pkgName) {
        boolean isSystem = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = BinderUtils.getPackageInfo(pm, pkgName, 0);
                if (pi != null && pi.applicationInfo != null) {
                    // Either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is enough.
                    if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        isSystem = true;
                    } else if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        isSystem = true;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return isSystem;
    }

    /**
     * When isUpIntent is set, MATCH_DEFAULT_ONLY limits results to activities that accept the
     * default category; otherwise flags are 0. Returns null if the query throws, so callers must
     * check for null.
     */
    public final static List<ResolveInfo> queryIntentActivities(
            Context context, Intent intent, boolean isUpIntent) {
        List<ResolveInfo> rtnList = null;
        try {
            PackageManager pm = context.getPackageManager();
            final int flags = isUpIntent ? PackageManager.MATCH_DEFAULT_ONLY : 0;
            rtnList = BinderUtils.queryIntentActivities(pm, intent, flags);
        } catch (Throwable t) {
        }
        return rtnList;
    }

    /**
     * The result shows only whether any activity matched, not whether a component was set. With
     * packagePriority false, the intent is left untouched and the method still returns true.
     */
    public final static boolean updateIntentPriorityPackage(Context context, Intent intent,
            boolean isUpIntent, boolean packagePriority, String packageName) {
        boolean rtn = true;

        List<ResolveInfo> ris = queryIntentActivities(context, intent, isUpIntent);
        if (ris != null && ris.size() > 0) {
            // 优先处理指定的包内Intent
            if (packagePriority) {
                for (ResolveInfo ri : ris) {
                    if (ri.activityInfo == null) {
                        continue;
                    }
                    final String pkgName = ri.activityInfo.packageName;
                    final String clsName = ri.activityInfo.name;
                    if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(clsName)) {
                        continue;
                    }
                    // The first matching entry wins; a null packageName never matches, so no
                    // component is set.
                    if (pkgName.equals(packageName)) {
                        intent.setComponent(new ComponentName(pkgName, clsName));
                        break;
                    }
                }
            }
        } else {
            rtn = false;
        }

        return rtn;
    }

    /**
     * Pins the intent only when several activities match and exactly one of them is in a system
     * package. For example, two system matches plus one user match give c = 2, so the intent is
     * left for the system to resolve.
     */
    public final static boolean updateIntentPrioritySystem(Context context, boolean isUpIntent,
            Intent intent) {
        boolean rtn = true;

        List<ResolveInfo> ris = queryIntentActivities(context, intent, isUpIntent);
        if (ris != null && ris.size() > 0) {
            // A single match is left as is, since it already resolves to one target.
            if (ris.size() > 1) {
                // 优先处理系统内置的Intent
                int c = 0;
                ComponentName cn = null;
                // A null activityInfo throws inside the loop; the catch ends the loop with c and
                // cn counted only up to that entry.
                try {
                    for (ResolveInfo ri : ris) {
                        final String pkgName = ri.activityInfo.packageName;
                        final String clsName = ri.activityInfo.name;
                        boolean isSys = isSystemPackage(context, pkgName);
                        if (isSys) {
                            c++;
                            cn = new ComponentName(pkgName, clsName);
                        }
                    }
                } catch (Throwable t1) {
                }
                if (1 == c && cn != null) {
                    intent.setComponent(cn);
                }
            }
        } else {
            rtn = false;
        }

        return rtn;
    }
}
