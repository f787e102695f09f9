package com.telterio.updatev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ForceFWUpdateCallBack;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckAppUpdateTest {
	private final AtomicInteger done = new AtomicInteger();

	/** Runs the check as the main tabs do, until it reports back. */
	private void check(CheckAppUpdate update) throws InterruptedException {
		int before = done.get();
		update.Start(0);
		for (int i = 0; i < 200 && done.get() == before; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue("the check reported back", done.get() > before);
	}

	@Test
	public void publishedUpdateIsStoredAndAWithdrawnOneCleared() throws Exception {
		// CheckAppUpdate is a singleton; an earlier test's instance holds that test's application.
		Field instance = CheckAppUpdate.class.getDeclaredField("checkAppUpdate");
		instance.setAccessible(true);
		instance.set(null, null);
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
		CheckAppUpdate update = CheckAppUpdate.getInstance(app, new ForceFWUpdateCallBack() {
			@Override
			public void onCancelForceFWUpdate() {
				done.incrementAndGet();
			}
		});
		UpdateServer.start();
		String apk = UpdateServer.publish(99, 1, "Faster video\\nFixes");
		check(update);
		SharedPreferences prefs = app.getmPrefs();
		assertEquals("99", prefs.getString("UpDateVersion", ""));
		assertEquals(apk, prefs.getString("UpDateUrl", ""));
		assertEquals(1, prefs.getInt("UpDateForce", 0));
		assertEquals("Faster video\\nFixes", prefs.getString("UpDateDescr", ""));
		assertTrue(update.checkAppUpgrade());

		UpdateServer.withdraw();
		check(update);
		assertEquals("", prefs.getString("UpDateVersion", "1"));
	}
}
