/*
 * Shows three alert-type switches for one camera and writes each change to the camera as soon as
 * it happens. onCreate needs a non-empty sn extra, builds the switches in init, then sets their
 * starting state from the motion, sound and offline int extras, where any value above zero means
 * on. Toggling a switch calls change, which starts a SettingTask with the setting key and "1" or
 * "0". The task posts that pair through doSetDevice and reports the outcome on the UI side.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.telterio.d3.SettingItem;
import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.net.TelterioHttpApi;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraAlertTypeActivity extends BaseActivity {
	private static final String TAG = "CameraAlertType";
	private String mCamSN = null;

	private SwitchSettingItem alertTypeMotion;
	private SwitchSettingItem alertTypeSound;
	private SwitchSettingItem alertTypeoffline;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCamSN = getIntent().getStringExtra("sn");
		// A missing or empty sn ends the screen before setContentView, so init never runs and the
		// switch fields stay null.
		if (mCamSN == null || mCamSN.length() == 0) {
			finish();
			Toast.makeText(this, R.string.error_no_camera_sn,
					Toast.LENGTH_SHORT).show();
			return;
		}

		setContentView(R.layout.activity_alert_type);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));

		init();
		// The switches exist only after init, so these calls must follow it. A missing extra reads
		// as 0, which leaves the switch off.
		alertTypeMotion.setChecked(getIntent().getIntExtra("motion", 0) > 0);
		alertTypeSound.setChecked(getIntent().getIntExtra("sound", 0) > 0);
		alertTypeoffline.setChecked(getIntent().getIntExtra("offline", 0) > 0);
	}

	private void init() {
		((TextView) findViewById(R.id.common_title_text))
				.setText(R.string.camera_setting_alert_type);

		View type_motion = findViewById(R.id.type_motion);
		View type_sound = findViewById(R.id.type_sound);
		View type_offline = findViewById(R.id.type_offline);

		type_motion.setBackgroundDrawable(null);
		type_sound.setBackgroundDrawable(null);
		type_offline.setBackgroundDrawable(null);

		// 移动侦测
		alertTypeMotion = new SwitchSettingItem(type_motion,
				getString(R.string.camera_setting_alert_type_motion)) {
			@Override
			public void changeSetting() {
				change(this, "AlarmMotion");
			}
		};
		// 声音侦测
		alertTypeSound = new SwitchSettingItem(type_sound,
				getString(R.string.camera_setting_alert_type_sound)) {
			@Override
			public void changeSetting() {
				change(this, "AlarmSound");
			}
		};
		// 离线侦测
		alertTypeoffline = new SwitchSettingItem(type_offline,
				getString(R.string.camera_setting_alert_type_offline)) {
			@Override
			public void changeSetting() {
				change(this, "AlarmOffline");
			}
		};
	}

	/** Sends the switch's state as the camera setting key (read back under the same name). */
	private void change(SwitchSettingItem item, String key) {
		new SettingTask(this, item).execute(key, item.isChecked() ? "1" : "0");
	}

	public void Back(View view) {
		// Back always returns result code 1 with no data, whatever was changed.
		setResult(1, null);
		finish();
	}

	/**
	 * Sets key (args[0]) to value (args[1]) on the camera. The progress dialog opens in onPreExecute
	 * and closes in onHandleResult on both branches. A failed result restores the switch.
	 */
	class SettingTask extends BaseTask {
		SettingItem mSwitchItem;

		public SettingTask(AuthHandler authHandler, SettingItem switchItem) {
			super(authHandler);
			mSwitchItem = switchItem;
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				// args[1] comes from change as "1" or "0", so parseInt succeeds for these calls.
				// The value is sent as a JSON number, not a string.
				return result(new TelterioHttpApi(CameraAlertTypeActivity.this).doSetDevice(
						new JSONObject().put("key", args[0]).put("value", Integer.parseInt(args[1])).put("sn", mCamSN)));
			} catch (JSONException e) {
				return ERROR_UNKNOWN;
			}
		}

		@Override
		protected void onHandleResult(Integer result) {
			// Both branches then dismiss the dialog and call runExtraTask, which is empty here.
			if (isSuccess(result)) {
				Log.d(TAG, "setting success");
			} else {
				Toast.makeText(CameraAlertTypeActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
				Log.d(TAG, "setting failed");
				mSwitchItem.restore();
			}
			mProgressDialog.dismiss();
			runExtraTask();
		}

		public void runExtraTask() {
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}
	}
}
