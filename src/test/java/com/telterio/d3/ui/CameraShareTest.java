/*
 * Drives the camera sharing screens end to end under Robolectric. Each test runs inside the
 * SignIn.Session rule, creates accounts and bound cameras with CloudAccount, then builds an
 * activity and clicks real views. Results are read back in three ways: from the next started
 * intent through next and started, from the latest toast or dialog, or straight from the
 * CloudServer through a fresh TelterioHttpApi. Work runs off the main thread, so assertions wait
 * with SignIn.await. Where list rows are read, the main looper is idled first, because child views
 * only exist once layout has run.
 */
package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.click;
import static com.telterio.sso.SignIn.next;
import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Camera;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.sso.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Sharing a camera from its share icon and from its settings' family entry, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraShareTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit applies this rule around every test method, so each test body runs inside a SignIn
	 * session.
	 */
	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/**
	 * The result is compared as expected.equals(toast()) in the waits, so a missing toast simply
	 * reads as not yet shown.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds a new TelterioHttpApi, asks the cloud for the share state of one serial number and
	 * keeps only its status. The first test reads 0 after a public share and 1 once the manager
	 * has ended it.
	 */
	private int shareStatus(String sn) throws Exception {
		return new TelterioHttpApi(app).doCommonShareState(new JSONObject().put("sn", sn)).getStatus();
	}

	/**
	 * On the first build the public-share statement dialog appears. Ticking no-hint and accepting
	 * it must keep a second build of the same screen from showing it again.
	 */
	@Test
	public void statementOnceThenSmsAndPublicShareAndTheManagerEndsIt() throws Exception {
		Camera camera = new CloudAccount("2001").bind("SN2001");
		Intent intent = new Intent(app, CameraShareActivity.class).putExtra("camera", camera);
		CameraShareActivity share = Robolectric.buildActivity(CameraShareActivity.class, intent).setup().get();
		Dialog statement = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.public_share_statement), ((TextView) statement.findViewById(R.id.title)).getText().toString());
		((CheckBox) statement.findViewById(R.id.cb_next_no_hint)).setChecked(true);
		statement.findViewById(R.id.positive_btn).performClick();
		// The shown-dialog count taken before the second build must stay the same after it; this
		// is how the test proves no statement was shown again.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(CameraShareActivity.class, intent).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		share.findViewById(R.id.share_sms).performClick();
		Intent sms = next();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body must carry the token the cloud holds for this camera, so the token is
		// fetched the same way shareStatus fetches the status.
		String token = new TelterioHttpApi(app).doCommonShareState(new JSONObject().put("sn", "SN2001")).getToken();
		assertEquals(app.getString(R.string.share_content, "user2001", token), sms.getStringExtra("sms_body"));

		share.findViewById(R.id.share_public).performClick();
		// The public share completes asynchronously. The toast is the only sign that it finished,
		// so the status is read only after it appears.
		await(() -> app.getString(R.string.kc_public_dispark).equals(toast()));
		assertEquals(0, shareStatus("SN2001"));

		share.findViewById(R.id.btn_right).performClick();
		CameraShareManageActivity manager = started(CameraShareManageActivity.class);
		ListView shares = manager.findViewById(R.id.manage_list);
		await(() -> shares.getAdapter().getCount() == 1);
		// The adapter count rises before rows are laid out. Idling the main looper lets the
		// ListView create child 0, so its delete button can be clicked.
		ShadowLooper.idleMainLooper();
		shares.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		await(() -> shares.getAdapter().getCount() == 0);
		assertEquals(1, shareStatus("SN2001"));
	}

	@Test
	public void wechatAndWeiboSendTheShareOnceSignedIn() throws Exception {
		Camera camera = new CloudAccount("2002").bind("SN2002");
		SharedPreferences prefs = ((CamApplication) app).getmPrefs();
		// commit writes isnext_no_hint synchronously, so the value is stored before the screen is
		// built below.
		prefs.edit().putBoolean("isnext_no_hint", false).commit();
		CameraShareActivity share = Robolectric.buildActivity(CameraShareActivity.class,
				new Intent(app, CameraShareActivity.class).putExtra("camera", camera)).setup().get();

		share.findViewById(R.id.share_wechat).performClick();
		// With no chat package installed, the first click only toasts. Installing a PackageInfo
		// for com.tencent.mm in the shadow package manager makes the second click start an intent
		// aimed at that package.
		assertEquals(app.getString(R.string.wechat_not_install), toast());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.versionCode = 0x21020001;
		shadowOf(app.getPackageManager()).installPackage(wechat);
		share.findViewById(R.id.share_wechat).performClick();
		Intent chat = next();
		assertEquals("com.tencent.mm", chat.getPackage());
		// Scene 0 is the plain chat share. The circle share below must send scene 1, and only
		// after its confirm dialog is accepted.
		assertEquals(0, chat.getIntExtra("scene", -1));
		assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).startsWith("user2002"));

		share.findViewById(R.id.share_friend_scircle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertEquals(1, next().getIntExtra("scene", -1));

		share.findViewById(R.id.share_sina).performClick();
		await(() -> app.getString(R.string.req_exception).equals(toast()));
		// The first sina click stores a token and a future expiry in the app preferences, yet it
		// still ends in the req_exception toast.
		assertFalse(prefs.getString("App_Sina_Token", "").isEmpty());
		assertTrue(prefs.getLong("App_Sina_ExpiresTime", 0) > System.currentTimeMillis());
		// Clearing toasts makes the second await wait for a new req_exception toast rather than
		// match the one already shown.
		ShadowToast.reset();
		share.findViewById(R.id.share_sina).performClick();
		await(() -> app.getString(R.string.req_exception).equals(toast()));
	}

	/**
	 * The owner invites a phone number, and the invitee's account redeems the invite code from
	 * AddSharedCameraActivity. The owner then blocks and deletes that member, after which the
	 * invitee's device list must be empty.
	 */
	@Test
	public void invitedMemberAddsTheCameraByCodeThenIsBlockedAndDeleted() throws Exception {
		Camera camera = new CloudAccount("2101").bind("SN2101");
		CameraSettingsActivity settings = CloudAccount.settings(camera).get();
		settings.findViewById(R.id.camera_sharer).performClick();
		ActivityController<ShareStatusListActivity> members = Robolectric.buildActivity(ShareStatusListActivity.class, next()).setup();
		ListView list = members.get().findViewById(R.id.status_list);
		await(() -> members.get().findViewById(R.id.loading_view).getVisibility() == View.GONE);
		assertEquals(0, list.getAdapter().getCount());

		click(members.get(), R.string.invite_new_member);
		AddNewFamilyMembers invite = started(AddNewFamilyMembers.class);
		((TextView) invite.findViewById(R.id.et_camera_name)).setText("13900002102");
		invite.findViewById(R.id.btn_right).performClick();
		await(invite::isFinishing);
		// The list screen is cycled through pause, stop, restart, start and resume, and the await
		// below relies on this to show the new invite row.
		members.pause().stop().restart().start().resume();
		await(() -> list.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		assertEquals("13900002102", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(app.getString(R.string.inviting), ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());

		// The screens built from here act for account 2102; later the owner account is taken back
		// the same way.
		new CloudAccount("2102");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		ListView cameras = main.findViewById(R.id.my_camera_list);
		// Three means the header and the two footers plus this account's camera count, following
		// the layout that myCameras in CamerasTest waits for.
		await(() -> cameras.getAdapter().getCount() == 3);
		click(main, R.string.add_shared_camera);
		AddSharedCameraActivity add = started(AddSharedCameraActivity.class);
		((TextView) add.findViewById(R.id.share_code_input)).setText(CloudServer.inviteCode("13900002102"));
		click(add, R.string.ok);
		await(add::isFinishing);
		await(() -> CloudAccount.row(cameras, "SN2101") != null);

		new CloudAccount("2101");
		ShareStatusListActivity again = Robolectric.buildActivity(ShareStatusListActivity.class, new Intent(app, ShareStatusListActivity.class).putExtra("sn", "SN2101")).setup().get();
		ListView rows = again.findViewById(R.id.status_list);
		await(() -> rows.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		// Index 0 is the only member row, the invitee who accepted.
		TextView block = (TextView) rows.getChildAt(0).findViewById(R.id.block_btn);
		assertEquals(app.getString(R.string.block), block.getText().toString());
		block.performClick();
		await(() -> app.getString(R.string.unblock).equals(block.getText().toString()));
		assertEquals(app.getString(R.string.blocked), ((TextView) rows.getChildAt(0).findViewById(R.id.status)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		await(() -> rows.getAdapter().getCount() == 0);
		// A fresh CloudAccount for 2102 supplies its api. Deleting the member must also remove the
		// shared camera from that account's devices.
		assertEquals(0, new CloudAccount("2102").api.dogetDevices().size());
	}

	@Test
	public void shareCodeIsCheckedHereThenByTheServer() throws Exception {
		new CloudAccount("2201");
		AddSharedCameraActivity add = Robolectric.buildActivity(AddSharedCameraActivity.class).setup().get();
		TextView code = add.findViewById(R.id.share_code_input);
		click(add, R.string.ok);
		assertEquals(app.getString(R.string.error_empty_share_code), toast());
		code.setText("12345");
		click(add, R.string.ok);
		assertEquals(app.getString(R.string.error_invalid_share_code), toast());
		code.setText("000000");
		click(add, R.string.ok);
		await(() -> "No invitation has this share code".equals(toast()));
		assertFalse(add.isFinishing());
	}
}
