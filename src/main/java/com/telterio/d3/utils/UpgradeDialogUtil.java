/*
 * Decides whether to offer a camera firmware upgrade, asks the server on a background thread, and
 * shows the outcome through DialogActivity screens and toasts. checkFirmwareUpgrade decides
 * whether to ask, using the firmware's status, its forced flag and a once-a-day hint time kept in
 * preferences. findFirmware and sendUpgardeCommand post their replies to mhandler, which runs on
 * the main thread and picks the next step. Confirming the upgrade dialog calls sendUpgardeCommand,
 * and upgradeComplete later reports success or offers a retry. Whenever no upgrade dialog is
 * shown, the listener gets onResult(false, false).
 */
package com.telterio.d3.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.ui.AppBaseActivity;
import com.telterio.d3.ui.CameraSettingsActivity;
import com.telterio.d3.ui.DialogActivity;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeDialogUtil {
	
	private Activity context;
	private CamApplication camApplication;
	private Camera camera;
	private Firmware firmware;
	private ProgressDialog mWaitDialog;
	private FirmwareListener listener;
	/**
	 * Milliseconds in one day: 1000*60*60*24 = 86,400,000, which fits in an int before widening to
	 * long.
	 */
	private final long DAY = 1000 * 60 * 60 * 24;
	/**
	 * Preference key holding when the upgrade hint was last shown; the account QID prefix gives
	 * each signed-in account its own hint time.
	 */
	private String SIGN_DATA;
	private String sn;
	/**
	 * Set when the user retries from the failure dialog, so a successful resend keeps the current
	 * activity open instead of finishing it.
	 */
	private boolean isReTry = false;
	private boolean mShowProgressDialog = true;
	
	public static final int FORCE_UPGRADE = 1;
	private final int FIRMWARE_FIND = 1;
	private final int FIRMWARE_SEND_COMMAND = 2;
	
	/**
	 * Same as the two-argument constructor, but needProgress false lets findFirmware run without
	 * the wait dialog; sendUpgardeCommand shows it regardless.
	 */
	public UpgradeDialogUtil(Activity context, Camera camera, boolean needProgress) {
		this(context, camera);
		this.mShowProgressDialog = needProgress;
	}
	
	public void setFirmwareListener(FirmwareListener listener) {
		 this.listener = listener;
	}
	
	public interface FirmwareListener {
		void onResult(boolean needUpdate, boolean isUpdating);
	}
	
	public UpgradeDialogUtil(final Activity context, Camera camera) {
		this.context = context;
		this.camApplication = (CamApplication) context.getApplicationContext();
		this.SIGN_DATA = AccUtil.getInstance(context).getQID() + "_" + "firmware_hint_date";
		this.camera = camera;
		this.firmware = camera.getFirmware();
		this.sn = camera.getSN();
	}
	
	/**
	 * Leaves camera, firmware and sn unset, so checkFirmwareUpgrade, findFirmware and
	 * sendUpgardeCommand need one of the camera constructors; upgradeComplete uses no camera
	 * state.
	 */
	public UpgradeDialogUtil(final Activity context) {
		this.context = context;
		this.camApplication = (CamApplication) context.getApplicationContext();
		this.SIGN_DATA = AccUtil.getInstance(context).getQID() + "_" + "firmware_hint_date";
	}

	/**
	 * Status 1 marks an available upgrade. Forced upgrades query at once; others query only when
	 * more than DAY has passed since the last hint. A missing key reads as 0, so the first check
	 * always queries.
	 */
	public void checkFirmwareUpgrade() {
		if (firmware.getStatus() == 1) {
			if (firmware.getCompel() == FORCE_UPGRADE) {
				findFirmware();
			}
			else if (System.currentTimeMillis() - camApplication.getmPrefs()
					.getLong(SIGN_DATA, 0) > DAY) { // 24 hours
				findFirmware();
			}
			else {
				if (listener != null)
					listener.onResult(false, false);
			}
		}
		else {
			if (listener != null)
				listener.onResult(false, false);
		}
	}

	private void showFirmwareUpgradeDialog() {
		// In camera settings the forced flag is cleared, so the dialog below is built as optional
		// with a cancel button.
		if (context instanceof CameraSettingsActivity) {
			firmware.setCompel(0); // 这里不设为0，得不到非强制升级
		}
		// Storing the time before the dialog opens starts the 24-hour wait that
		// checkFirmwareUpgrade tests.
		camApplication.getmPrefs().edit()
				.putLong(SIGN_DATA, System.currentTimeMillis()).commit(); // 保存提示升级的时间
		String version = firmware.getNewVersion();
		String message;
		if (firmware.getCompel() == FORCE_UPGRADE) {
			// The shown version drops everything up to the first dot, e.g. "1.2.3" becomes "2.3";
			// with no dot, indexOf gives -1 and the whole string is kept.
			message = context.getString(R.string.firmware_force_download_message, version.substring(version.indexOf(".") + 1));
		}
		else {
			message = context.getString(R.string.firmware_download_message, version.substring(version.indexOf(".") + 1));
		}
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("title", context.getString(R.string.firmware) + context.getString(R.string.update));
		intent.putExtra("message", message);
		intent.putExtra("positivie", context.getString(R.string.click_update));
		// The listener is held statically by DialogActivity, so whichever call sets it last
		// decides what the positive button does.
		DialogActivity.setPositiveListener(new DialogActivity.PositiveListener() {
			@Override
			public void onPositiveClick() {
				sendUpgardeCommand();
			}
		});
		// Optional upgrades get a cancel button; forced ones get none, and then the context must
		// implement ForceFWUpdateCallBack or the cast throws ClassCastException.
		if (firmware.getCompel() == 0) {
			intent.putExtra("negativie", context.getString(R.string.qihoo_accounts_dialog_error_btn_cancel));
			context.startActivity(intent);
		}
		else {
			 // 设置强制升级的回调
			 DialogActivity.setForceUpdateCallBack((ForceFWUpdateCallBack) context);
			 context.startActivity(intent);
		}
	}
	
	public void setNegativeListener(DialogActivity.NegativeListener listener) {
		DialogActivity.setNegativeListener(listener);
	}
	
	/**
	 * 咨询固件
	 */
	public void findFirmware() {
		if (mShowProgressDialog)
			showWaitDialog();
		new Thread() {
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("sn", sn);
					// Goto carries the camera's internal IP as a 32-bit int.
					params.put("Goto", camera.getInt32InternalIp());
					TelterioHttpApi httpApi = new TelterioHttpApi(context);
					Firmware firmware = httpApi.doFindDevUpdate(params);
					// The reply goes through mhandler because the dialogs and activity must be
					// touched on the main thread.
					Message msg = mhandler.obtainMessage();
					msg.what = FIRMWARE_FIND;
					msg.obj = firmware;
					mhandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 发送升级命令
	 */
	public void sendUpgardeCommand() {
		showWaitDialog();
		new Thread() {
			public void run() {
				try {
					// Starts from the firmware's own JSON and adds sn and Goto, so the request
					// carries the firmware fields plus the target device.
					JSONObject params = firmware.getjson();
					params.put("sn", sn);
					params.put("Goto", camera.getInt32InternalIp());
					TelterioHttpApi httpApi = new TelterioHttpApi(context);
					Head head = httpApi.doFirmwareUpgrade(params);
					Message msg = mhandler.obtainMessage();
					msg.what = FIRMWARE_SEND_COMMAND;
					msg.obj = head;
					mhandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Bound to the main looper so replies from the worker threads can update the UI. The wait
	 * dialog is dismissed first for every reply; a null payload then ends handling without a
	 * listener call.
	 */
	Handler mhandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dimissWaitDialog();
			if (msg.obj != null) {
				switch (msg.what) { // 固件咨询
				case FIRMWARE_FIND:
					if (((Firmware) msg.obj).getErrorCode() == 0) {
						// A nonzero status means a newer version exists; only its version string
						// is copied into the camera's firmware, so the camera's forced flag still
						// decides the dialog type.
						if (((Firmware) msg.obj).getStatus() != 0) { // 固件咨询成功
							firmware.setNewVersion(((Firmware)msg.obj).getNewVersion());
							showFirmwareUpgradeDialog();
						}
						else {
							Toast.makeText(context, "此固件版本已是最高版本", Toast.LENGTH_SHORT).show();
							if (listener != null) {
								listener.onResult(false, false);
							}
						}
					}
					else { // 请求出错
						((AppBaseActivity) context)
								.showErrorToast(
										((Firmware) msg.obj).getStatusCode(),
										((Firmware) msg.obj).getErrorCode(),
										((Firmware) msg.obj).getErrorMsg());
						if (listener != null) {
							listener.onResult(false, false);
						}
					}
					break;
					
				case FIRMWARE_SEND_COMMAND: // 发送固件升级命令
					Head head = (Head) msg.obj;
					if (head.getErrorCode() == 0) {
						// After a first attempt the calling activity is closed; after a retry it
						// stays open.
						if (!isReTry)
							context.finish();
						// A sticky broadcast stays available, so screens that register after this
						// still receive the refresh request; the timestamp makes each request
						// distinct.
						Intent intent = new Intent("com.telterio.d3.TELTERIO_CAMERA_REFRESH_LIST");
						intent.putExtra("ts", System.currentTimeMillis());
						context.sendStickyBroadcast(intent);
						Toast.makeText(context, R.string.firmware_now_update, Toast.LENGTH_SHORT).show();
					}
					else {
						((AppBaseActivity) context).showErrorToast(head.getStatusCode(), head.getErrorCode(), head.getErrorMsg());
						if (listener != null) {
							listener.onResult(false, false);
						}
						// A failed forced upgrade also closes the activity.
						if (firmware.getCompel() == FORCE_UPGRADE) {
							context.finish();
						}
					}
					break;
				}
			}
		}
	};
	
	/**
	 * 提示用户升级完成
	 * @param errorCode
	 * @param errorMsg
	 */
	public void upgradeComplete(int errorCode, String errorMsg) {
		// errorCode 0 means success; any other value shows the failure dialog with errorMsg.
		if (errorCode == 0) {
			showUpgradeSuccess();
		}
		else {
			showUpgradeFialure(errorMsg);
		}
	}
	
	/**
	 * 升级成功的对话框
	 */
	private void showUpgradeSuccess() {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("title", "固件升级成功");
		intent.putExtra("message", "您可以观看视频了");
		intent.putExtra("positivie", context.getString(R.string.know));
		context.startActivity(intent);
	}
	
	/**
	 * 升级失败的对话框
	 * @param message
	 */
	private void showUpgradeFialure(String message) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("title", "固件升级失败");
		intent.putExtra("message", message == null ? "摄像头固件升级失败，请重新升级" : message);
		intent.putExtra("positivie", "再来一次");
		intent.putExtra("negativie", "暂不升级");
		DialogActivity.setPositiveListener(new DialogActivity.PositiveListener() {
			
			@Override
			public void onPositiveClick() {
				// Marking the retry before resending keeps the activity open when the resend
				// succeeds.
				isReTry = true;
				sendUpgardeCommand();
			}
		});
		context.startActivity(intent);
	}

	
	private void showWaitDialog() {
		// A hidden dialog is reused; otherwise a new one is built, made non-cancelable so the user
		// cannot close it while a request runs.
		if (mWaitDialog != null && !mWaitDialog.isShowing()) {
			mWaitDialog.show();
		}
		else {
			mWaitDialog = new ProgressDialog(context);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setMessage(context.getString(R.string.waiting));
			mWaitDialog.show();
		}
	}
	
	private void dimissWaitDialog() {
		// Does nothing when no dialog exists or it is already hidden.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}
	
}
