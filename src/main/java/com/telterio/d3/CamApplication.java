/*
 * Application object that installs the crash handler and seeds default preferences on first
 * launch. It also lays out the cache directories and files the app uses. initcachedir uses
 * external storage when it is mounted and internal files otherwise, then creates the event and
 * device folders and two update.zip files. Each file getter re-runs initcachedir when its field is
 * null or its path no longer exists. The class also reports version and device details and free
 * space in MB, registers snapshots with the media store, and copies a bundled tcps.ini to external
 * storage.
 */
package com.telterio.d3;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;

import com.telterio.d3.preferences.Preferences;
import com.telterio.d3.sys.CrashHandler;
import com.telterio.d3.utils.FileUtil;
import com.qihoo.jia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CamApplication extends Application {
	/**
	 * Internal files directory; it also stands in for SDcacheDir and Snapshot when external
	 * storage is not mounted.
	 */
	private File mcacheDir;
	private File SDcacheDir;
	private File devicesFile;
	private File eventFile;
	private File localZipFile;
	private File tempZipFile;
	private File Snapshot;
	/**
	 * Free space in whole megabytes, set by calcAvailableSpare; it stays 0 until that first runs.
	 */
	private long availableSpare;
	private boolean CamApplicationExit = false;
	
	
	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 注册CamApplication应用程序的异常处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Checked against the preference file on disk before anything writes to mPrefs, so
		// defaults are written only when that file does not exist yet.
		if (checkIfIsFirstRun()) {
			Preferences.setupDefaults(mPrefs);
		}
		// A storage failure here is only logged; the getters retry initcachedir later.
		try{
			initcachedir();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public SharedPreferences getmPrefs() {
		return mPrefs;
	}
	
	public void setmPrefs(SharedPreferences mPrefs) {
		this.mPrefs = mPrefs;
	}
	
	public boolean isCamApplicationExit() {
		return CamApplicationExit;
	}

	public void setCamApplicationExit(boolean isCamApplicationExit) {
		CamApplicationExit = isCamApplicationExit;
	}

	@SuppressLint("SdCardPath")
	private boolean checkIfIsFirstRun() {
		// Path of the default SharedPreferences file; if it is absent, preferences have never been
		// saved.
		File f = new File("/data/data/" + getPackageName()
				+ "/shared_prefs/" + getPackageName() + "_preferences.xml");
		return !f.exists();
	}
	
	/**
	 * Separate from checkIfIsFirstRun: this reads a stored flag that stays true until
	 * setIsFirstRun writes false.
	 */
	public boolean isFirstRun() {
		return mPrefs.getBoolean("IsFirstRun", true);
	}

	public void setIsFirstRun(boolean isFirstRun) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("IsFirstRun", isFirstRun);
		// commit writes synchronously, so the flag is on disk before this returns.
		ed.commit();
	}
	
	public String getVersionString(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public int getVersionCode(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}
	
	@SuppressLint("SdCardPath")
	public void initcachedir() {
		
		// availableSpare is refreshed each time the directories are rebuilt.
		calcAvailableSpare();
		mcacheDir = getFilesDir();
		
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			SDcacheDir = this.getExternalCacheDir();
			// getExternalCacheDir can return null even when storage is mounted, so a fixed path
			// under the app's package is used instead.
			if(SDcacheDir==null)
				SDcacheDir = new File("/sdcard/Android/data/com.qihoo.jia/cache");
			Snapshot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}else{
			// Without external storage, cache and snapshots share the internal files directory, so
			// localZipFile and tempZipFile below resolve to the same file.
			SDcacheDir = mcacheDir;
			Snapshot = mcacheDir;
		}
		
		if(!SDcacheDir.exists())
			SDcacheDir.mkdirs();
		
		if(!Snapshot.exists())
			Snapshot.mkdirs();
		
		// File(parent, child) treats the leading slash as relative, which gives SDcacheDir/event.
		eventFile = new File(SDcacheDir,"/event");
		devicesFile = new File(SDcacheDir,"/devices");
		localZipFile = new File(mcacheDir, "update.zip");
		tempZipFile = new File(SDcacheDir, "update.zip");
		
		if(!eventFile.exists())
			eventFile.mkdirs();
		
		if(!devicesFile.exists())
			devicesFile.mkdirs();
		// createNewFile leaves an empty placeholder; an IOException skips the rest, including
		// event cache management.
		try{
			if(!localZipFile.exists())
				localZipFile.createNewFile();
			if(!tempZipFile.exists())
				tempZipFile.createNewFile();
			FileUtil.EventCacheManagement(eventFile);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public File getEventFile(){
		// A missing path rebuilds every field, not just this one.
		if(eventFile==null || !eventFile.exists())
			initcachedir();
		return eventFile;
	}
	
	public File getDevicesFile(){
		if(devicesFile==null || !devicesFile.exists())
			initcachedir();
		return devicesFile;
	}
	
	public File getSDcacheDir() {
		if(SDcacheDir==null || !SDcacheDir.exists())
			initcachedir();
		return SDcacheDir;
	}
	
	public File getmCacheDir() {
		if(mcacheDir==null || !mcacheDir.exists())
			initcachedir();
		return mcacheDir;
	}
	
	public File getTempZipFile() {
		if(tempZipFile==null || !tempZipFile.exists())
			initcachedir();
		return tempZipFile;
	}
	
	public File getLocalZipFile() {
		if(localZipFile==null || !localZipFile.exists())
			initcachedir();
		return localZipFile;
	}
	
	public String getUpDateFileName(){
		return "update.zip";
	}
	
	public String getUpDateIniName(){
		return "update.ini";
	}
	
	public File getSnapshot(){
		if(Snapshot==null || !Snapshot.exists())
			initcachedir();
		return Snapshot;
	}
	/**
	 * Measures the external storage root when it is mounted, otherwise the system partition.
	 */
	public long  calcAvailableSpare(){
		String sDcardPath;
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sDcardPath = Environment.getExternalStorageDirectory().getPath();
        } else {
            sDcardPath = Environment.getRootDirectory().getPath();
        }
        StatFs stat = new StatFs(sDcardPath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // blockSize is a long, so the product is computed in long; for example, 1,000,000 blocks ×
        // 4096 bytes / 1,048,576 gives 3906 MB, with the fraction dropped.
        availableSpare = availableBlocks *blockSize /(1024*1024);
        return availableSpare;
	}
	
	/**
	 * Returns the cached value without measuring again.
	 */
	public long getAvailableSpare(){
		return availableSpare;
	}
	public void saveSnapshot(String path) {
        ContentValues values = new ContentValues(7);
        // Keeps only the last path segment and strips a .jpg or .jpeg suffix, so /x/snap_01.jpg
        // becomes snap_01; other extensions stay.
        String filename = Uri.parse(path).getLastPathSegment();
        String title = filename;
        if (filename.endsWith(".jpeg") || filename.endsWith(".jpg")){
            title = filename.substring(0, filename.lastIndexOf("."));
        }
        // Every snapshot gets the app name as TITLE; the name taken from the file goes to
        // DISPLAY_NAME.
        values.put(ImageColumns.TITLE, getString(R.string.app_name));
        values.put(ImageColumns.DISPLAY_NAME, title);
        values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.ORIENTATION, 0);
        values.put(ImageColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        resolver.insert(Const.STORAGE_URI, values);
        // Notifies observers of STORAGE_URI after the insert.
        getContentResolver().notifyChange(Const.STORAGE_URI, null);
    }
	
	 /**
     * 将assets中的tcps.ini复制到sd卡根目录下
     */
    public void initTcpsConfig(){
    	try{
    	// An existing copy is deleted first so the asset replaces it.
    	File config = new File(Environment.getExternalStorageDirectory(),"tcps.ini");
		if(config.exists())
			config.delete();
    	InputStream inputSteam = getAssets().open("tcps.ini");
		
		
		OutputStream outFile = new FileOutputStream(config);
	       // Copies in 256-byte chunks until read returns -1 at the end of the asset.
	       byte b[] = new byte[256];
	       int n = 0;
	       while ((n=inputSteam.read(b)) != -1) {
	          outFile.write(b, 0, n);
	       }
	       inputSteam.close();
	       outFile.close();
    	}catch(Exception e){
    		// Any failure, such as unmounted storage, is only logged.
    		e.printStackTrace();
    	}
    }
}
