/*
 * Keeps pattern-lock state in the "PATTERN_LOCK_INFO" SharedPreferences through one shared
 * instance. That state is the AES-encrypted pattern, an enabled flag, the remaining tries, and a
 * last-time marker. Key names are prefixed with the current account's QID and rebuilt by init on
 * most getInstance calls, so each account keeps separate state. isTimeOut and
 * isShowSettingPatternLock start PatternLockActivity through the stored context, which only the
 * Activity overload of getInstance sets.
 */
package com.telterio.d3.patternlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.ui.AppBaseActivity;
import com.telterio.d3.utils.AESUtil;
import com.telterio.d3.utils.AccUtil;

/**  
 * 类名称：PatternLockControl  
 * 类描述：PatternLock逻辑
 */
@SuppressLint("CommitPrefEdits")
public class PatternLockControl {
	/**
	 * Single instance shared by every caller. It keeps the SharedPreferences of whichever context
	 * created it.
	 */
	private static PatternLockControl lockUtil;
	/** SharedPreferences中的key值 */
	private static String LOCKS; // 解锁图形的key值
	private static String TRY_COUNT; // 剩余输入次数key值
	private static String LAST_TIME; // 进入app的上次时间key值
	private static String IS_OPEN_LOCK; // 是否开启解锁key值

	/**
	 * The activity last passed to getInstance(Activity) other than PatternLockActivity. It
	 * launches the lock screen and is checked by activityIsBase.
	 */
	private Activity context;
	private SharedPreferences sp;

	/** 本机解锁模式 */
	public static final int CLOSE_PATTERN_LOCK_SIGN = 0;
	public static final int OPEN_PATTERN_LOCK_SIGN = 1;

	/** 五次输入错误后重新登录 */
	private static final int PATTERN_LOCK_TRY_COUNT = 5;
	/** 指定时间内本机解锁 */
	private static final long PATTERN_LOCK_TIME_OUT = 1000 * 10; // 超过10秒需要重新解锁

	private PatternLockControl(Context context) {
		this.sp = context.getSharedPreferences("PATTERN_LOCK_INFO", Context.MODE_PRIVATE);
	}

	/**
	 * The overload is chosen by the argument's static type. This one never sets context, but it
	 * still re-derives the keys for non-lock callers.
	 */
	public static PatternLockControl getInstance(Context context) {
		if (PatternLockControl.lockUtil != null) {
			if (context instanceof PatternLockActivity) {
				return PatternLockControl.lockUtil;
			} else {
				init();
				return PatternLockControl.lockUtil;
			}
		} else {
			PatternLockControl.lockUtil = new PatternLockControl(context);
			init();
			return PatternLockControl.lockUtil;
		}
	}

	/**
	 * Calls from PatternLockActivity leave context and keys unchanged. The launching activity
	 * therefore stays recorded while the lock screen runs.
	 */
	public static PatternLockControl getInstance(Activity context) {
		if (PatternLockControl.lockUtil != null) {
			if (context instanceof PatternLockActivity) {
				return PatternLockControl.lockUtil;
			} else {
				lockUtil.context = context;
				init();
				return PatternLockControl.lockUtil;
			}
		} else {
			PatternLockControl.lockUtil = new PatternLockControl(context);
			lockUtil.context = context;
			init();
			return PatternLockControl.lockUtil;
		}
	}

	private static void init() {
		String qid = "";
		if (lockUtil.context != null) {
			qid = AccUtil.getInstance(lockUtil.context).getQID();
		}
		LOCKS = qid + "_locks";
		TRY_COUNT = qid + "_try_count";
		LAST_TIME = qid + "_last_time";
		IS_OPEN_LOCK = qid + "_is_open_lock";
	}
	
	/**获取是否打开手势解锁密码*/
	public boolean getOpenPatternLock(){
		// Enabled only when the flag is set, a user token exists, and the verify flag is false.
		boolean isOpenPatternLock = sp.getBoolean(IS_OPEN_LOCK, false); 
		isOpenPatternLock = isOpenPatternLock && AccUtil.getInstance(context).getUserToken() != null  && !AccUtil.getInstance(context).getVerify();
		return isOpenPatternLock;
	}
	
