/*
 * Runs CheckAppUpdate against the version UpdateServer publishes, both directly and through the
 * splash and tab screens. The tests check the "UpDateVersion" preference, the non-cancelable
 * update dialog, the install intent and its downloaded file, and the notification. The singleton
 * is reset before each test so it holds that test's application, and a callback counter lets
 * check() block until each run reports back.
 */
package com.telterio.updatev3;

import static com.telterio.sso.SignIn.await;
import static com.telterio.sso.SignIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.CamApplication;
import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.ui.CloudAccount;
import com.telterio.d3.ui.SplashActivity;
import com.telterio.d3.ui.TabMainActivity;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.sso.SignIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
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

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckAppUpdateTest {
	/**
	 * Counts onCancelForceFWUpdate calls. check() compares the count with its value before the
	 * run, so several checks on one instance each wait for their own report.
	 */
	private final AtomicInteger done = new AtomicInteger();
	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	/** CheckAppUpdate is a singleton; an earlier test's instance holds that test's application. */
	@Before
	public void newCheck() throws Exception {
		Field instance = CheckAppUpdate.class.getDeclaredField("checkAppUpdate");
		instance.setAccessible(true);
		// The field is static, so a null receiver is allowed; the next getInstance call then
		// builds a new instance.
		instance.set(null, null);
	}

	/** Runs the check as the main tabs do, until it reports back. */
	private void check(CheckAppUpdate update) throws InterruptedException {
		int before = done.get();
		update.Start(0);
		await(() -> done.get() > before);
	}

	@Test
	public void aWithdrawnUpdateIsCleared() throws Exception {
		CheckAppUpdate update = CheckAppUpdate.getInstance(app, new ForceFWUpdateCallBack() {
			@Override
			public void onCancelForceFWUpdate() {
				done.incrementAndGet();
			}
		});
		UpdateServer.publish(99, 1, "Faster video");
		check(update);
		SharedPreferences prefs = app.getmPrefs();
		// Publishing version 99 leaves "99" stored under UpDateVersion.
		assertEquals("99", prefs.getString("UpDateVersion", ""));

		UpdateServer.withdraw();
		check(update);
		// The default "1" makes the assertion fail if the key was removed: the withdrawal must
		// rewrite it to an empty string.
		assertEquals("", prefs.getString("UpDateVersion", "1"));
	}

	@Test
	public void splashChecksSilentlyThenTheTabsForceTheUpdateAndInstallTheApk() throws Exception {
		// The text holds a backslash and an n, not a line break; the assertion at the dialog
		// expects a real newline, so the app converts the escape.
		UpdateServer.publish(99, 1, "Faster video\\nFixes");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		await(() -> "99".equals(app.getmPrefs().getString("UpDateVersion", "")));
		// The splash stores the version but shows no dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
		splash.pause().stop().destroy(); // its pending start goes with it

		new CloudAccount("4001");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// Idling one second runs the tabs' delayed check before waiting for the dialog.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		await(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("Faster video\nFixes", ((TextView) offer.findViewById(R.id.message)).getText().toString());
		// A dialog that is not cancelable is what makes the update forced, and accepting it
		// finishes the tabs.
		assertFalse(shadowOf(offer).isCancelable());
		offer.findViewById(R.id.positive_btn).performClick();
		assertTrue(tabs.isFinishing());

		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a file that must hold downloaded bytes.
		assertTrue(new File(install.getData().getPath()).length() > 0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under id 8739 must be present.
		assertTrue(shadowOf(notifications).getNotification(8739) != null);
	}

	@Test
	public void backOnTheForcedUpdateClosesTheTabsAndTheNextLaunchAsksAgain() throws Exception {
		UpdateServer.publish(99, 1, "Faster video");
		new CloudAccount("4003");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		await(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		// Back on the forced dialog finishes the tabs instead of just closing the dialog.
		offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(tabs.isFinishing());

		Robolectric.buildActivity(TabMainActivity.class).setup();
		// Requiring a dialog object other than offer proves the second launch asked again rather
		// than finding the old dialog.
		await(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void versionRowSaysLatestWhenNoUpdateIsPublished() throws Exception {
		new CloudAccount("4002");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		tabs.findViewById(R.id.version_update).performClick();
		// With nothing published, a manual check ends in the "latest version" toast and no update
		// dialog.
		await(() -> app.getString(R.string.kc_latest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog() instanceof CamAlertDialog);
	}
}
