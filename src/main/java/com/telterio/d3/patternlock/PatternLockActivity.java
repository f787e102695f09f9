/*
 * Pattern-lock screen with three modes, read from the "mode" intent extra: unlocking with the
 * saved pattern, setting a pattern after login, and setting or changing it from the menu.
 * PatternLockView reports each drawing through lockListen. Unlock mode checks the drawing against
 * PatternLockControl and spends its stored remaining-try count. The setting modes ask for the same
 * pattern twice before saving it. Success, giving up, and forgetting the pattern each leave the
 * screen by finishing, opening the main tabs, or restarting login.
 */
package com.telterio.d3.patternlock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.message.MessageService;
import com.telterio.d3.ui.TabMainActivity;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ImageDownloader;
import com.telterio.d3.utils.ImageUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.sso.AccountLogoutTask;
import com.telterio.sso.LoginRegActivity;
import com.qihoo.jia.R;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**  
 * 类名称：PatternLockActivity  
 * 类描述：三种模式：
 *        1.普通解锁模式；
 *        2.在登录注册界面设置解锁模式；
 *        3.从首页菜单开启设置解锁模式。
 */
public class PatternLockActivity extends Activity {
	/**
	 * Defaults to unlock mode and is replaced in onCreate by the intent extra, which uses the same
	 * default.
	 */
	private int mode = NORMAL_UNLOCK_MODE;
	public final static int NORMAL_UNLOCK_MODE = 1;
	public final static int LOGIN_SETTING_PATTERN_LOCK_MODE = 2;
	public final static int OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE = 3;
	private PatternLockControl mLockControl;
	private AccUtil mAccUtil;
	private ImageDownloader mImageDownloader;
	private TextView mHint;
	/**
	 * Holds the first drawing in the setting modes, in List.toString() form. null means the first
	 * drawing has not been made yet.
	 */
	private String mNewPatternLock = null;
	/**
	 * Counts confirmations in the setting modes that did not match the first drawing.
	 */
	private int mTryCount = 0;
	private ProgressDialog mWaitDialog;

