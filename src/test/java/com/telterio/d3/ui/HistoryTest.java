/*
 * Robolectric tests of a camera's event history, the messages tab, preview picture caching and
 * motion push notifications. Each test binds cameras through CloudAccount and creates events with
 * CloudServer.cameraEvent. The Session rule resets servers and sign-in around each test and stops
 * the push client that session.push starts, so notifications can only appear after that call.
 * SignIn.await runs the main looper until worker-thread replies show in the views. tab finds a
 * pager fragment by the tag FragmentPagerAdapter gives it.
 */
package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Event;
import com.telterio.d3.utils.Utils;
import com.telterio.sso.SignIn;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.cloud.CloudServer;

/** A camera's event history, the messages tab, and motion pushes, against the cloud and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final SignIn.Session session = new SignIn.Session();

	@Test
	public void aCamerasHistoryPagesAndOpensAMotionPicture() throws Exception {
		CloudAccount account = new CloudAccount("7301");
		Camera camera = account.bind("SN7301");
		// Seventeen events are created, the first with type 4 and the rest with 3. The list first
		// shows one leading row plus a page of 15 (count 16), and the other two come only after
		// scrolling past the end (count 1 + 17).
		for (int i = 0; i < 17; i++) {
			CloudServer.cameraEvent(camera.getSN(), i == 0 ? 4 : 3);
		}
		CameraHistoryActivity history = Robolectric.buildActivity(CameraHistoryActivity.class,
				new Intent(app, CameraHistoryActivity.class).putExtra("camera", camera)).setup().get();
		ListView list = (ListView) history.findViewById(R.id.message_list);
		await(() -> list.getAdapter().getCount() == 1 + 15);
		assertEquals(camera.getTitle(), ((TextView) history.findViewById(R.id.common_title_text)).getText().toString());
		// Child 1 is the first event row and must read motion_detected.
		View newest = list.getChildAt(1);
		assertEquals(app.getString(R.string.motion_detected), ((TextView) newest.findViewById(R.id.detect)).getText().toString());

		Event first = (Event) list.getAdapter().getItem(1);
		// The preview file is named by serial, createtime and 3 joined by dashes, e.g.
		// SN7301-<createtime>-3. The test waits until the download has filled it before clicking
		// the row, whose ACTION_VIEW intent must point at this path.
		File picture = new File(Utils.getPreviewPath(camera.getSN() + "-" + first.getCreatetime() + "-3", app));
		await(() -> picture.length() > 0);
		list.performItemClick(newest, 1, 0);
		Intent view = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(picture.getPath(), view.getData().getPath());

		SignIn.scrollToEnd(list);
		await(() -> list.getAdapter().getCount() == 1 + 17);
	}

	@Test
	public void aStartOverAHundredCachedPicturesKeepsTheNewest() throws Exception {
		// Creates 101 files, SN7305-0-3 to SN7305-100-3, with modified times one second apart, so
		// file 100 is the newest. After initcachedir the newest must remain and the oldest must be
		// gone.
		for (int i = 0; i <= 100; i++) {
			File picture = new File(Utils.getPreviewPath("SN7305-" + i + "-3", app));
			picture.createNewFile();
			picture.setLastModified(1700000000000L + i * 1000L);
		}
		((CamApplication) app).initcachedir();
		assertTrue(new File(Utils.getPreviewPath("SN7305-100-3", app)).exists());
		assertFalse(new File(Utils.getPreviewPath("SN7305-0-3", app)).exists());
	}

	@Test
	public void aMotionNotificationOfAnotherCameraTitlesTheOpenHistoryWithIt() throws Exception {
		CloudAccount account = new CloudAccount("7303");
		Camera shown = account.bind("SN7303");
		Camera other = account.bind("SN7304");
		// This event comes before the history screen and before push starts, so the other camera
		// already holds one event when its history is loaded later.
		CloudServer.cameraEvent(other.getSN(), 3);
		ActivityController<CameraHistoryActivity> history = Robolectric.buildActivity(CameraHistoryActivity.class,
				new Intent(app, CameraHistoryActivity.class).putExtra("camera", shown)).setup();
		ListView list = (ListView) history.get().findViewById(R.id.message_list);
		await(() -> list.getAdapter().getCount() == 1);
		// The push client starts only now, after the history showed just its leading row; the
		// event that follows is what notification 8738 must come from.
		session.push();
		CloudServer.cameraEvent(other.getSN(), 3);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(() -> notifications.getNotification(8738) != null);

		// The notification's saved content intent, delivered as a new intent to the open history,
		// switches it to the other camera: both of that camera's events load and the title
		// changes.
		history.newIntent(shadowOf(notifications.getNotification(8738).contentIntent).getSavedIntent());
		await(() -> list.getAdapter().getCount() == 1 + 2);
		assertEquals(other.getTitle(), ((TextView) history.get().findViewById(R.id.common_title_text)).getText().toString());
	}

	@Test
	public void aMotionPushNotifiesAndBadgesTheMessagesTabUnlessDoNotDisturb() throws Exception {
		CloudAccount account = new CloudAccount("7302");
		Camera camera = account.bind("SN7302");
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		session.push();
		TabPageIndicator tabs = (TabPageIndicator) main.findViewById(R.id.main_indicator);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		CloudServer.cameraEvent(camera.getSN(), 3);
		// Both effects of one push are awaited together: the badge on tab 2 and notification 8738,
		// whose title must be the camera's.
		await(() -> tabs.hasMessage(2) && notifications.getNotification(8738) != null);
		Notification shown = notifications.getNotification(8738);
		assertEquals(camera.getTitle(), shadowOf(shown).getContentTitle());

		// Opening the messages tab clears its badge at once, before any reply is awaited.
		tabs.getChildAt(2).performClick();
		assertFalse(tabs.hasMessage(2));
		ListView messages = (ListView) tab(main, 2).findViewById(R.id.message_list);
		// Waiting also on getChildCount makes sure the event row is laid out before its name is
		// clicked.
		await(() -> messages.getAdapter().getCount() == 1 + 1 && messages.getChildCount() == 2);
		TextView name = (TextView) messages.getChildAt(1).findViewById(R.id.name);
		assertEquals(camera.getTitle(), name.getText().toString());
		name.performClick();
		Intent history = shadowOf(main).getNextStartedActivity();
		assertEquals(camera.getSN(), ((Camera) history.getSerializableExtra("camera")).getSN());

		tabs.getChildAt(3).performClick();
		// Do-not-disturb is switched on with the bother_mode row in tab 3. cancelAll then clears
		// the earlier notification, so after the next event the badge comes back while
		// notification 8738 stays absent.
		SignIn.toggle(tab(main, 3).findViewById(R.id.bother_mode));
		manager.cancelAll();
		CloudServer.cameraEvent(camera.getSN(), 3);
		await(() -> tabs.hasMessage(2));
		assertNull(notifications.getNotification(8738));
	}

	@Test
	public void aPullAnsweredByAnEndedSessionClosesTheRefreshHeader() throws Exception {
		CloudAccount account = new CloudAccount("7305");
		CloudServer.cameraEvent(account.bind("SN7305").getSN(), 3);
		TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.main_indicator)).getChildAt(2).performClick();
		ListView messages = (ListView) tab(main, 2).findViewById(R.id.message_list);
		await(() -> messages.getAdapter().getCount() == 1 + 1);
		// Logging out through the api ends the session while the app still holds its stored token,
		// so the pull below is answered as an ended session.
		account.api.doLogout(new JSONObject());
		CamerasTest.pullDown(messages);
		// The refresh header is child 0 of the list and its text is that view's second child. The
		// wait ends once a dialog is showing and the header no longer reads refreshing.
		TextView header = (TextView) ((ViewGroup) messages.getChildAt(0)).getChildAt(1);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !app.getString(R.string.refreshing).equals(header.getText().toString()));
	}

	/** The view of the fragment the main pager shows at position. */
	private static View tab(TabMainActivity main, int position) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + position);
		return f.getView();
	}
}
