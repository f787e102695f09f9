/*
 * Shows one camera's settings screen, fills it from a settings fetch, and turns each control
 * change into a background request to the camera. onCreate takes the Camera from the "camera"
 * extra, wires every entry and control, then starts GetCamPropsTask. SettingTask and
 * GetCamPropsTask run on TaskExecutor and post their results through the shared handler. doMessage
 * receives those results, using msg.arg1 to tell a settings fetch, an interval change and a
 * single-control command apart. The Camera object, the last fetched AllSetting in mSetting and the
 * mCommandItems table are shared by the click handlers, the tasks and doMessage.
 */
package com.telterio.d3.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.SeekBarSettingItem;
import com.telterio.d3.SettingItem;
import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Head;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.UpgradeDialogUtil;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingsActivity extends AppBaseActivity {
	/**
	 * Row views whose clicks open other screens or dialogs; each is looked up once by its set...
	 * method in onCreate.
	 */
	private View mWifiConfigEntry, mResetCameraEntry, mDeleteCameraEntry,
			mCameraNameEntry, mWorkPlanEntry, mCameraSharerEntry,mCameraSwitchView,
			mAlertIntervalTimeEntry, mAlertWorkEntry, mSettingsView, mFirmwareUpdateEntry,mAlertTypeEntry,mAlertAreaEntry;
	private TextView mTitleText, mCameraSNText;
	/**
	 * Controls whose changeSetting overrides send the new state as 1 (checked) or 0 (unchecked)
	 * through SettingTask.
	 */
	private SwitchSettingItem mLedSwitch, mNightSwitch, alertCameraSwitch,
			mVolumeSwitch, mRotationSwitch,mCameraSwitch;
	private SeekBarSettingItem mMicVolumeBar;
	/** The control that sends each command, by its index in TelterioHttpApi.COMMAND. */
	private SettingItem[] mCommandItems;
	/**
	 * The last settings returned with error code 0, set only by setSettings; the alert type entry
	 * reads its alarm flags from here.
	 */
	private AllSetting mSetting;
	private Camera camera;
	/**
	 * Set once the camera's title has been changed on the details screen; onBackPressed then
	 * restarts the main tab screen instead of just going back.
	 */
	private boolean isRefresh = false;
	/**
	 * True while the camera reported firmware status 2 at creation; GetCamPropsTask then skips its
	 * 4371 message.
	 */
	private boolean isShowFirmwareUpgrading = false;
	/**
	 * WIFI_SETTING and ALERT_TYPE are both 1, so a result from the Wi-Fi screen also reaches the
	 * ALERT_TYPE branch of onActivityResult and refetches the settings.
	 */
	public static final int WIFI_SETTING = 1;
	public final static int ALERT_TYPE = 1;
	/**
	 * Passed as both the command index and msg.arg1 for interval changes, so doMessage refetches
	 * after success instead of restoring a control.
	 */
	private static final int INTERVAL = 11;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera = (Camera) this.getIntent().getSerializableExtra("camera");
		// Without a camera nothing below can run, since every entry reads its SN, title or
		// firmware, so the screen closes before setting its layout.
		if (camera == null) {
			Toast.makeText(CameraSettingsActivity.this,
					R.string.error_no_camera_sn, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		setContentView(R.layout.activity_camera_settings);
		// status 2: firmware is being upgraded
		if (camera.getFirmware().getStatus() == 2) {
			this.isShowFirmwareUpgrading  = true;
			TextView tv_loading = ((TextView)findViewById(R.id.firmware_upgrade_hint));
			tv_loading.setVisibility(View.VISIBLE);
			// 175 of 255 leaves the hint background partly see-through over the settings beneath
			// it.
			tv_loading.getBackground().setAlpha(175);
		}
		boolean isOffline = true;
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(getString(R.string.camera_setting_title));
		mCameraSNText = (TextView) findViewById(R.id.camera_sn_text);
		mCameraSNText.setText(getString(R.string.camera_setting_sn,
				camera.getSN()));
		mSettingsView = findViewById(R.id.settings_view);
		setCameraNameEntry();
		// This must run before initPropSettingsView, which copies mCameraSwitch into mCommandItems
		// when it builds the array; run later, that slot would hold null.
		setCameraSwitchEntry();
		setWorkPlanEntry();
		initPropSettingsView();
		setWifiConfigEntry();
		setAlertIntervalTime();
		setAlertWorkEntry();
		setAlertTypeEntry();
		setAlertAreaEntry();
		setCameraSharerEntry();
		setResetCameraEntry();
		setDeleteCameraEntry();
		setFirmwareUpdateEntry();
		// isOffline starts as true, so the else branch is taken and the settings fetch starts on
		// each successful create.
		if (!isOffline) {
			mFirmwareUpdateEntry.setVisibility(View.GONE);
		} else {
			TaskExecutor.Execute(new GetCamPropsTask());
		}

	}

	/**
	 * Called from doMessage only for a fetch with error code 0; any value above zero checks a
	 * switch, so 0 leaves it off and 2 turns it on.
	 */
	private void setSettings(AllSetting setting) {
		mSetting = setting;
		mLedSwitch.setChecked(setting.getLight() > 0);
		mNightSwitch.setChecked(setting.getNight() > 0);
		mRotationSwitch.setChecked(setting.getRotation() > 0);
		mCameraSwitch.setChecked(setting.getCamera() > 0);
		mVolumeSwitch.setChecked(setting.getSound() > 0);

		mMicVolumeBar.setProgress(setting.getAudio());

		alertCameraSwitch.setChecked(setting.getAlarm() > 0);

		// The interval is shown as plain decimal text in the entry's description, which the
		// entry's click handler later reads back as the dialog's starting value.
		mFirmwareUpdateEntry.setVisibility(View.VISIBLE);
		((TextView) mAlertIntervalTimeEntry
				.findViewById(R.id.setting_desc)).setText(String.valueOf(setting.getIntervalTime()));
	}

	private void setCameraNameEntry() {
		mCameraNameEntry = findViewById(R.id.camera_name_entry);
		((TextView) mCameraNameEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_name);
		((TextView) mCameraNameEntry.findViewById(R.id.setting_desc))
				.setText(camera.getTitle());

		// Request code 200 is the one onActivityResult checks to pick up a renamed camera.
		mCameraNameEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraDetailsSettingsActivity.class);
				i.putExtra("camera", camera);
				CameraSettingsActivity.this.startActivityForResult(i, 200);
			}
		});
	}

	private void setCameraSwitchEntry(){
		mCameraSwitchView = findViewById(R.id.camera_switch);
		// The switch is built before mCommandItems exists and holds only a reference to it, so its
		// command is sent through the field at click time.
		mCameraSwitch = new SwitchSettingItem(mCameraSwitchView,
				getString(R.string.camera_setting_switch)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_CAMERA,
						mCameraSwitch.isChecked() ? 1 : 0));
			}
		};
	}
	private void setWorkPlanEntry() {
		mWorkPlanEntry = findViewById(R.id.work_plan_entry);
		((TextView) mWorkPlanEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_work_plan);

		mWorkPlanEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraWorkPlanActivity.class);
				i.putExtra("camera", camera);
				i.putExtra("sn", camera.getSN());
				CameraSettingsActivity.this.startActivity(i);
			}
		});
	}
	private void setWifiConfigEntry() {
		mWifiConfigEntry = findViewById(R.id.wifi_config_entry);
		((TextView) mWifiConfigEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_wifi_config);

		mWifiConfigEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraSettingsWifiActivity.class);
				i.putExtra("camera", camera);
				// The result comes back with request code 1, which onActivityResult handles like
				// ALERT_TYPE by refetching.
				CameraSettingsActivity.this.startActivityForResult(i,
						WIFI_SETTING);
			}
		});
	}

	private void setAlertIntervalTime() {
		mAlertIntervalTimeEntry = findViewById(R.id.alert_interval_time);
		((TextView) mAlertIntervalTimeEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_alert_interval_time);
		mAlertIntervalTimeEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current description text, which setSettings filled with the last fetched
				// interval, becomes the dialog's starting value.
				setIntervalTime(((TextView) mAlertIntervalTimeEntry.findViewById(R.id.setting_desc)).getText().toString());
			}
		});
	}

	private void setAlertWorkEntry() {
		mAlertWorkEntry = findViewById(R.id.alert_work);
		((TextView) mAlertWorkEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_alert_work);

		mAlertWorkEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraAlertWorkPlanActivity.class);
				i.putExtra("camera", camera);
				i.putExtra("sn", camera.getSN());
				CameraSettingsActivity.this.startActivity(i);
			}
		});
	}
	private void setAlertTypeEntry(){
		mAlertTypeEntry = findViewById(R.id.alert_type);
		((TextView) mAlertTypeEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_alert_type);
		mAlertTypeEntry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraAlertTypeActivity.class);
				i.putExtra("sn", camera.getSN());
				// The three alarm flags come from the last fetched settings in mSetting, not from
				// the Camera extra.
				i.putExtra("motion", mSetting.getAlarmMotion());
				i.putExtra("sound", mSetting.getAlarmSound());
				i.putExtra("offline", mSetting.getAlarmOffline());
				// The settings are read again on return, so the next visit shows the changes.
				CameraSettingsActivity.this.startActivityForResult(i, ALERT_TYPE);
			}
		});
	}
	private void setAlertAreaEntry(){
		mAlertAreaEntry = findViewById(R.id.alert_area);
		((TextView) mAlertAreaEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_alert_area);
		mAlertAreaEntry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraAlertArea.class);
				i.putExtra("camera", camera);
				CameraSettingsActivity.this.startActivity(i);
			}
		});
	}
	private void setCameraSharerEntry() {
		mCameraSharerEntry = findViewById(R.id.camera_sharer);
		((TextView) mCameraSharerEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_family_share);

		mCameraSharerEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						ShareStatusListActivity.class);
				i.putExtra("camera", camera);
				i.putExtra("sn", camera.getSN());
				CameraSettingsActivity.this.startActivity(i);
			}
		});
	}

	private void setResetCameraEntry() {
		mResetCameraEntry = findViewById(R.id.reset_camera);
		((TextView) mResetCameraEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_reset);

		// Opens the setup guide without passing the camera; the guide gets no SN from here.
		mResetCameraEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CameraSettingsActivity.this, SetupGuideActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setDeleteCameraEntry() {
		mDeleteCameraEntry = findViewById(R.id.delete_camera);
		((TextView) mDeleteCameraEntry.findViewById(R.id.setting_name))
				.setText(R.string.camera_setting_unbind);

		mDeleteCameraEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CameraSettingsActivity.this,
						CameraDeleteActivity.class);
				i.putExtra("camera", camera);
				CameraSettingsActivity.this.startActivity(i);
			}
		});
	}
	 /**
	  * Builds the firmware row label from status and compel. Status 1 with compel 1 yields the
	  * update label with the need-upgrade text in brackets, and status 1 with any other compel
	  * yields it with the have-update text. Status 2 yields the upgrading text. A null firmware or
	  * any other status gives the bare label.
	  */
	 String getStatusText(Firmware firmware){
		 if(firmware!=null){
			 if (firmware.getStatus() == 1) {
				 if (firmware.getCompel() == 1) {//強制升級更新固件！
					 return getString(R.string.firmware_update)
							 + "("
							 + getString(R.string.firmware_need_updrade)
							 + ")";
				 } else {
					 return getString(R.string.firmware_update) + "("
							 + getString(R.string.firmware_have) + ")";
				 }
			 } else if (firmware.getStatus() == 2) {// 表示正在更新固件
				 return getString(R.string.firmware_update) + "("
						 + getString(R.string.firmware_upgrade) + ")";
			 }
		 }
		return getString(R.string.firmware_update);
	 }
	 
	private void setFirmwareUpdateEntry() {
		mFirmwareUpdateEntry = findViewById(R.id.firmware_update);
		// The firmware row hides its arrow, unlike the other rows.
		mFirmwareUpdateEntry.findViewById(R.id.right_arrows).setVisibility(View.GONE);
		TextView mFirmwareUpdateTextview = (TextView) mFirmwareUpdateEntry.findViewById(R.id.setting_name);
		mFirmwareUpdateTextview.setText(getStatusText(camera.getFirmware()));
		TextView des = (TextView) mFirmwareUpdateEntry
				.findViewById(R.id.setting_desc);
		// Only the part after the first dot of the current version is shown, so a version "V1.2.3"
		// is shown as "2.3". A version without a dot, or an empty one, leaves the description
		// unchanged.
		if(camera.getFirmware()!=null&&!"".equals(camera.getFirmware().getCurFmversion())){
			String fmVersion = camera.getFirmware().getCurFmversion();
			if(fmVersion!=null && !fmVersion.equals("") && fmVersion.indexOf(".")!=-1){
				des.setText(fmVersion.substring(fmVersion.indexOf(".")+1));
			}
		}
		// status 1: a new firmware is available
		if (camera.getFirmware().getStatus() == 1) {
			mFirmwareUpdateEntry.findViewById(R.id.setting_new).setVisibility(View.VISIBLE);
		}
		// The description and the whole row share the same action. During an upgrade, status 2, a
		// toast is shown; otherwise UpgradeDialogUtil looks for new firmware for this camera.
		des.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(camera.getFirmware().getStatus()==2) {
					ShowToastUtil.showToast(CameraSettingsActivity.this, getString(R.string.firmware_updateing));
				} else {
				UpgradeDialogUtil ud = new UpgradeDialogUtil(CameraSettingsActivity.this, camera);
				ud.findFirmware();
				}
			}
		});
		mFirmwareUpdateEntry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(camera.getFirmware().getStatus() == 2) {
					ShowToastUtil.showToast(CameraSettingsActivity.this, getString(R.string.firmware_updateing));
				} else {
				UpgradeDialogUtil ud = new UpgradeDialogUtil(CameraSettingsActivity.this, camera);
				ud.findFirmware();
				}
			}
		});
	}

	private void initPropSettingsView() {
		// Each control's changeSetting sends its own CMD_ constant, which SettingTask also uses to
		// look up the key in TelterioHttpApi.COMMAND.
		mLedSwitch = new SwitchSettingItem(findViewById(R.id.led_switch),
				getString(R.string.camera_setting_led)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_LED, mLedSwitch
						.isChecked() ? 1 : 0));
			}
		};

		mNightSwitch = new SwitchSettingItem(findViewById(R.id.night_switch),
				getString(R.string.camera_setting_night)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_Night,
						mNightSwitch.isChecked() ? 1 : 0));
			}
		};

		alertCameraSwitch = new SwitchSettingItem(findViewById(R.id.alert_switch),
				getString(R.string.camera_setting_alert)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_ALERT,
						alertCameraSwitch.isChecked() ? 1 : 0));
			}
		};

		mRotationSwitch = new SwitchSettingItem(
				findViewById(R.id.rotation_switch),
				getString(R.string.camera_setting_rotation)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_Rotate,
						mRotationSwitch.isChecked() ? 1 : 0));
			}
		};

		mVolumeSwitch = new SwitchSettingItem(findViewById(R.id.volume_switch),
				getString(R.string.camera_setting_volume)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_SPEAKER,
						mVolumeSwitch.isChecked() ? 1 : 0));
			}
		};

		mMicVolumeBar = new SeekBarSettingItem(findViewById(R.id.mic_volume_bar),
				getString(R.string.camera_setting_mic)) {

			@Override
			public void changeSetting() {
				TaskExecutor.Execute(new SettingTask(TelterioHttpApi.CMD_SETTING_Mic,
						mMicVolumeBar.getProgress()));
			}
		};
		// The bar ranges from 0 to 100, and its progress is sent unchanged as the value of SetMic.
		mMicVolumeBar.setMax(100);
		mCommandItems = new SettingItem[] {mLedSwitch, mVolumeSwitch, alertCameraSwitch, null,
				mCameraSwitch, mRotationSwitch, mNightSwitch, mMicVolumeBar};
	}

	private void showSettingsView(boolean isShow) {
		if (isShow)
			mSettingsView.setVisibility(View.VISIBLE);
		else
			mSettingsView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the details screen that carries a camera replaces the
		// local Camera; other results from request 200 keep the old one.
		if (requestCode == 200 && resultCode == RESULT_OK && data != null
				&& data.getSerializableExtra("camera") != null) {
			camera = (Camera) data.getSerializableExtra("camera");
			((TextView) mCameraNameEntry.findViewById(R.id.setting_desc))
					.setText(camera.getTitle());
			isRefresh = true;
		} else if (requestCode == ALERT_TYPE) {
			TaskExecutor.Execute(new GetCamPropsTask());
		}
	}

	@Override
	protected void doMessage(Message msg) {
		// A null result object is ignored, so a request that produced no object changes nothing on
		// screen.
		if (msg.obj != null) {
			// arg1 is the command index from SettingTask, INTERVAL, or CMD_GET_SETTINGS for the full settings
			// fetch.
			switch (msg.arg1) {
			// Although listed first, default still runs only when arg1 is neither INTERVAL nor
			// CMD_GET_SETTINGS, which in this file means a SettingTask sent for a single control.
			default: {
				Head head = (Head) msg.obj;
				if (head.getErrorCode() != 0) {
					showErrorToast(head.getStatusCode(),
							head.getErrorCode(), head.getErrorMsg());
					// A rejected change puts the control that sent it back with restore(), so the
					// screen does not show a value the camera refused.
					mCommandItems[msg.arg1].restore();
				}
			}
				break;
			// A changed interval is not applied on screen directly. A successful change triggers a
			// full refetch, whose result updates the description through setSettings.
			case INTERVAL: {
				Head head = (Head) msg.obj;
				if (head.getErrorCode() != 0) {
					showErrorToast(head.getStatusCode(),
							head.getErrorCode(), head.getErrorMsg());
				} else {
					TaskExecutor.Execute(new GetCamPropsTask());
				}
			}
				break;
			// A fetch that fails leaves the settings view in whatever visibility it had and keeps
			// the previous mSetting.
			case TelterioHttpApi.CMD_GET_SETTINGS: {
				AllSetting setting = (AllSetting) msg.obj;
				if (setting.getErrorCode() != 0) {
					showErrorToast(setting.getStatusCode(),
							setting.getErrorCode(), setting.getErrorMsg());
				} else {
					showSettingsView(true);
					this.setSettings(setting);
				}

			}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Starting the main tab screen with "Refresh" set lets it pick up the new title; this
		// screen is finished so back does not return to it.
		if (isRefresh) {
			Intent intent = new Intent(this, TabMainActivity.class);
			intent.putExtra("Refresh", true);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each command index is used twice: as the key looked up in TelterioHttpApi.COMMAND and as
	 * msg.arg1, which doMessage uses to pick the control to restore from mCommandItems. INTERVAL
	 * has no COMMAND entry, so its key is given.
	 */
	class SettingTask implements Runnable {

		private int cmd;
		private int value;
		private String key;

		public SettingTask(int cmd, int value) {
			// The key is taken from COMMAND at the cmd index; for example, CMD_SETTING_LED picks
			// COMMAND[CMD_SETTING_LED].
			this(cmd, TelterioHttpApi.COMMAND[cmd], value);
		}

		SettingTask(int cmd, String key, int value) {
			this.cmd = cmd;
			this.key = key;
			this.value = value;
		}

		@Override
		public void run() {

			// A message with what 4371 goes out before the request starts. The result goes out
			// later with what 4369 and arg1 = cmd, and a JSON failure sends 4373 instead.
			handler.obtainMessage(4371).sendToTarget();
			try {
				Message successMsg = handler.obtainMessage();
				successMsg.what = 4369;
				successMsg.arg1 = cmd;
				JSONObject params = new JSONObject();
				params.put("key", key);
				params.put("value", value);
				params.put("sn", camera.getSN());
				// Each request carries the key, the integer value, the camera SN, and the value
				// from getInt32InternalIp under "Goto".
				params.put("Goto", camera.getInt32InternalIp());

				// doSetDevice runs on the executor thread. Its result, possibly null, is handed to
				// doMessage through the handler rather than used here.
				successMsg.obj = mHttpApi.doSetDevice(params);

				handler.sendMessage(successMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(4373).sendToTarget();
			}
		}

	}

	void setIntervalTime(String intervalTime) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);

		View root = LayoutInflater.from(this).inflate(
				R.layout.dialog_interval_time, null);
		final EditText et_intervalTime = (EditText) root
				.findViewById(R.id.et_setting_interval_time);

		// The cursor is put after the existing text so typing appends to it.
		et_intervalTime.setText(intervalTime);
		et_intervalTime.setSelection(intervalTime.length());

		builder.setView(root);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = et_intervalTime.getText().toString();
				// An empty field sends nothing. Otherwise the number is sent with the explicit key
				// "interval" and command INTERVAL, so doMessage refetches on success.
				if (text.length() > 0) {
					TaskExecutor.Execute(new SettingTask(INTERVAL, "interval", Integer.parseInt(text)));
				}
			}
		});
		// The cancel button has no listener, so it only closes the dialog.
		builder.setNegativeButton(getString(R.string.login_dialog_cancel), null);
		builder.show();
	}

	class GetCamPropsTask implements Runnable {

		@Override
		public void run() {
			// While the upgrade hint is showing, only the 4369 result or the 4373 failure message
			// is sent; the 4371 message is skipped.
			if(!isShowFirmwareUpgrading) {
				handler.obtainMessage(4371).sendToTarget();
			}
			try {
				Message successMsg = handler.obtainMessage();
				successMsg.what = 4369;
				// arg1 = CMD_GET_SETTINGS sends the result to the branch of doMessage that casts
				// it to AllSetting and calls setSettings.
				successMsg.arg1 = TelterioHttpApi.CMD_GET_SETTINGS;
				JSONObject params = new JSONObject();
				params.put("sn", camera.getSN());
				params.put("Goto", camera.getInt32InternalIp());
				successMsg.obj = mHttpApi
						.dogetSettings(params);

				handler.sendMessage(successMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(4373).sendToTarget();
			}
		}

	}
}
