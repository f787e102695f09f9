/*
 * Stores the camera list for the current account as a serialized Camera[] in a private app file
 * whose name ends with that account's QID. Reads and writes of that file are guarded by one shared
 * lock. Push messages are de-duplicated against a "pushSign" file in the SD cache dir; this file
 * holds PushSign records separated by ";" and is trimmed once it reaches 100 entries. The class
 * also trims and deletes cached event files and per-device thumbnails, and provides small file
 * helpers.
 */
package com.telterio.d3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Push;
import com.telterio.d3.data.PushSign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileUtil {
    /**
     * Shared by saveCameras and loadNativeCameras, so a load never overlaps a write of the camera
     * file.
     */
    private static Object lock = new Object();

    /**
     * Rewrites the whole file each time. If getQID returns null, string concatenation puts "null"
     * in the file name. Any exception is dropped silently.
     */
    public static synchronized void saveCameras(ArrayList<Camera> mCameraList,Context mContext) {
        synchronized (lock) {
            try {
				Camera[] array = mCameraList.toArray(new Camera[mCameraList.size()]);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(mContext.openFileOutput("[" + Camera.class.getName()+AccUtil.getInstance(mContext).getQID(), Context.MODE_PRIVATE));
                objectOutputStream.writeObject(array);
                objectOutputStream.close();
            } catch (Exception e) {

            }
        }
    }
    /**
     * Returns an empty Group if the file is missing or unreadable. With isFirst true, every camera
     * is marked OFFLINE in the returned copy only; the file itself is not changed.
     */
    public static Group<Camera> loadNativeCameras(Context mContext,boolean isFirst) {
        Group<Camera> cameraList = new Group<Camera>();
        synchronized (lock) {
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(mContext.openFileInput("[" + Camera.class.getName()+AccUtil.getInstance(mContext).getQID()));
                Camera[] cameras = (Camera[]) objectInputStream.readObject();

                for (Camera camera : cameras) {
                    if (isFirst)
					{
						camera.setState(Camera.State.OFFLINE);
					}
					cameraList.add(camera);
                }
                objectInputStream.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return cameraList;
    }
    /**
     * Loads a fresh copy from disk and returns the first camera whose SN matches. SN must be
     * non-null, because equals is called on it.
     */
    public static Camera basedSNgetCamera(Context mContext, String SN) {
        Camera camera = null;
        Group<Camera> cameraList = loadNativeCameras(mContext, false);
        Iterator<Camera> iterator = cameraList.iterator();
        while (iterator.hasNext()) {
            camera = iterator.next();
            if (SN.equals(camera.getSN()))
                return camera;
        }
        return null;
    }






	/**
	 * Only the state of the first camera with a matching SN is copied, and the file is rewritten
	 * only then. If nothing matches, nothing is written.
	 */
	public static void basedSNsetCamera(Context mContext, Camera mCamera) {

		ArrayList<Camera> cameraList=loadNativeCameras(mContext, false);

		for (Camera camera : cameraList) {
			if (mCamera.getSN().equals(camera.getSN()))
			{
				camera.setState(mCamera.getState());
				saveCameras(cameraList, mContext);
				break;
			}
		}

	}





    /**
     * Context must itself be the CamApplication, since it is cast directly. The push is rejected
     * if its message id is below "refresh_list_time" (defaulting to the current time in ms), or if
     * any logged sign of type 1 or 2 has a larger id. An IOException falls through to true.
     */
    public static boolean isFit(Context context, Push push) {
        try {
            if (push.getMessageId() < ((CamApplication) context).getmPrefs().getLong("refresh_list_time", System.currentTimeMillis())) {
                return false;
            } else {
                File pushSignFileDir = createFile(((CamApplication) context).getSDcacheDir(), "pushSign");
                String pushSignStr = readStringFile(pushSignFileDir);
                String[] pushSign = pushSignStr.split(";");
                for (int i = 0; i < pushSign.length; i++) {
                    if (push.getMessageId() < PushSign.parsePushSign(pushSign[i]).getMessageId() && (1 == PushSign.parsePushSign(pushSign[i]).getType() || 2 == PushSign.parsePushSign(pushSign[i]).getType())) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 判断是否显示推送信息--禁止多次提醒
     *
     * @param context
     * @param push
     * @return
     */

    public static synchronized boolean isShowPushMessage(Context context, Push push) {
        // Returns false when any logged sign matches this push according to isExistPushData;
        // otherwise it logs the push and returns true. Any exception also yields true. The method
        // is synchronized so that the check and the append happen together for concurrent callers.
        CamApplication camApp = (CamApplication) context.getApplicationContext();
        try {
            File pushSignFileDir = createFile(camApp.getSDcacheDir(), "pushSign");
            PushSign pushSign = new PushSign(push.getMessageId(), push.getSN(), push.getType());
            String pushSignStr = readStringFile(pushSignFileDir);
            if (!TextUtils.isEmpty(pushSignStr)) {
                String[] signStr = pushSignStr.split(";");
                boolean isSave;
                for (int i = 0; i < signStr.length; i++) {
                    isSave = pushSign.isExistPushData(PushSign.parsePushSign(signStr[i]));
                    if (isSave) {
                        return false;
                    }
                }
                savePushSignFile(context, pushSignFileDir, pushSign, signStr);
            } else {
                savePushSignFile(context, pushSignFileDir, pushSign, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private static void savePushSignFile(Context context, File pushSignFileDir, PushSign pushSign, String[] signStr) throws IOException {
        StringBuffer sb = new StringBuffer();
        // A null signStr means an empty file, so it is overwritten. Fewer than 100 entries means
        // the new record is appended; 100 or more means the file is rewritten.
        boolean isAppend = signStr == null ? false : signStr.length >= 100 ? false : true;
        // 超过100条时只保留第91条之后的记录并重写文件
        if (signStr != null && signStr.length >= 100) {
            // Example: with 100 entries, indices 91–99 (9 records) are kept, plus the new one,
            // leaving 10.
            for (int i = 91; i < signStr.length; i++) {
                sb.append(signStr[i]).append(";");
            }
        }
        sb.append(pushSign.toString());
        writeFile(pushSignFileDir, sb.toString().getBytes(), isAppend);
    }

    public static void writeFile(File pushFileDir, byte[] buffer, boolean isAppend) throws IOException {
        FileOutputStream psuhOutputStream = new FileOutputStream(pushFileDir, isAppend);
        psuhOutputStream.write(buffer);
        psuhOutputStream.close();
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public static String readStringFile(File pushFileDir) throws IOException {
        return new String(readFile(pushFileDir));
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks.
     */
    public static byte[] readFile(File pushFileDir) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream psuhInputStream = new FileInputStream(pushFileDir);
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = psuhInputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        buffer = baos.toByteArray();
        psuhInputStream.close();
        baos.close();
        return buffer;
    }

    /**
     * Creates an empty file when none exists. The parent directory must already exist, and the
     * result of createNewFile is ignored.
     */
    public static File createFile(File cacheDir, String fileName) throws IOException {
        return createFile(cacheDir.getPath() + "/" + fileName);
    }

    public static File createFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes the .jpeg and .bmp thumbnails for sn, then every event file whose name starts with
     * sn. The sort does not affect which files are removed.
     */
    public static void DevicesCacheDelete(Context context, String sn) {
        File fileImg = new File(Utils.getThumbPath(sn, context, ".jpeg"));
        if (fileImg != null && fileImg.exists() && fileImg.isFile()) {
            fileImg.delete();
        }
        File fileImg_bmp = new File(Utils.getThumbPath(sn, context, ".bmp"));
        if (fileImg_bmp != null && fileImg_bmp.exists() && fileImg_bmp.isFile()) {
            fileImg_bmp.delete();
        }
        CamApplication mCamApplication = (CamApplication) context.getApplicationContext();
        File eventFile = mCamApplication.getEventFile();
        if (eventFile.exists()) {
            List<File> events = Arrays.asList(eventFile.listFiles());
            Collections.sort(events, new FileComparator());
            File file;
            for (int i = 0; i < events.size(); i++) {
                file = events.get(i);
                if (file != null && file.exists() && file.isFile() && file.getName().startsWith(sn)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Trimming starts only when the folder holds more than 100 entries. Directories count toward
     * that total, but only plain files are deleted.
     */
    public static void EventCacheManagement(File eventFile) {
        if (eventFile.exists()) {
            List<File> events = Arrays.asList(eventFile.listFiles());
            if (events.size() > 100) {
                // newest first, so the 50 newest are kept
                Collections.sort(events, Collections.reverseOrder(new FileComparator()));
                //每次事件缓存不应该超过100个，当第101张出现时，剩50张，每次都如此
                for (int i = 50; i < events.size(); i++) {
                    File file = events.get(i);
                    if (file != null && file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            // Orders files by lastModified ascending, with equal times treated as equal; callers
            // reverse it to put the newest first.
            return file1.lastModified() < file2.lastModified() ? -1 : (file1.lastModified() == file2.lastModified() ? 0 : 1);
        }
    }
}
