/*
 * Checks that a message pushed to the signed-in session's address ends up as a system notification
 * whose title comes from the app's string resources.
 */
package com.telterio.d3.message;

import static com.telterio.sso.SignIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.qihoo.jia.R;
import com.telterio.d3.ui.CloudAccount;
import com.telterio.d3.utils.AccUtil;
import com.telterio.sso.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	@Rule
	public final SignIn.Session session = new SignIn.Session();

	@Test
	public void pushShowsANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new CloudAccount("1001");
		// The address is AccUtil's session id with "@ipcam" appended; the payload carries type 8
		// and a message id.
		PushServer.push(AccUtil.getInstance(app).getSessionId() + "@ipcam", "{\"type\":8,\"messageId\":71}");
		session.push();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification appears asynchronously, so the test waits for id 8738 before reading
		// its title.
		await(() -> notifications.getNotification(8738) != null);
		assertEquals(app.getString(R.string.session_about_of_limit), shadowOf(notifications.getNotification(8738)).getContentTitle());
	}
}
