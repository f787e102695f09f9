/*
 * Shows the splash screen and, after a three-second delay, decides where the user goes. On a first
 * run it opens the welcome screen. Otherwise it checks whether a saved user token exists. The
 * delayed task makes that check and posts a message to mHandler, which then opens the login
 * screen, finishes, opens the main tabs or reveals the entry button panel. Back is ignored until
 * that panel is shown, and a login-done broadcast closes this screen.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telterio.d3.CamApplication;
import com.telterio.d3.patternlock.PatternLockControl;
import com.telterio.d3.utils.AccUtil;
import com.telterio.sso.LoginRegActivity;
import com.telterio.updatev3.CheckAppUpdate;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

public class SplashActivity extends Activity {
	/**
	 * 欢迎界面等待时间
	 */
	private static final long WAITING_TIME = 3000;
	/**
	 * Message codes the delayed task sends to mHandler: 1 when a user token was found, 2 when
	 * there is none.
	 */
	private static final int MESSAGE_SPLASH_ALREDY_LOGIN = 1;
	private static final int MESSAGE_SPLASH_NOT_LOGIN = 2;
	View mEntryBtnPanel;
	/**
	 * Gate for onBackPressed; it becomes true only once the entry button panel is made visible.
	 */
	private boolean mIsBack = false;

	private CamApplication mCamApplication;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SPLASH_ALREDY_LOGIN:
					// 根据验证状态决定进入登录界面还是主界面
					if (AccUtil.getInstance(SplashActivity.this).getVerify()) {
						// Verification is required, so the login screen is opened and the splash
						// closes; breakLogin ignores its view argument, so passing null is fine.
						breakLogin(null);
						finish();
					} else if (PatternLockControl.getInstance(SplashActivity.this).isTimeOut()) {
						// A pattern lock timeout ends the splash without opening any other screen.
						finish();
					} else {
						Intent intent = new Intent(SplashActivity.this, TabMainActivity.class);
						startActivity(intent);
						finish();
					}
					break;

				case MESSAGE_SPLASH_NOT_LOGIN:
					// No token: show the entry buttons and from now on let back close the
					// activity.
					mEntryBtnPanel.setVisibility(View.VISIBLE);
					mIsBack = true;
					break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCamApplication = (CamApplication) getApplication();
		mCamApplication.getmPrefs().getBoolean(mCamApplication.getVersionString(this),
				true);

		setContentView(R.layout.splash);

		mEntryBtnPanel = findViewById(R.id.entry_btn_panel);
		mEntryBtnPanel.setVisibility(View.INVISIBLE);

		// Starts the routing after WAITING_TIME (3000 ms); onDestroy removes this callback so it
		// cannot run after the activity is gone.
		mHandler.postDelayed(mStartMainTask, WAITING_TIME);

		// Starts an update check with a null callback, so no listener in this class hears the
		// result.
		CheckAppUpdate.getInstance(this, null).Start(0);
	}

	Runnable mStartMainTask = new Runnable() {
		@Override
		public void run() {
			// WelcomeFragment writes "first" as true once the agreement is accepted; it defaults
			// to false, so a fresh install is sent to the welcome screen.
			boolean isfirst = mCamApplication.getmPrefs().getBoolean("first", false);

			if (!isfirst) {
				Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 200 is matched in onActivityResult, which reveals the entry panel
				// when the welcome screen returns.
				startActivityForResult(intent, 200);
			} else {
				UserTokenInfo token = AccUtil.getInstance(SplashActivity.this).getUserToken();
				if (null == token) {
					mHandler.sendEmptyMessage(MESSAGE_SPLASH_NOT_LOGIN);
				} else {
					mHandler.sendEmptyMessage(MESSAGE_SPLASH_ALREDY_LOGIN);
				}
			}

		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.telterio.sso.ACTION_LOGIN_DONE");
		// Listens for the login-done action so the splash closes once login completes on another
		// screen.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mStartMainTask);
		unregisterReceiver(mReceiver);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is dropped before getAction is called on it.
			if (intent == null)
				return;

			if (intent.getAction().equals("com.telterio.sso.ACTION_LOGIN_DONE")) {
				finish();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 200:
			// Coming back from the welcome screen has the same effect as the not-logged-in
			// message: show the entry buttons and allow back.
			mEntryBtnPanel.setVisibility(View.VISIBLE);
			mIsBack = true;
			break;
		default: // do nothing
			break;
		}
	}

	public void breakLogin(View view) {
		Intent intent = new Intent(this, LoginRegActivity.class);
		startActivity(intent);
	}

	public void breakExperience(View view) {
	}

	/**
	 * 入口按钮显示之前禁止使用返回按钮
	 */
	@Override
	public void onBackPressed() {
		if (mIsBack) {
			super.onBackPressed();
		}
	}
}
