package com.telterio.d3;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.jia.BuildConfig;

public class Const {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/** 截图登记到系统图库 */
	public static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/** 升级包 update.zip 及其 MD5 */
	public static final String UPDATAMD5URL = "http://update.camera-service.example/jia/update.md5";
	public static final String UPDATAZIPURL = "http://update.camera-service.example/jia/update.zip";
}
