/*
 * Runs the app's update check as a singleton. A worker on TaskExecutor fetches an MD5 from
 * Const.UPDATAMD5URL, and the handler compares it with the local zip through UpdateV3Manager. If
 * they differ, the zip is downloaded to the temp file and parsed; otherwise the local zip is
 * parsed. A successful parse stores download package info in preferences and then notifies the
 * callback through result(). The upgrade dialogs read those preferences and start ApkDownloader,
 * which writes 360jia.apk into the SD cache directory that DownloadNotification's install intent
 * opens.
 */
package com.telterio.updatev3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.telterio.d3.CamApplication;
import com.telterio.d3.Const;
import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.exception.V3UpdateNotFoundException;
import com.telterio.d3.preferences.Preferences;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;
import com.qihoo360.mobilesafe.updatev3.UpdateV3Manager;
import com.qihoo360.mobilesafe.updatev3.model.DownloadPackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckAppUpdate {

	/**
	 * These are the message what codes. arg1 then tells the MD5 step (0) apart from the saved-zip
	 * step (1).
	 */
	private static final int TASKSTATESUCCESS = 0x1111;
	private static final int TASKSTATEFAILURE = 0x1112;
	private static CheckAppUpdate checkAppUpdate;
	private Context context;
	private CamApplication mCamApplication;
	private UpdateV3Manager v3Manager;
	private PlatformFunctions platform;
	private ForceFWUpdateCallBack mCallback;
	private CamAlertDialog mAppDialog;

	private CheckAppUpdate(Context context) {
		this.context = context;
		mCamApplication = ((CamApplication) context.getApplicationContext());
		platform = new PlatformFunctions(context);
		v3Manager = new UpdateV3Manager(platform, mCamApplication
				.getSDcacheDir().getPath(), mCamApplication.getmCacheDir()
				.getPath());
	}

	private CheckAppUpdate(Context context, ForceFWUpdateCallBack callback) {
		this(context);
		mCallback = callback;
	}

	/**
	 * Later calls replace only the callback and context; mCamApplication and v3Manager keep the
	 * objects built on the first call.
	 */
	public static CheckAppUpdate getInstance(Context context,
			ForceFWUpdateCallBack callback) {
		if (checkAppUpdate != null) {
			checkAppUpdate.mCallback = callback;
			checkAppUpdate.context = context;
			return checkAppUpdate;
		} else {
			checkAppUpdate = new CheckAppUpdate(context, callback);
			return checkAppUpdate;
		}
	}

	/**
	 * When Utils.appPageIsExist holds, the cached APK's install screen opens at once, and the
	 * callback is notified first only if sponsor is 1. Otherwise the MD5 check chain starts, and
	 * the callback is notified at its end.
	 */
	public void Start(int sponsor) {
		if(Utils.appPageIsExist(mCamApplication)){
			if(sponsor==1){
				result();
			}
			mCamApplication.startActivity(DownloadNotification.getInstallLatestVersionApk(mCamApplication));
		}else{
			TaskExecutor.Execute(new downLoadMd5Task());
		}
	}
	
	public void StartDownLoad(){
		// 8739 is the notification id that ApkDownloader posts under. An unset UpDateUrl gives an
		// empty URL, which ApkDownloader turns into a failure notification.
		new ApkDownloader(context, 8739, new File(mCamApplication.getSDcacheDir(), "360jia.apk"), context.getString(R.string.downloadapk)).downloadAPK(mCamApplication.getmPrefs().getString("UpDateUrl",""));
	}

	/**
	 * Built with no Looper, so it runs on the thread that constructed this instance; the worker
	 * tasks post their results here.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TASKSTATESUCCESS:
				switch (msg.arg1) {
				case 0:
					// A null payload means the MD5 fetch got a 404 or some other non-200 reply. On
					// a 404 the exception is swallowed and what stays TASKSTATESUCCESS. In either
					// case the callback is notified directly.
					if (msg.obj != null) {
						byte[] NewMd5 = (byte[]) msg.obj;
						// 需要跟新
						if (v3Manager.needDownloadIni(NewMd5,
								mCamApplication.getLocalZipFile())) {
							TaskExecutor.Execute(new downLoadZipSaveTask());
							return;
						} else {
							if(Const.DEBUG) Log.d("CheckAppUpdate", "不需要更新");
							if (v3Manager.parseUpdateIni(context, null,
									mCamApplication.getLocalZipFile(),
									mCamApplication.getUpDateIniName())) {
								refreshData();
							} else {
								if(Const.DEBUG) Log.d("CheckAppUpdate", "解析失败");
							}
						}
					} else {
						result();
					}
					break;
				// Reached after downLoadZipSaveTask wrote the temp zip; parseUpdateIni gets it
				// alongside the local zip.
				case 1:
					if (v3Manager
							.parseUpdateIni(context, mCamApplication
									.getTempZipFile(), mCamApplication
									.getLocalZipFile(), mCamApplication
									.getUpDateIniName())) {
						refreshData();
						if(Const.DEBUG) Log.d("CheckAppUpdate", "下载解析成功");
					} else {
						if(Const.DEBUG) Log.d("CheckAppUpdate", "下载解析失败");
					}
					break;
				}
				break;
			// Failures end here without calling result(), so the callback is not notified.
			case TASKSTATEFAILURE:
				if(Const.DEBUG) Log.d("CheckAppUpdate", "TASKSTATEFAILURE");
				break;
			}
		}
	};

	private class downLoadMd5Task implements Runnable {

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			try {
				msg.what = TASKSTATESUCCESS;
				msg.arg1 = 0;
				msg.obj = downLoad(Const.UPDATAMD5URL);
			} catch (V3UpdateNotFoundException e) {
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = TASKSTATEFAILURE;

			}
			handler.sendMessage(msg);
		}

	}

	private class downLoadZipSaveTask implements Runnable {

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			OutputStream ot = null;

			try {
				msg.what = TASKSTATESUCCESS;
				msg.arg1 = 1;
				// A null return (a non-200, non-404 reply) makes bytes.length throw, which reports
				// TASKSTATEFAILURE like any other error.
				byte[] bytes = downLoad(Const.UPDATAZIPURL);
				ot = new FileOutputStream(mCamApplication.getTempZipFile());
				ot.write(bytes, 0, bytes.length);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = TASKSTATEFAILURE;

			} finally {
				// The stream is flushed and closed before the message is sent, so the handler
				// parses a complete file.
				if (ot != null) {
					try {
						ot.flush();
						ot.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			handler.sendMessage(msg);
		}

	}

	/**
	 * Returns the whole response body on HTTP 200, throws V3UpdateNotFoundException on 404, and
	 * returns null for any other status. The connect step waits at most 20 seconds.
	 */
	private byte[] downLoad(String uri)
			throws V3UpdateNotFoundException, Exception {
		URL url = null;
		HttpURLConnection client = null;
		InputStream is = null;
		try {
			url = new URL(uri);
			client = (HttpURLConnection) url.openConnection();
			client.setConnectTimeout(20000);

			client.connect();
			int code = client.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				int length = client.getContentLength();
				is = client.getInputStream();
				// read to the end: a single read may return fewer bytes than the content length,
				// and a chunked reply has no length (-1)
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1) {
					temp.write(buffer, 0, count);
				}
				// a stream that ends before the declared length is not the whole file
				if (length >= 0 && temp.size() < length) {
					throw new EOFException("read " + temp.size() + " of " + length + " bytes");
				}
				return temp.toByteArray();
			} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				// Clearing UpDateVersion makes checkAppUpgrade() parse an empty string, fall back
				// to 1 and report no update.
				mCamApplication.getmPrefs().edit().putString("UpDateVersion",
						"").apply();
				throw new V3UpdateNotFoundException();
			}

		} catch (V3UpdateNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Saves download package info to preferences when the manager has any. It then always notifies
	 * the callback, including when the list is empty or null.
	 */
	private void refreshData() {
		if (v3Manager.getDowloadPackages() != null
				&& v3Manager.getDowloadPackages().size() > 0) {
			for (int i = 0; i < v3Manager.getDowloadPackages().size(); i++) {
				DownloadPackageInfo dpi = v3Manager.getDowloadPackages().get(0);
				Preferences.saveUpDate2Preferences(
						mCamApplication.getmPrefs(), dpi);
			}

		}
		result();
	}

	/**
	 * Shows the generic upgrade dialog when version is a newer dotted version name than the
	 * installed one, and returns whether it was shown.
	 */
	public boolean checkAppUpgrade(String version) {
		boolean isupdata = false;
		if (isNewAppVersion(version)) {
			isupdata = true;
			showAppUpgradeDialog(context.getString(R.string.update_app),
					context.getString(R.string.update_app_message),
					context.getString(R.string.update));
		}
		return isupdata;
	}

	/**
	 * Compares the stored UpDateVersion code with the installed version code. An unparsable value
	 * leaves 1, which never beats a positive installed code.
	 */
	public boolean checkAppUpgrade() {
		int appCode = 1;
		try {
			String appcode = mCamApplication.getmPrefs().getString(
					"UpDateVersion", "1");
			appCode = Integer.valueOf(appcode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNewAppVersion(appCode);
	}

	/**
	 * An empty name, or one equal to the installed name, is never an update, and no parts are
	 * compared.
	 */
	private boolean isNewAppVersion(String serverVersionName) {
		return !serverVersionName.equals("")
				&& !serverVersionName.equals(mCamApplication
						.getVersionString(context))
				&& isUpdate(mCamApplication.getVersionString(context),
						serverVersionName);
	}

	/**
	 * Both codes must be positive. For example, server 12 against local 11 is an update, but a
	 * zero or negative code on either side is not.
	 */
	private boolean isNewAppVersion(int serverVersionCode) {
		int localVersionCode = mCamApplication.getVersionCode(context);
		if (serverVersionCode > 0 && localVersionCode > 0
				&& serverVersionCode > localVersionCode) {
			return true;
		}
		return false;
	}

	private void result() {
		if (mCallback != null)
			mCallback.onCancelForceFWUpdate();
	}

	/**
	 * Shows the preference-driven dialog unless one is already showing. With UpDateForce 1 the
	 * dialog cannot be cancelled, confirming starts the download and finishes the Activity, and
	 * Back finishes it too, so context must be an Activity then. Otherwise a Cancel button just
	 * dismisses the dialog.
	 */
	public void showAppUpgradeDialog() {
		if(mAppDialog==null||!mAppDialog.isShowing()){
			final int force = mCamApplication.getmPrefs().getInt("UpDateForce", 0);
			String version = mCamApplication.getmPrefs().getString("UpDateDescr",
					"").replace("\\n", "\n");
			CamAlertDialog.Builder appDialog = new CamAlertDialog.Builder(
					context);
			appDialog.setTitle(context.getString(R.string.update));
			appDialog.setMessage(version);
			appDialog.setPositiveButton(
					R.string.qihoo_accounts_dialog_error_btn_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StartDownLoad();
							if (force == 1) {
								((Activity) context).finish();
							}
						}
					});
			if (mCamApplication.getmPrefs().getInt("UpDateForce", 0) == 0) {
				appDialog.setNegativeButton(
						R.string.qihoo_accounts_dialog_error_btn_cancel,
						null);
				mAppDialog = appDialog.show();
			} else {
				appDialog.setCancelable(false);
				mAppDialog = appDialog.show();
				mAppDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_UP) {
							// Dismissed, so the next check shows it again.
							dialog.dismiss();
							((Activity) context).finish();
							return true;
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Confirming starts the APK download from the UpDateUrl preference; Cancel only closes the
	 * dialog.
	 */
	private void showAppUpgradeDialog(String title, String text, String button) {
		CamAlertDialog.Builder appDialog = new CamAlertDialog.Builder(context);
		appDialog.setTitle(title);
		appDialog.setMessage(text);
		appDialog.setIsError(true);
		appDialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StartDownLoad();
			}
		});
		appDialog.setNegativeButton(R.string.cancel, null);
		appDialog.show();

	}

	/**
	 * Compares dotted numeric versions part by part from the left and stops at the first part that
	 * differs. For example, 1.2.3 against 1.3 is an update (3 > 2), and 2.0 against 1.9 is not (1
	 * < 2). Also, 1.0.1 against 1.0 is not an update, because the loop runs only over the new
	 * version's parts. A non-numeric part ends the comparison with no update.
	 */
	private boolean isUpdate(String oldVersion, String newVersion) {
		boolean isUpdate = false;
		String[] old = oldVersion.split("\\.");
		String[] vnew = newVersion.split("\\.");
		int i = 0;
		// a part the local version lacks counts as 0, so 1.0.1 is newer than 1.0
		while (i < vnew.length) {
			try {
				int newPart = Integer.parseInt(vnew[i]);
				int oldPart = i < old.length ? Integer.parseInt(old[i]) : 0;
				if (newPart > oldPart) {
					isUpdate = true;
					break;
				}
				// a lower part decides the comparison as well
				if (newPart < oldPart) {
					break;
				}
			} catch (NumberFormatException nfe) {
				if(Const.DEBUG) Log.e("CheckAppUpdate", nfe.getMessage());
				break;
			}
			i++;
		}
		return isUpdate;
	}

}
