package com.telterio.d3.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.utils.AccUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	@Test
	public void pushShowsANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UserTokenInfo token = new UserTokenInfo();
		token.u = "user";
		token.qid = "1001";
		token.q = "Q1";
		token.t = "T1";
		AccUtil.getInstance(app).setUserToken(token, "sid-push");
		PushServer.start();
		PushServer.push("sid-push@ipcam", "{\"type\":8,\"messageId\":71}");
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		for (int i = 0; i < 200 && notifications.getNotification(8738) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		Notification notification = notifications.getNotification(8738);
		service.destroy(); // its push client is static: stop it for the next test's service
		assertEquals(app.getString(R.string.session_about_of_limit), shadowOf(notification).getContentTitle());
	}
}
