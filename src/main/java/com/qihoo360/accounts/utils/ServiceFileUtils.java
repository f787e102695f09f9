/*
 * Creates, deletes and locates marker files whose names come from Constant, inside the app's files
 * directory. It also builds the matching path inside another app's data directory from a service's
 * ResolveInfo. The init methods create a file holding the package name only when it is absent, and
 * the delete methods ignore whether deletion worked. getFlagFile caches the two directory strings
 * on first use and shares them across later calls.
 */
package com.qihoo360.accounts.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.qihoo360.accounts.Constant;

import java.io.File;
import java.io.FileOutputStream;

public class ServiceFileUtils {
    private static final String TAG = "ACCOUNT.ServiceFlagUtils";

    private static String sDataDir;
    private static String sFilesDir;

    /**
     * An existing file is left unchanged. Write failures are swallowed and can leave an empty or
     * partial file.
     */
    private static final void initFlagFile(Context context, String name) {
        File dir = context.getFilesDir();
        String filename = dir.getPath() + "/" + name;
        File f = new File(filename);
        if (!f.exists()) {
            FileOutputStream os = null;
            try {
                // MODE_WORLD_READABLE is meant to let other apps read the file; if openFileOutput
                // rejects this mode, the catch absorbs the exception and nothing is written.
                os = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
                String pkgName = context.getApplicationInfo().packageName;
                os.write(pkgName.getBytes());
            } catch (Throwable t1) {
            }
            // close runs after the catch, so the stream is closed even when the write failed.
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable t2) {
                }
            }
        }
    }

    /**
     * Replaces this app's data-dir prefix in its files path with the service app's data dir. For
     * example, files dir /data/data/a/files with data dir /data/data/a and a service dir
     * /data/data/b gives /data/data/b/files/name. The values cached from the first context are
     * reused for every later call.
     */
    private static final File getFlagFile(Context context, ResolveInfo service, String name) {
        if (sDataDir == null) {
            sDataDir = context.getApplicationInfo().dataDir;
        }
        if (sFilesDir == null) {
            sFilesDir = context.getFilesDir().getPath();
        }
        String dir = sFilesDir.replace(sDataDir, service.serviceInfo.applicationInfo.dataDir);
        return new File(dir + "/" + name);
    }

    public final static void initInuseFlagFile(Context context) {
        initFlagFile(context, Constant.INUSE_FLAG_FILE_NAME);
    }

    public final static void initStopFlagFile(Context context) {
        initFlagFile(context, Constant.STOP_FLAG_FILE_NAME);
    }

    public final static void deleteInuseFlagFile(Context context) {
        // A missing file is silently ignored, since the delete result is discarded.
        File f = new File(context.getFilesDir().getPath() + "/" + Constant.INUSE_FLAG_FILE_NAME);
        f.delete();
    }

    public final static void deleteStopFlagFile(Context context) {
        File f = new File(context.getFilesDir().getPath() + "/" + Constant.STOP_FLAG_FILE_NAME);
        f.delete();
    }

    public final static void deleteAccountsFile(Context context) {
        File f = new File(context.getFilesDir().getPath() + "/" + Constant.DATABASE_FILE_NAME);
        f.delete();
    }

    public final static File getInuseFlagFile(Context context, ResolveInfo service) {
        return getFlagFile(context, service, Constant.INUSE_FLAG_FILE_NAME);
    }

    public final static File getStopFlagFile(Context context, ResolveInfo service) {
        return getFlagFile(context, service, Constant.STOP_FLAG_FILE_NAME);
    }

    /**
     * Points at this app's own stop file, built fresh on each call without the cached directories.
     */
    public final static File getStopFlagFile(Context context) {
        return new File(context.getFilesDir().getPath() + "/" + Constant.STOP_FLAG_FILE_NAME);
    }
}
