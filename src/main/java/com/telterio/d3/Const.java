/*
 * Holds app-wide constants: the build's debug flag, the gallery URI that screenshots are
 * registered under, the update package locations, and the passport client identity.
 */
package com.telterio.d3;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.jia.BuildConfig;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

public class Const {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/** 截图登记到系统图库 */
	public static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/** 升级包 update.zip 及其 MD5 */
	public static final String UPDATAMD5URL = "http://update.camera-service.example/jia/update.md5";
	public static final String UPDATAZIPURL = "http://update.camera-service.example/jia/update.zip";

	/** The app's "from" and its passport credentials, the same for every sign-in request */
	public static final String CLIENT_FROM = "mpc_ipcam_and";
	/**
	 * Built once when Const loads, and shared by every request that uses it.
	 */
	public static final ClientAuthKey PASSPORT_KEY = new ClientAuthKey(CLIENT_FROM, "SIGN_KEY_PLACEHOLDER", "CRYPT_KEY_PLACEHOLDER");
}