	private DetectionView mDetectionView;
	/**
	 * Time of the last back press in unlock mode, used to detect a second press within 2 seconds.
	 */
	private long mExitAppTime; // 退出app的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_lock);
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setCancelable(false);
		mWaitDialog.setMessage(getString(R.string.waiting));
		mImageDownloader = new ImageDownloader(true, this);
		mode = getIntent().getIntExtra("mode", NORMAL_UNLOCK_MODE);
		mAccUtil = AccUtil.getInstance(this);
		// The activity passes itself as an Activity, so an existing controller is returned
		// untouched. Its context stays the activity that opened the lock screen.
		mLockControl = PatternLockControl.getInstance(this);
		initView();
	}

	private void initView() {
		mHint = (TextView) findViewById(R.id.hint);
		mHint.setText(R.string.draw_pattern_lock);

		// Unlock mode hides the set-up controls, shows the masked account name as the hint, and
		// offers re-login.
		if (mode == PatternLockActivity.NORMAL_UNLOCK_MODE) {
			findViewById(R.id.again_setting).setVisibility(View.GONE);
			mHint.setText(hideAccName(mAccUtil.getAccount()));
			findViewById(R.id.relogin).setVisibility(View.VISIBLE);
			findViewById(R.id.pattern_title).setVisibility(View.GONE);
			if (mAccUtil.getAvatorUrl() != null) {
				setAvatorImage((ImageView) findViewById(R.id.app_logo));
			}
		} else {
			// mDetectionView is assigned only here, so it stays null in unlock mode.
			mDetectionView = (DetectionView) findViewById(R.id.detection);
			mDetectionView.setVisibility(View.VISIBLE);
			View titleView = findViewById(R.id.pattern_title);
			TextView title = (TextView) titleView.findViewById(R.id.common_title_text);
			title.setText(R.string.setting_pattern_lock);
			titleView.findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
			TextView exitRight = (TextView)titleView.findViewById(R.id.btn_right);
			if (mode == PatternLockActivity.LOGIN_SETTING_PATTERN_LOCK_MODE) {
				exitRight.setText(R.string.exit);
				exitRight.setVisibility(View.VISIBLE);
				mHint.setText(R.string.pattern_lock_login_hint);
			}else if(mode == PatternLockActivity.OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE){
				findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			}
		}
		PatternLockView patternLock = (PatternLockView) findViewById(R.id.pattern_lock);
		// Every drawing event flows through lockListen below. This registration drives all pattern
		// handling.
		patternLock.setLockListen(lockListen);
	}

	private void setAvatorImage(ImageView avator) {
		avator.setVisibility(View.VISIBLE);
		String fileCachePath = Utils.getImageFileCachePathFromUrl(mAccUtil.getAvatorUrl(), this);
		File avatorFile = new File(fileCachePath);
		// A missing or empty cache file triggers a download with a rounded default icon as
		// placeholder. Otherwise the cached image is decoded and rounded directly.
		if (!avatorFile.exists() || avatorFile.length() == 0) {
			Bitmap defaultBitmap = ImageUtil.toRoundBitmap(ImageUtil.drawableToBitmap(getResources().getDrawable(
					R.drawable.account_icon)));
			mImageDownloader.download(mAccUtil.getAvatorUrl(), avator, defaultBitmap);
		} else {
			avator.setImageBitmap(ImageUtil.toRoundBitmap(BitmapFactory.decodeFile(fileCachePath)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Storing OPEN_PATTERN_LOCK_SIGN (1) as the last time makes PatternLockControl.isTimeOut
		// demand an unlock immediately next time. The control writes it only while the lock is
		// enabled.
		if (mode == NORMAL_UNLOCK_MODE) {
			mLockControl.saveLastTime(PatternLockControl.OPEN_PATTERN_LOCK_SIGN);
		}
	}

	public void onBack(View v){
		OnCommit(v);
	}
	
	/**
	 * Asks before leaving set-up. On confirm, modify mode just finishes. Any other mode turns the
	 * lock off and opens the main tabs with "refreshActivity" set.
	 */
	public void OnCommit(View v) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		View root = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
		TextView message = (TextView) root.findViewById(R.id.dialog_message);
		message.setText(R.string.affirm_exit_pattern_lock);
		builder.setView(root);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mode == PatternLockActivity.OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE) {
					if (mode == LOGIN_SETTING_PATTERN_LOCK_MODE) {
						mLockControl.saveOpenPatternLock(false);
					}
					finish();
				} else {
					mLockControl.saveOpenPatternLock(false);
					Intent intent = new Intent(PatternLockActivity.this, TabMainActivity.class);
					intent.putExtra("refreshActivity", true);
					startActivity(intent);
					finish();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Restarts set-up from the first drawing by clearing the mismatch count, hint colour and text,
	 * stored first pattern, and grid preview. It then hides v, the restart button. It is called
	 * from that button and from the dialog in againSetPatternLock.
	 */
	public void againSetting(View v) {
		mTryCount = 0;
		setHintColor(false);
		mHint.setText(R.string.draw_pattern_lock);
		mNewPatternLock = null;
		mDetectionView.setSelected(null);
		v.setVisibility(View.INVISIBLE);
	}

	// ********************************自带回调************************************
	PatternLockView.LockListen lockListen = new PatternLockView.LockListen() {

		@Override
		public void addLocks(List<Integer> locks) {
			// While the user draws in unlock mode, the neutral hint replaces any earlier error
			// text.
			if (mode == NORMAL_UNLOCK_MODE) {
				PatternLockActivity.this.setHintColor(false);
				mHint.setText(hideAccName(mAccUtil.getAccount()));
			}
		}

		@Override
		public void saveLockSuccess(List<Integer> locks) {
			switch (mode) {
			case NORMAL_UNLOCK_MODE:
				// Patterns are compared as List.toString() strings such as "[0, 1, 2, 5]".
				// saveLocks stores them in the same form, so order and repeats both matter.
				if (mLockControl.isPwdCorrect(locks.toString())) {
					authenticationPatternLockSuccess(locks.toString());
				} else {
					patternLockInputError();
				}
				break;
			case LOGIN_SETTING_PATTERN_LOCK_MODE:
			case OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE:
				// The second drawing must match the first exactly. The restart dialog appears only
				// when the mismatch count reaches exactly 3.
				if (mNewPatternLock != null) {
					if (mNewPatternLock.equals(locks.toString())) {
						authenticationPatternLockSuccess(locks.toString());
					} else {
						mTryCount++;
						setHintColor(true);
						mHint.setText(R.string.pattern_lock_last_fit);
						if (mTryCount == 3) {
							againSetPatternLock();
						}
					}
				} else {
					// First drawing: it is previewed on the grid, remembered, and the restart
					// button is shown.
					setHintColor(false);
					mDetectionView.setSelected(locks);
					mHint.setText(R.string.affirm_pattern_lock);
					mNewPatternLock = locks.toString();
					findViewById(R.id.again_setting).setVisibility(View.VISIBLE);
				}
				break;
			}
		}

		@Override
		public void slideLenghtLackFail() {
			switch (mode) {
			case NORMAL_UNLOCK_MODE:
				patternLockInputError();
				break;
			case LOGIN_SETTING_PATTERN_LOCK_MODE:
			case OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE:
				setHintColor(true);
				mHint.setText(R.string.pattern_lock_lenght_gt_4);
				break;
			}
		}

	};

	/**隐藏帐号名(手机号:123****4567；非手机号:保留前几位并以***结尾)*/
	private String hideAccName(String acc) {
		// acc must be non-null and at least one character long. An all-digit 11-character account
		// keeps its first 3 and last 4 digits, so 13812345678 gives 138****5678. Other accounts
		// keep up to 3 leading characters, fewer when shorter, and end in ***, so "alice" gives
		// "ali***" and "ab" gives "a***".
		String result = acc;
		Pattern pattern = Pattern.compile("[0-9]*");
		if (pattern.matcher(acc).matches() && acc.length() == 11) {
			result = acc.substring(0, 3) + "****" + acc.substring(7);
		} else {
			if (acc.length() == 1) {
				result = "***";
			} else if (acc.length() == 2) {
				result = acc.substring(0, 1) + "***";
			} else if (acc.length() == 3) {
				result = acc.substring(0, 2) + "***";
			} else {
				result = acc.substring(0, 3) + "***";
			}
		}
		return result;
	}

	/**
	 * Error text uses the warning colour, and normal text uses white.
	 */
	private void setHintColor(boolean error) {
		if (error) {
			mHint.setTextColor(getResources().getColor(R.color.warn_text));
		} else {
			mHint.setTextColor(getResources().getColor(R.color.switch_white));
		}
	}

	@Override
	public void onBackPressed() {
		// In unlock mode, two presses within 2000 ms re-arm the lock and send the user to the home
		// screen without finishing, so the lock screen remains on return. The first press only
		// records the time and shows a toast. The setting modes ask for confirmation instead.
		if (mode == PatternLockActivity.NORMAL_UNLOCK_MODE) {
			if (System.currentTimeMillis() - mExitAppTime < 2000) {
				mLockControl.saveLastTime(PatternLockControl.OPEN_PATTERN_LOCK_SIGN);
				Intent p = new Intent(Intent.ACTION_MAIN);
				p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				p.addCategory(Intent.CATEGORY_HOME);
				startActivity(p);
				return;
			} else {
				mExitAppTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.kc_press_exit_app), Toast.LENGTH_SHORT).show();
			}
		} else {
			OnCommit(null);
		}
	}

	// ********************************第一种模式正常解锁调用功能************************************
	// 忘记解锁
	public void forgetPatternLock(View v) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		View root = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
		TextView message = (TextView) root.findViewById(R.id.dialog_message);
		message.setText(R.string.forget_pattern_lock_again_login);
		builder.setView(root);
		builder.setPositiveButton(R.string.again_login, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reLogin();
				mAccUtil.setVerify(true);
			}
		});
		builder.setNegativeButton(R.string.login_dialog_cancel, null);
		builder.show();
	}

	// 注销当前帐号并重新登录
	public void aboutAccountLogin(View v) {
		// The logout task takes the credentials before the token is removed.
		new AccountLogoutTask(this, mAccUtil.getQ(), mAccUtil.getT(), mAccUtil.getQID(), mAccUtil.getSessionId())
		.execute();
		mAccUtil.removeUserToken();
		reLogin();
	}

	/**
	 * Shown after the third mismatched confirmation. OK runs againSetting on the restart button so
	 * it resets set-up and hides that button.
	 */
	private void againSetPatternLock() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		View root = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
		TextView message = (TextView) root.findViewById(R.id.dialog_message);
		message.setText(R.string.draw_three_again_setting);
		builder.setView(root);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				againSetting(findViewById(R.id.again_setting));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Shown when unlock tries run out. The only button leads to re-login. The delayed runnable
	 * forces the same re-login after 5 s, and the isFinishing() check skips it if the button
	 * already finished the activity.
	 */
	private void againLogin() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setIsError(true);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.pwd_input_error_five);
		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reLogin();
				mAccUtil.setVerify(true);
			}
		});
		builder.show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					reLogin();
					mAccUtil.setVerify(true);
				}
			}
		}, 5000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// In unlock mode, the lock is re-armed whenever state is saved, for example when leaving
		// the screen.
		super.onSaveInstanceState(outState);
		switch (mode) {
		case NORMAL_UNLOCK_MODE:
			mLockControl.saveLastTime(PatternLockControl.OPEN_PATTERN_LOCK_SIGN);
			break;
		}
	}

	/**
	 * saveLocks re-saves the pattern, which also enables the lock, resets the try count to 5, and
	 * clears the last time. In unlock mode, finishing alone is enough when the activity that
	 * launched the lock is an AppBaseActivity. Otherwise the main tabs are opened.
	 */
	private void authenticationPatternLockSuccess(String patternLock) {
		mLockControl.saveLocks(patternLock);
		switch (mode) {
		case NORMAL_UNLOCK_MODE:
			if (mLockControl.activityIsBase()) {
				finish();
			} else {
				Intent intent = new Intent(this, TabMainActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		case LOGIN_SETTING_PATTERN_LOCK_MODE:
			ShowToastUtil.showToast(this, getString(R.string.pattern_lock_setting_success));
			Intent intent = new Intent(this, TabMainActivity.class);
			intent.putExtra("refreshActivity", true);
			startActivity(intent);
			finish();
			break;
		case OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE:
			ShowToastUtil.showToast(this, getString(R.string.pattern_lock_setting_success));
			finish();
			break;
		}
	}

	/**
	 * Broadcasts a clean-up intent, stops MessageService, opens the login screen, and finishes
	 * this activity, in that order.
	 */
	private void reLogin() {
		sendBroadcast(new Intent("com.telterio.d3.TELTERIO_CLEAN_ACTIVITY")); // 数据清理
		stopService(new Intent(PatternLockActivity.this, MessageService.class));
		Intent intent = new Intent(PatternLockActivity.this, LoginRegActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The stored count is the number of tries left. After saveLocks it is 5: wrong inputs lower it
	 * to 4, 3, 2, then 1, and the fifth wrong input sees 1 and goes to againLogin. If no count was
	 * ever saved, it reads as 0 and the first error goes straight there.
	 */
	private void patternLockInputError() {
		int tryCount = mLockControl.getTryCount();
		if (tryCount > 1) {
			mLockControl.saveTryCount(tryCount - 1);
			setHintColor(true);
			mHint.setText(getString(R.string.pwd_input_error, tryCount - 1));
		} else {
			againLogin();
		}
	}
}
