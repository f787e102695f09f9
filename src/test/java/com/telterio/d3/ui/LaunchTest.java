package com.telterio.d3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.utils.AccUtil;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void signOut() {
		AccUtil.getInstance(RuntimeEnvironment.getApplication()).removeUserToken();
	}

	private Intent launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchShowsTheWelcome() {
		assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void launchWithAStoredTokenReachesTheMainTabs() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first", true).commit();
		UserTokenInfo token = new UserTokenInfo();
		token.u = "user";
		token.qid = "1001";
		token.q = "Q1";
		token.t = "T1";
		AccUtil.getInstance(RuntimeEnvironment.getApplication()).setUserToken(token, "sid1");
		assertEquals(TabMainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
