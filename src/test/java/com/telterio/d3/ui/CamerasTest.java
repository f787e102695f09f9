/*
 * Runs the camera list, add-camera flows, live video and push-to-talk screens under Robolectric.
 * CloudServer holds the accounts, cameras and settings, and ShadowJPlayer is the shadow of each
 * video screen's JPlayer. Each test creates accounts and bound cameras through CloudAccount,
 * builds TabMainActivity or a deeper screen, and waits with SignIn.await before asserting. The
 * helpers share one path. myCameras waits until tab 0's list holds the header, the cameras and two
 * footers. open clicks a row and builds VideoPlayerActivity from the intent that click started.
 * watch then gets past the optional firmware prompt until playing sees the push-to-talk button.
 */
package com.telterio.d3.ui;

import static com.telterio.d3.ui.CloudAccount.row;
import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.click;
import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qihoo.jia.R;
import com.qihoo.jplayer.JPlayer;
import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.media.AudioTalkback;
import com.telterio.d3.utils.Utils;
import com.telterio.sso.SignIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.cloud.CloudServer;
import standin.nat.ShadowJPlayer;

/** My cameras, adding a camera, live video and push-to-talk, through the app's screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit applies the session around every test. Its push() is called before a camera state
	 * change is expected to reach the list without a pull.
	 */
	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** The phone is on its home Wi-Fi. */
	@Before
	public void onWifi() {
		// Before every test, a connected TYPE_WIFI NetworkInfo is set as the active network, so
		// screens that check connectivity see Wi-Fi.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * One bound camera gives 4 list rows. A second camera bound afterwards appears only after a
	 * pull-down refresh, bringing the count to 5.
	 */
	@Test
	public void myCamerasListsRefreshesAndFollowsStatePushes() throws Exception {
		CloudAccount account = new CloudAccount("5001");
		account.bind("SN5001");
		ListView list = myCameras(Robolectric.buildActivity(TabMainActivity.class).setup(), 1);
		View row = row(list, "SN5001");
		assertEquals("Camera 5001", ((TextView) row.findViewById(R.id.camera_name)).getText().toString());
		assertTrue(state(row).startsWith(app.getString(R.string.online)));
		ImageView icon = row.findViewById(R.id.camera_icon);
		// The row icon loads asynchronously. The test waits for a 64-pixel-wide bitmap, and the
		// .jpeg thumbnail file must also have been written by then.
		await(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
		assertTrue(new File(Utils.getThumbPath("SN5001", app, ".jpeg")).length() > 0);

		account.bind("SN5002");
		pullDown(list);
		await(() -> list.getAdapter().getCount() == 5);

		// push() comes before the offline change, so the new state reaches the list without
		// another pull. Only SN5001 changes, and SN5002 must stay online.
		session.push();
		CloudServer.cameraOnline("SN5001", false);
		await(() -> state(row(list, "SN5001")).startsWith(app.getString(R.string.offline)));
		assertTrue(state(row(list, "SN5002")).startsWith(app.getString(R.string.online)));
	}

	@Test
	public void offlineCamerasKeepTheCloudsOrder() throws Exception {
		CloudAccount account = new CloudAccount("5061");
		account.bind("SN5061");
		account.bind("SN5062");
		CloudServer.cameraOnline("SN5061", false);
		CloudServer.cameraOnline("SN5062", false);
		ListView list = myCameras(Robolectric.buildActivity(TabMainActivity.class).setup(), 2);
		// The two offline rows stay adjacent in bind order, with SN5062 directly under SN5061.
		assertEquals(list.indexOfChild(row(list, "SN5061")) + 1, list.indexOfChild(row(list, "SN5062")));
	}

	@Test
	public void restartWithoutTheCloudShowsTheSavedListOffline() throws Exception {
		CloudAccount account = new CloudAccount("5051");
		account.bind("SN5051");
		// renamed after the bind: only the list saved by the screen has the new name
		account.api.doModifyDeviceInfo(new JSONObject().put("sn", "SN5051").put("title", "Porch"));
		// The first run fetches from the cloud and saves the list, then is destroyed. With the
		// cloud unreachable, the second run must show the saved name and the offline state, and
		// toast 503 with code -1 and the no-net text.
		ActivityController<TabMainActivity> before = Robolectric.buildActivity(TabMainActivity.class).setup();
		myCameras(before, 1);
		before.pause().stop().destroy();
		CloudServer.reachable(false);
		ListView list = myCameras(Robolectric.buildActivity(TabMainActivity.class).setup(), 1);
		assertEquals("Porch", ((TextView) row(list, "SN5051").findViewById(R.id.camera_name)).getText().toString());
		assertTrue(state(row(list, "SN5051")).startsWith(app.getString(R.string.offline)));
		assertEquals(app.getString(R.string.error_toast, 503, -1, app.getString(R.string.error_toast_no_net)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCameraBySoundWave() throws Exception {
		new CloudAccount("5101");
		ActivityController<TabMainActivity> main = Robolectric.buildActivity(TabMainActivity.class).setup();
		ListView list = myCameras(main, 0);
		// With zero cameras the adapter holds 3 rows: header, add camera and add shared camera.
		// Index count - 2, which is 1, is therefore the add-camera footer.
		list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).performClick();

		SetupGuideActivity guide = started(SetupGuideActivity.class);
		guide.findViewById(R.id.btn_power_next).performClick();
		guide.findViewById(R.id.setp_2_next_btn).performClick();

		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration office = new WifiConfiguration();
		office.SSID = "\"office\"";
		office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		WifiInfo connected = ShadowWifiInfo.newInstance();
		shadowOf(connected).setSSID("office");
		// The network id comes from addNetwork, so the connection info points at the saved WPA
		// configuration for office, and the Wi-Fi screen opens with it selected.
		shadowOf(connected).setNetworkId(wifiManager.addNetwork(office));
		shadowOf(wifiManager).setConnectionInfo(connected);
		// home is scanned twice, at -85 and at -40, and cafe once at -60. The dialog waits for two
		// entries, so entries sharing an SSID are merged. Choosing home shows the level-4 lock
		// icon, which follows the stronger -40 entry.
		shadowOf(wifiManager).setScanResults(Arrays.asList(ap("home", -85), ap("cafe", -60), ap("home", -40)));
		CameraSettingsWifiActivity wifiScreen = started(CameraSettingsWifiActivity.class);
		assertEquals("office", ((TextView) wifiScreen.findViewById(R.id.tv_wifi_ssid)).getText().toString());
		((View) wifiScreen.findViewById(R.id.tv_wifi_ssid).getParent()).performClick();
		ListView networks = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_list);
		await(() -> networks.getAdapter().getCount() == 2);
		// The dialog order is not fixed, so home's position is taken from item 0: 0 if item 0 is
		// home, otherwise 1.
		int home = ((Wifi) networks.getItemAtPosition(0)).getSSID().equals("home") ? 0 : 1;
		networks.performItemClick(null, home, home);
		assertEquals("home", ((TextView) wifiScreen.findViewById(R.id.tv_wifi_ssid)).getText().toString());
		assertEquals(R.drawable.ic_wifi_lock_signal_4_light,
				shadowOf(((ImageView) wifiScreen.findViewById(R.id.img_wifi_signal)).getDrawable()).getCreatedFromResId());
		TextView password = wifiScreen.findViewById(R.id.password_input);
		// A five-character password is refused on IME done with the under-eight toast. The
		// nine-character one moves on to the sound screen.
		password.setText("short");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.wifi_password_less_than_eight), ShadowToast.getTextOfLatestToast());
		password.setText("secret123");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// Every media source reports a 3000 ms duration. Idling four seconds after pressing the
		// sound button goes past it, after which the complete button must be enabled.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AddCameraSoundActivity sound = started(AddCameraSoundActivity.class);
		Wifi wifi = (Wifi) sound.getIntent().getSerializableExtra("Wifi");
		JSONObject payload = new JSONObject(wifi.getQRcode());
		// The payload JSON carries the SSID in s, the password in p, a as 3 and the account number
		// in q.
		assertEquals("home/secret123/3/5101", payload.get("s") + "/" + payload.get("p") + "/" + payload.get("a") + "/" + payload.get("q"));
		View scanned = sound.findViewById(R.id.btn_QRscan_complete);
		ShadowLooper.idleMainLooper();
		touch(sound.findViewById(R.id.btn_sound), MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(scanned.isEnabled());
		// Tells the CloudServer that a camera with this serial received exactly this payload, so
		// the wait screen can find it bound.
		CloudServer.cameraHears(wifi.getQRcode(), "SN5101");
		scanned.performClick();

		AddCameraWaitActivity waiting = started(AddCameraWaitActivity.class);
		await(() -> hasText(ShadowDialog.getLatestDialog(), app.getString(R.string.kc_add_camera_success)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		// Confirming the success dialog starts an intent with Refresh set to true. Handing that
		// intent to the main screen through newIntent makes the list reach 4 rows.
		Intent back = shadowOf(waiting).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("Refresh", false));
		main.newIntent(back);
		await(() -> list.getAdapter().getCount() == 4);
		assertNotNull(row(list, "SN5101"));
	}

	@Test
	public void helpOverlaysCloseWithTheirScreens() {
		ActivityController<SetupGuideActivity> guide = Robolectric.buildActivity(SetupGuideActivity.class).setup();
		guide.get().findViewById(R.id.tv_abnormal1).performClick();
		// Help overlays are views added straight to the window manager, so the newest one is the
		// last entry of the shadow's view list. It must be gone once its screen is destroyed.
		View help = overlays(guide.get()).get(overlays(guide.get()).size() - 1);
		guide.pause().stop().destroy();
		assertFalse(overlays(guide.get()).contains(help));

		ActivityController<CameraSettingsWifiActivity> wifi = Robolectric.buildActivity(CameraSettingsWifiActivity.class,
				new Intent(app, CameraSettingsWifiActivity.class).putExtra("mode", 0)).setup();
		wifi.get().findViewById(R.id.btn_right).performClick();
		help = overlays(wifi.get()).get(overlays(wifi.get()).size() - 1);
		wifi.pause().stop().destroy();
		assertFalse(overlays(wifi.get()).contains(help));
	}

	@Test
	public void qrCodeAddOfAnotherAccountsCameraNamesTheOwner() throws Exception {
		new CloudAccount("5201").bind("SN5201");
		CloudServer.profile("5201", "owner@example.com", "13900005201");
		new CloudAccount("5202");
		AddCameraQRActivity qr = Robolectric.buildActivity(AddCameraQRActivity.class,
				new Intent(app, AddCameraQRActivity.class).putExtra("Wifi", CloudAccount.wifi("5202"))).setup().get();
		// The on-screen QR bitmap is decoded with ZXing and reported as heard by SN5201, a camera
		// already bound to account 5201. The wait screen must then show the conflict message
		// naming that owner as email(phone).
		CloudServer.cameraHears(read(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qr)).getDrawable()).getBitmap()), "SN5201");
		click(qr, R.string.qr_add_scanned);

		AddCameraWaitActivity waiting = started(AddCameraWaitActivity.class);
		assertEquals(AddCameraWaitActivity.SEND_WIFI_QR_MODE, waiting.getIntent().getIntExtra("mode", 0));
		await(() -> hasText(ShadowDialog.getLatestDialog(),
				app.getString(R.string.error_response_Conflict_claim, "owner@example.com(13900005201)")));
	}

	@Test
	public void noCameraBeforeTheCountdownEndsOffersRetryInTheOtherMode() throws Exception {
		new CloudAccount("5401");
		AddCameraWaitActivity waiting = Robolectric.buildActivity(AddCameraWaitActivity.class,
				new Intent(app, AddCameraWaitActivity.class).putExtra("Wifi", CloudAccount.wifi("5401")).putExtra("mode", 0)).setup().get();
		// tick runs from 0 to Max inclusive, so Max + 1 ticks are queued. Idling the looper
		// delivers them, and the countdown runs out into the failure dialog.
		for (int tick = 0; tick <= waiting.Max; tick++) {
			waiting.handler.sendEmptyMessage(3); // the 200 ms countdown tick of the two minutes
		}
		ShadowLooper.idleMainLooper();
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(hasText(failed, app.getString(R.string.sound_fila)));
		failed.findViewById(R.id.send_mode_2).performClick();
		// Choosing the other mode plays R.raw.reset in the screen's soundPool within a second and
		// opens a reset overlay. Closing that overlay starts the Wi-Fi screen again in
		// SEND_WIFI_QR_MODE.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(CamerasTest.<SoundPool>field(waiting, "soundPool")).wasResourcePlayed(R.raw.reset));
		View reset = overlays(waiting).get(overlays(waiting).size() - 1);
		reset.findViewById(R.id.btn_closed).performClick();
		Intent again = shadowOf(waiting).getNextStartedActivity();
		assertEquals(CameraSettingsWifiActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(AddCameraWaitActivity.SEND_WIFI_QR_MODE, again.getIntExtra("mode", 0));
	}

	@Test
	public void watchLiveVideo() throws Exception {
		new CloudAccount("5301").bind("SN5301");
		ActivityController<VideoPlayerActivity> video = watch(Robolectric.buildActivity(TabMainActivity.class).setup(), "SN5301");
		VideoPlayerActivity screen = video.get();
		TextView speed = screen.findViewById(R.id.player_data_status);
		// The speed label is filled from the shadow player's data, so 72KB/s shows that the
		// player's updates reach the screen.
		await(() -> speed.getText().toString().equals("72KB/s"));

		View mute = screen.findViewById(R.id.mute_btn);
		boolean muted = mute.isSelected();
		mute.performClick();
		assertEquals(!muted, player(screen).isMuted());

		Gallery gallery = new Gallery();
		// The snapshot's insert goes to Gallery under the MediaStore authority. The file path
		// recorded there must lie in the app's snapshot directory and decode as a bitmap.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
		screen.findViewById(R.id.snapshot_btn).performClick();
		assertEquals(app.getString(R.string.notice_video_snapshot_saved), ShadowToast.getTextOfLatestToast());
		String snapshot = gallery.added.get(0).getAsString(MediaStore.Images.ImageColumns.DATA);
		assertEquals(((CamApplication) app).getSnapshot(), new File(snapshot).getParentFile());
		assertNotNull(BitmapFactory.decodeFile(snapshot));

		screen.findViewById(R.id.quality_btn).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.low_quality_btn).performClick();
		View quality = screen.findViewById(R.id.quality_btn);
		await(() -> quality.isSelected() && playing(screen));
		// Picking low quality must store resolution 1 at the CloudServer. The wait also needs the
		// quality button selected and video playing again.
		assertEquals(Integer.valueOf(1), CloudServer.setting("SN5301", "resolution"));

		screen.findViewById(R.id.fullscreen_btn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// setQualifiers changes only the resources. configurationChange then delivers the new
		// configuration to the screen as a rotation would, and in landscape the window must gain
		// FLAG_FULLSCREEN.
		RuntimeEnvironment.setQualifiers("+land");
		video.configurationChange(screen.getResources().getConfiguration());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(playing(screen));
		// The first back leaves fullscreen and requests portrait. The second back finishes the
		// screen, and by then a .bmp thumbnail must exist.
		screen.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		video.configurationChange(screen.getResources().getConfiguration());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertNotNull(BitmapFactory.decodeFile(Utils.getThumbPath("SN5301", app, ".bmp")));
		video.pause().stop().destroy();
	}

	@Test
	public void cameraAlreadyOnTheLatestFirmwarePlaysAtOnce() throws Exception {
		CloudAccount account = new CloudAccount("5311");
		Firmware firmware = account.bind("SN5311").getFirmware();
		ActivityController<TabMainActivity> main = Robolectric.buildActivity(TabMainActivity.class).setup();
		myCameras(main, 1);
		// the camera took the new firmware since the list was fetched
		JSONObject upgrade = firmware.getjson().put("sn", "SN5311");
		assertEquals(0, account.api.doFirmwareUpgrade(upgrade).getErrorCode());
		ActivityController<VideoPlayerActivity> video = watch(main, "SN5311");
		assertNull(shadowOf(video.get()).getNextStartedActivity());
		video.pause().stop().destroy();
	}

	@Test
	public void backOnTheFirmwarePromptGoesOnToTheVideo() throws Exception {
		new CloudAccount("5312").bind("SN5312");
		ActivityController<VideoPlayerActivity> video = open(Robolectric.buildActivity(TabMainActivity.class).setup(), "SN5312");
		// Pressing back on the started firmware prompt must not end the flow; the video screen
		// goes on to play.
		started(DialogActivity.class).onBackPressed();
		await(() -> playing(video.get()));
		video.pause().stop().destroy();
	}

	@Test
	public void unreachableCloudAndOfflineCameraOfferRetry() throws Exception {
		new CloudAccount("5321").bind("SN5321");
		ActivityController<TabMainActivity> main = Robolectric.buildActivity(TabMainActivity.class).setup();
		myCameras(main, 1);
		CloudServer.reachable(false);
		ActivityController<VideoPlayerActivity> video = open(main, "SN5321");
		VideoPlayerActivity screen = video.get();
		View retry = screen.findViewById(R.id.video_retry_view);
		// While the cloud is unreachable, the retry view shows. After retrying with the cloud back
		// but the camera offline, the offline view and a retry dialog appear; putting the camera
		// online and accepting that dialog plays the video.
		await(() -> retry.getVisibility() == View.VISIBLE);

		CloudServer.reachable(true);
		CloudServer.cameraOnline("SN5321", false);
		screen.findViewById(R.id.video_retry_btn).performClick();
		await(() -> screen.findViewById(R.id.video_camera_offline_view).getVisibility() == View.VISIBLE);
		Dialog offline = ShadowDialog.getLatestDialog();
		assertTrue(hasText(offline, app.getString(R.string.notice_video_camera_offline_retry)));

		CloudServer.cameraOnline("SN5321", true);
		offline.findViewById(R.id.positive_btn).performClick();
		await(() -> playing(screen));
		video.pause().stop().destroy();
	}

	@Test
	public void holdToTalk() throws Exception {
		new CloudAccount("5501").bind("SN5501");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Only the odd byte of each pair is written, which is the high byte of a
				// little-endian 16-bit sample. i % 32 < 16 flips the sign every 16 bytes, that is
				// every 8 samples.
				for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
					audioData[i + 1] = (byte) (i % 32 < 16 ? 12 : -12); // a square wave of amplitude 3072
				}
				// Each read takes 50 ms of real time, like a microphone delivering audio as it
				// arrives.
				SystemClock.sleep(50);
				return sizeInBytes;
			}
		});
		ActivityController<VideoPlayerActivity> video = watch(Robolectric.buildActivity(TabMainActivity.class).setup(), "SN5501");
		VideoPlayerActivity screen = video.get();
		View talk = screen.findViewById(R.id.push_talk_btn);
		touch(talk, MotionEvent.ACTION_DOWN);
		ShadowJPlayer player = player(screen);
		RatingBar level = screen.findViewById(R.id.voice_indicator);
		// While the button is held, pushTalk must be 1 at the CloudServer, bytes must reach the
		// player and the level bar must rise above 0, all with the player muted. Release sets
		// pushTalk to 0 and unmutes the player.
		await(() -> Integer.valueOf(1).equals(CloudServer.setting("SN5501", "pushTalk")) && player.talkBytes() > 0 && level.getRating() > 0);
		assertTrue(player.isMuted());
		touch(talk, MotionEvent.ACTION_UP);
		await(() -> Integer.valueOf(0).equals(CloudServer.setting("SN5501", "pushTalk")));
		assertFalse(player.isMuted());
		video.pause().stop().destroy();
	}

	@Test
	public void aFailedMicrophoneReadReleasesTheRecorder() throws Exception {
		new CloudAccount("5502").bind("SN5502");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				throw new IllegalStateException("microphone lost");
			}
		});
		ActivityController<VideoPlayerActivity> video = watch(Robolectric.buildActivity(TabMainActivity.class).setup(), "SN5502");
		AudioTalkback talkback = field(video.get(), "mAudioTalkback");
		// mAudioRecord is private in AudioTalkback, so it is read by reflection. The wait ends
		// once the failed read has left it null.
		Field recorder = AudioTalkback.class.getDeclaredField("mAudioRecord");
		recorder.setAccessible(true);
		touch(video.get().findViewById(R.id.push_talk_btn), MotionEvent.ACTION_DOWN);
		await(() -> {
			try {
				return recorder.get(talkback) == null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		video.pause().stop().destroy();
	}

	// --- helpers

	/** The phone's media store as it serves an app of target SDK 19, which names its own file (_data). */
	private static class Gallery extends ContentProvider {
		/**
		 * Inserts are kept in arrival order; the snapshot test reads the _data path of the first
		 * one.
		 */
		final List<ContentValues> added = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			added.add(values);
			// The appended id equals the list size after the add, so ids start at 1 and grow by
			// one.
			return ContentUris.withAppendedId(uri, added.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ScanResult ap(String ssid, int level) {
		ScanResult ap = new ScanResult();
		ap.SSID = ssid;
		// The BSSID's last part is 100 + level: -40 gives 60, -60 gives 40 and -85 gives 15. The
		// three results get distinct BSSIDs even though two share the SSID home.
		ap.BSSID = "02:00:00:00:00:" + (100 + level);
		ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
		ap.level = level;
		return ap;
	}

	/** The list of tab 0 once it holds the header, count cameras and the "add camera" and "add shared camera" footers. */
	private static ListView myCameras(ActivityController<TabMainActivity> main, int count) throws Exception {
		ListView list = main.get().findViewById(R.id.my_camera_list);
		// Both conditions are checked together, so a list that has its rows but is not yet visible
		// keeps the wait going.
		await(() -> list.getAdapter().getCount() == count + 3 && list.getVisibility() == View.VISIBLE);
		return list;
	}

	private static String state(View row) {
		// A missing row gives an empty string, so a startsWith wait stays false instead of
		// throwing while the row isn't there yet.
		return row == null ? "" : ((TextView) row.findViewById(R.id.firmware_state)).getText().toString();
	}

	static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// Sends a down at y = 10, then twenty moves in 20-pixel steps from 20 to 400, then an up
		// at 400. All events share one event time at x = 100.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private static void touch(View view, int action) {
		long t = SystemClock.uptimeMillis();
		// One event at (10, 10) inside the view. DOWN and UP are sent by separate calls, so a hold
		// can span looper time in between.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	private static boolean hasText(Dialog dialog, String text) {
		// A null dialog means none has been shown yet, which waits treat as not yet.
		if (dialog == null) {
			return false;
		}
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches views whose text contains the string, ignoring case, anywhere
		// in the dialog's decor.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private static List<View> overlays(Activity screen) {
		// These are the views added directly to the screen's window manager, in the order they
		// were added.
		return ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
	}

	/** What a camera lens reads from the QR code on the screen. */
	private static String read(Bitmap qr) throws Exception {
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		// Copies the ARGB pixels row by row with a stride equal to the width. ZXing then binarizes
		// and decodes them, and decode throws if no QR code is found.
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}

	/** A private part of a screen, e.g. the player it opened, to see what reached it. */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object screen, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass raises NoSuchFieldException. The unchecked cast fails only where the result
		// is used.
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(screen);
	}

	private static ShadowJPlayer player(VideoPlayerActivity screen) throws Exception {
		// mVideoPlayer is the JPlayer the screen opened; its shadow reports mute and talk bytes.
		return Shadow.extract(CamerasTest.<JPlayer>field(screen, "mVideoPlayer"));
	}

	/** Opens the camera's row on tab 0, lets the firmware prompt wait and returns the playing video screen. */
	private ActivityController<VideoPlayerActivity> watch(ActivityController<TabMainActivity> main, String sn) throws Exception {
		ActivityController<VideoPlayerActivity> video = open(main, sn);
		// The wait ends when either the firmware prompt has started or video is already playing;
		// whichever happens first decides the branch below.
		await(() -> shadowOf(video.get()).peekNextStartedActivity() != null || playing(video.get()));
		if (!playing(video.get())) {
			// The negative button declines the prompt, after which the video screen must go on to
			// play.
			started(DialogActivity.class).findViewById(R.id.negative_btn).performClick();
		}
		await(() -> playing(video.get()));
		return video;
	}

	private ActivityController<VideoPlayerActivity> open(ActivityController<TabMainActivity> main, String sn) throws Exception {
		// The row lookup goes through myCameras with a count of 1, so this only works while the
		// account has exactly one camera.
		row(myCameras(main, 1), sn).findViewById(R.id.camera_desc_panel).performClick();
		return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
	}

	private static boolean playing(VideoPlayerActivity screen) {
		// Playback is judged only by the push-to-talk button being visible.
		return screen.findViewById(R.id.push_talk_btn).getVisibility() == View.VISIBLE;
	}
}