	/**保存是否打开手势解锁密码*/
	public void saveOpenPatternLock(boolean open) {
		Editor edit = sp.edit();
		edit.putBoolean(IS_OPEN_LOCK, open).commit();
	}

	/**
	 * Returns false when nothing is stored, since getLocks then yields null.
	 */
	public boolean isPwdCorrect(String patternLockLocks) {
		String pwd = getLocks();
		if (pwd != null && patternLockLocks != null) {
			return pwd.equals(patternLockLocks);
		}
		return false;
	}
	
	/**判断是否显示图形密码设置交互隐藏*/
	public boolean isShowSettingPatternLock(){
		// When the lock is off, this opens set-up in login mode and returns true.
		if (!getOpenPatternLock()) {
			startActivity(PatternLockActivity.LOGIN_SETTING_PATTERN_LOCK_MODE);
			return true;
		}
		return false;
	}

	/**保存手势解锁密码输入剩余次数*/
	public void saveTryCount(int tryCount) {
		Editor edit = sp.edit();
		edit.putInt(TRY_COUNT, tryCount).commit();
	}
	
	/**获取手势解锁密码输入剩余次数*/
	public int getTryCount() {
		return sp.getInt(TRY_COUNT, 0);
	}

	/**保存手势解锁密码*/
	public void saveLocks(String locks) {
		// If encryption throws, the exception is printed and locks keeps the value passed in,
		// which is what gets written.
		try {
			locks = AESUtil.encryptBase64("PLACEHOLDER_KEY_", locks);
		} catch (telterioAesException e) {
			e.printStackTrace();
		}
		// One commit stores the pattern, enables the lock, resets tries to 5, and stores 0 as the
		// last time, meaning no unlock is needed.
		Editor edit = sp.edit();
		edit.putString(LOCKS, locks);
		edit.putBoolean(IS_OPEN_LOCK, true);
		edit.putInt(TRY_COUNT, PATTERN_LOCK_TRY_COUNT);
		edit.putLong(LAST_TIME, 0l);
		edit.commit();
	}

	/**获取手势解锁密码*/
	private String getLocks() {
		// An empty stored value means no pattern and returns null. If decryption throws, the
		// stored string is returned as read.
		String patternLock = sp.getString(LOCKS, "");
		if (!"".equals(patternLock)) {
			try {
				patternLock = AESUtil.decryptBase64("PLACEHOLDER_KEY_", patternLock);
			} catch (telterioAesException e) {
				e.printStackTrace();
			}
		} else {
			patternLock = null;
		}
		return patternLock;
	}

	/**手势密码模式判断逻辑
	 * lastTime == 0代表无需解锁
	 * lastTime == 1代表需要立即解锁
	 * 其他值为上次的时间点，超时后需要解锁
	 * */
	public boolean isTimeOut() {
		// An unset value reads as 1, so the lock is demanded immediately. Example: lastTime =
		// 1,000,000 and now = 1,012,000 give a gap of 12,000 ms, more than 10,000, so the lock
		// screen opens. Within 10 s, or when the lock is off, 0 is saved and false is returned.
		long lastTime = sp.getLong(LAST_TIME, 1);
		if (getOpenPatternLock() && lastTime != 0) {
			if (lastTime == 1 || System.currentTimeMillis() - lastTime > PATTERN_LOCK_TIME_OUT) {
				startActivity(PatternLockActivity.NORMAL_UNLOCK_MODE);
				return true;
			}
		}
		saveLastTime(0);
		return false;
	}

	/**保存时间点(用于判断手势解锁模式)*/
	public void saveLastTime(long lastTime) {
		// Writes only while getOpenPatternLock() is true.
		if (getOpenPatternLock()) {
			sp.edit().putLong(LAST_TIME, lastTime).commit();
		}
	}

	/**开启解锁模式 */
	private void startActivity(int mode) {
		// Requires context to have been set through getInstance(Activity).
		Intent intent = new Intent(context, PatternLockActivity.class);
		intent.putExtra("mode", mode);
		context.startActivity(intent);
	}

	public boolean activityIsBase() {
		return context instanceof AppBaseActivity;
	}
}
