/*
 * Covers CameraSettingsActivity for a camera bound to a new CloudAccount: its switches, mic level
 * and alert interval, renaming, unbinding, the Wi-Fi and reset entries, and firmware update.
 * Changes are made through the screen, then read back from the server with dogetSettings or
 * account.camera, and from a newly built settings screen. CloudServer takes the camera offline to
 * check that a refused change is undone. The firmware test pauses the main tabs while the update
 * runs, then expects the completion dialog and a notification once they resume.
 */
package com.telterio.d3.ui;

import static com.telterio.d3.ui.CloudAccount.settings;
import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.clickable;
import static com.telterio.sso.SignIn.next;
import static com.telterio.sso.SignIn.started;
import static com.telterio.sso.SignIn.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Camera;
import com.telterio.sso.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The camera settings screen (opened from a camera row) and the screens it opens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/**
	 * Rows share layout ids, so the switch and the description are looked up inside the given row.
	 */
	private static CompoundButton switchOf(Activity screen, int row) {
		return (CompoundButton) screen.findViewById(row).findViewById(R.id.setting_switch);
	}

	private static String desc(Activity screen, int row) {
		return ((TextView) screen.findViewById(row).findViewById(R.id.setting_desc)).getText().toString();
	}

	/**
	 * Reads the camera's settings straight from the server, without going through any screen.
	 */
	private static AllSetting onServer(CloudAccount account, Camera camera) throws Exception {
		return account.api.dogetSettings(new JSONObject().put("sn", camera.getSN()));
	}

	@Test
	public void everySwitchSendsItsOwnCommandAndTheSettingsReadBack() throws Exception {
		CloudAccount account = new CloudAccount("7101");
		Camera camera = account.bind("SN7101");
		CameraSettingsActivity screen = settings(camera).get();
		// A new camera starts with the camera and alerts on and rotation off.
		assertTrue(switchOf(screen, R.id.camera_switch).isChecked());
		assertTrue(switchOf(screen, R.id.alert_switch).isChecked());
		assertFalse(switchOf(screen, R.id.rotation_switch).isChecked());

		// Five switches are toggled one after another; each must send its own command, and all are
		// checked together on the server below.
		toggle(screen.findViewById(R.id.night_switch));
		toggle(screen.findViewById(R.id.rotation_switch));
		toggle(screen.findViewById(R.id.camera_switch));
		toggle(screen.findViewById(R.id.volume_switch));
		toggle(screen.findViewById(R.id.alert_switch));
		SeekBar mic = (SeekBar) screen.findViewById(R.id.mic_volume_bar).findViewById(R.id.setting_seekbar);
		long t = SystemClock.uptimeMillis();
		// A press and release a quarter of the way along the bar; the level it lands on is kept to
		// compare with the server and with the reopened screen.
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mic.getWidth() / 4f, 5, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mic.getWidth() / 4f, 5, 0));
		int level = mic.getProgress();
		assertTrue(level > 0 && level < 50);
		screen.findViewById(R.id.alert_interval_time).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_setting_interval_time)).setText("30");
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		// The interval's description changes only once the dialog's value is saved.
		await(() -> desc(screen, R.id.alert_interval_time).equals("30"));
		// Polls the server until every change has landed: night and rotation are 1, camera, sound
		// and alarm are 0, and audio is the chosen level. Exceptions are rethrown unchecked
		// because the lambda cannot throw checked ones.
		await(() -> {
			try {
				AllSetting s = onServer(account, camera);
				return s.getNight() == 1 && s.getRotation() == 1 && s.getCamera() == 0 && s.getSound() == 0 && s.getAlarm() == 0
						&& s.getAudio() == level;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		// A second settings screen built for the same camera must show the saved values.
		CameraSettingsActivity again = settings(camera).get();
		assertTrue(switchOf(again, R.id.night_switch).isChecked());
		assertTrue(switchOf(again, R.id.rotation_switch).isChecked());
		assertFalse(switchOf(again, R.id.camera_switch).isChecked());
		assertFalse(switchOf(again, R.id.volume_switch).isChecked());
		assertFalse(switchOf(again, R.id.alert_switch).isChecked());
		assertEquals(level, ((SeekBar) again.findViewById(R.id.mic_volume_bar).findViewById(R.id.setting_seekbar)).getProgress());
		assertEquals("30", desc(again, R.id.alert_interval_time));
	}

	@Test
	public void aRefusedNightChangeIsRestored() throws Exception {
		CloudAccount account = new CloudAccount("7102");
		Camera camera = account.bind("SN7102");
		CameraSettingsActivity screen = settings(camera).get();
		// The camera goes offline before the toggle: the switch flips at once, then reverts when
		// the server's refusal arrives.
		CloudServer.cameraOnline(camera.getSN(), false);
		toggle(screen.findViewById(R.id.night_switch));
		assertTrue(switchOf(screen, R.id.night_switch).isChecked());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Camera offline"));
		assertFalse(switchOf(screen, R.id.night_switch).isChecked());
	}

	@Test
	public void renameIsSavedAndShown() throws Exception {
		CloudAccount account = new CloudAccount("7103");
		Camera camera = account.bind("SN7103");
		CameraSettingsActivity screen = settings(camera).get();
		screen.findViewById(R.id.camera_name_entry).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
		// Renaming is started for a result with request code 200.
		assertEquals(200, sent.requestCode);

		CameraDetailsSettingsActivity details = Robolectric.buildActivity(CameraDetailsSettingsActivity.class, sent.intent).setup().get();
		((EditText) details.findViewById(R.id.common_edittext)).setText("Porch");
		((EditText) details.findViewById(R.id.et_camera_details)).setText("Front door");
		// Saving writes the title and description to the server before finishing with RESULT_OK.
		details.findViewById(R.id.btn_right).performClick();
		await(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals("Porch", account.camera(camera.getSN()).getTitle());
		assertEquals("Front door", account.camera(camera.getSN()).getDescription());

		// The result is passed back by hand. The settings screen then shows the new name, and
		// going back starts the main screen with Refresh set.
		shadowOf(screen).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		assertEquals("Porch", desc(screen, R.id.camera_name_entry));
		screen.onBackPressed();
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("Refresh", false));
	}

	@Test
	public void unbindWaitsForTheTickThenRemovesTheCamera() throws Exception {
		CloudAccount account = new CloudAccount("7104");
		Camera camera = account.bind("SN7104");
		CameraSettingsActivity screen = settings(camera).get();
		screen.findViewById(R.id.delete_camera).performClick();
		CameraDeleteActivity delete = started(CameraDeleteActivity.class);
		// The unbind button is found by its visible text within the content view.
		View button = clickable(delete.findViewById(android.R.id.content), app.getString(R.string.camera_setting_unbind));

		// Without the tick that the warning was read, unbind only shows a warning toast and the
		// camera stays bound.
		button.performClick();
		assertEquals(app.getString(R.string.camera_setting_warn_read_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(account.camera(camera.getSN()));

		((CheckBox) delete.findViewById(R.id.cb_read_text)).performClick();
		// With the tick, unbind removes the camera and returns to the main tabs with Refresh set.
		button.performClick();
		Intent main = next();
		assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("Refresh", false));
		assertNull(account.camera(camera.getSN()));
	}

	@Test
	public void wifiAndResetEntriesOpenTheirScreens() throws Exception {
		CameraSettingsActivity screen = settings(new CloudAccount("7105").bind("SN7105")).get();
		screen.findViewById(R.id.wifi_config_entry).performClick();
		ShadowActivity.IntentForResult wifi = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CameraSettingsWifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
		// Wi-Fi settings are started for a result with WIFI_SETTING, while reset starts the setup
		// guide directly.
		assertEquals(CameraSettingsActivity.WIFI_SETTING, wifi.requestCode);
		screen.findViewById(R.id.reset_camera).performClick();
		assertEquals(SetupGuideActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firmwareUpdateRunsToTheCompletionPush() throws Exception {
		CloudAccount account = new CloudAccount("7106");
		Camera camera = account.bind("SN7106");
		// Firmware status is 1 for the bound camera before the update and must be 0 afterwards.
		assertEquals(1, camera.getFirmware().getStatus());
		// session.push() is called before the main tabs are built; the tabs are then paused so
		// they sit in the background during the update.
		session.push();
		ActivityController<TabMainActivity> main = Robolectric.buildActivity(TabMainActivity.class).setup();
		main.pause();
		ActivityController<CameraSettingsActivity> settings = settings(camera);

		settings.get().findViewById(R.id.firmware_update).performClick();
		DialogActivity offer = started(DialogActivity.class);
		// Accepting the offer starts the update and finishes the settings screen, which is then
		// destroyed before the main tabs resume.
		offer.findViewById(R.id.positive_btn).performClick();
		await(() -> settings.get().isFinishing());
		settings.pause().stop().destroy();
		main.resume();

		// On resume, the completion shows as a DialogActivity with this title, along with a
		// notification under id 8740, and the server's firmware status is back to 0.
		Intent done = next();
		assertEquals(DialogActivity.class.getName(), done.getComponent().getClassName());
		assertEquals("固件升级成功", done.getStringExtra("title"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(8740));
		assertEquals(0, account.camera(camera.getSN()).getFirmware().getStatus());
	}
}
