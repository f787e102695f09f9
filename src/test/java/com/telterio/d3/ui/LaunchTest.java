/*
 * Robolectric test of the first launch. After three seconds of looper time the splash starts the
 * welcome screen, whose agreement pages and checkbox gate the way to LoginRegActivity; once
 * agreed, a second launch starts nothing. launch keeps the newest SplashActivity in splash, so its
 * views can be checked after the second launch.
 */
package com.telterio.d3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.sso.LoginRegActivity;
import com.telterio.sso.SignIn;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public final SignIn.Session session = new SignIn.Session();

	private SplashActivity splash;

	private Intent launch() {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Three seconds of main-looper time let the splash's delayed step run; the started intent,
		// or null if none, is returned.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchWelcomesShowsTheAgreementsAndLeadsToLoginOnce() {
		Intent intent = launch();
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

		welcome.findViewById(R.id.welcome_protocol).performClick();
		ShadowLooper.idleMainLooper();
		// Each row holds a tab id, the panel that tab must show, and a text view in that panel
		// that must not be empty.
		int[][] agreements = { { R.id.privacy_agreement, R.id.privacy_agreement_content, R.id.content2 },
				{ R.id.product_agreement, R.id.product_agreement_content, R.id.content3 },
				{ R.id.exemption_agreement, R.id.exemption_agreement_content, R.id.content1 } };
		for (int[] page : agreements) {
			welcome.findViewById(page[0]).performClick();
			assertEquals(View.VISIBLE, welcome.findViewById(page[1]).getVisibility());
			assertTrue(((TextView) welcome.findViewById(page[2])).getText().length() > 0);
		}
		welcome.onBackPressed();
		ShadowLooper.idleMainLooper();

		welcome.findViewById(R.id.welcome_agree).performClick();
		// Agree starts no screen while the checkbox is unchecked.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		((CheckBox) welcome.findViewById(R.id.welcome_cb)).setChecked(true);
		welcome.findViewById(R.id.welcome_agree).performClick();
		assertEquals(LoginRegActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// After agreeing, a second launch starts no screen and shows the entry button panel on the
		// splash instead.
		assertNull(launch());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.entry_btn_panel).getVisibility());
	}
}
