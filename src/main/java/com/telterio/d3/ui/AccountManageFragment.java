/*
 * Account settings screen: shows the nickname, links to password and nickname editing, and has a
 * switch that turns a pattern lock on or off. On creation it asks the account service to refresh
 * the user's token info, and a successful refresh updates the stored nickname and avatar URL.
 * Toggling the lock or changing its pattern first requires re-entering the account password in a
 * dialog. VerifyAccount checks the password digest, and its callback onResult then applies the
 * action recorded earlier in purpose. After each of these steps the switch is reset from
 * PatternLockControl, so the stored setting, not the user's tap, decides what is shown.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.CamApplication;
import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.message.MessageService;
import com.telterio.d3.patternlock.PatternLockActivity;
import com.telterio.d3.patternlock.PatternLockControl;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.sso.LoginRegActivity;
import com.telterio.sso.VerifyAccount;
import com.qihoo.jia.R;
import com.qihoo360.accounts.utils.MD5Util;
import com.qihoo360.accounts.core.auth.RefreshUser;
import com.qihoo360.accounts.core.auth.i.IRefreshListener;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.Const;
import com.qihoo360.accounts.core.auth.p.model.GeneralInfo;

public class AccountManageFragment extends Fragment implements View.OnClickListener, VerifyAccount.VerifyAccountListen {
	private View mChangePwdEntry;
	private View mAccountNickNameEntry;
	private Activity mActivity;
	private CamAlertDialog mAuthenDialog;
	private TextView hint;
	private VerifyAccount mVerifyAccount;
	private EditText mUserPwdET;
	private ImageView mShowPwdIMG;
	private SwitchSettingItem mPatternLockSwitch;
	private PatternLockControl mLockControl;
	private View mChangePatternEntry;
	private AccUtil mAccUtil;
	private ProgressDialog mWaitDialog;
	/**
	 * Values for purpose, which records what a successful password check in onResult should do.
	 */
	private final int CLOSE_PATTERN_LOCK = 1;
	private final int OPEN_OR_CHANGE_PATTERN_LOCK = 2;
	private int purpose;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mLockControl = PatternLockControl.getInstance(mActivity);
		mAccUtil = AccUtil.getInstance(activity);
		// The wait dialog cannot be dismissed by the user; only onResult closes it.
		mWaitDialog = new ProgressDialog(getActivity());
		mWaitDialog.setCancelable(false);
		mWaitDialog.setMessage(getString(R.string.waiting));
		mRefreshUser = new RefreshUser(activity, Const.PASSPORT_KEY, activity.getMainLooper(),
				mRefreshListener);
	}
	private RefreshUser mRefreshUser;
	private CamApplication mCamApplication;

	private IRefreshListener mRefreshListener = new IRefreshListener() {
		public void onInvalidQT(String msg) {
		}

		@Override
		public void onRefreshSuccess(UserTokenInfo userTokenInfo) {
			// A refresh may complete after the fragment has left the screen; in that case nothing
			// is stored or redrawn.
			if (!AccountManageFragment.this.isVisible()) {
				return;
			}
			// Only a non-null nickname that differs from the stored one is saved and redrawn; a
			// null nickname from the server leaves the old one in place.
			if(userTokenInfo.mNickname != null && !userTokenInfo.mNickname.equals(mAccUtil.getNickName())){
				mAccUtil.setNickName(userTokenInfo.mNickname);
				setNickName();
			}
			// The avatar URL is stored but not displayed on this screen.
			if(userTokenInfo.mAvatorUrl != null && !userTokenInfo.mAvatorUrl.equals(mAccUtil.getAvatorUrl())){
				mAccUtil.setAvatorUrl(userTokenInfo.mAvatorUrl);
			}
		}

		@Override
		public void onRefreshError(int errType, int errCode, String msg) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Starts the token refresh with the stored account, Q and T values before the views exist;
		// its outcome is reported to mRefreshListener.
		mRefreshUser.refresh(mAccUtil.getAccount(), mAccUtil.getQ(), mAccUtil.getT(), null, "q");
		View view = inflater.inflate(R.layout.fragment_account_manage, null);
		init(view);
		return view;
	}

	private void init(View view) {
		// 修改密码
		mChangePwdEntry = view.findViewById(R.id.account_change_pwd);
		TextView nameTv = (TextView) mChangePwdEntry.findViewById(R.id.account_setting_name);
		nameTv.setText(R.string.change_pwd);
		mChangePwdEntry.setOnClickListener(this);
		// 昵称
		mAccountNickNameEntry = view.findViewById(R.id.account_nick_name);
		setNickName();
		mAccountNickNameEntry.setOnClickListener(this);

		mChangePatternEntry = view.findViewById(R.id.change_pattern_pwd);
		TextView nameTv2 = (TextView) mChangePatternEntry.findViewById(R.id.account_setting_name);
		nameTv2.setText(R.string.change_pattern_pwd);
		mChangePatternEntry.setOnClickListener(this);
		mPatternLockSwitch = new SwitchSettingItem(view.findViewById(R.id.open_close_pattern_pwd),
				getString(R.string.change_pattern_switch)) {
			@Override
			public void changeSetting() {
				// The switch's current checked state picks the purpose: checked means open (or
				// change), unchecked means close.
				if (mPatternLockSwitch.isChecked()) {
					purpose = OPEN_OR_CHANGE_PATTERN_LOCK;
				} else {
					purpose = CLOSE_PATTERN_LOCK;
				}
				// The switch goes back to the stored setting right away; it only changes once the
				// password check succeeds and onResult re-reads PatternLockControl.
				mPatternLockSwitch.setChecked(mLockControl.getOpenPatternLock());
				showAttestationAccountDialog();
			}
		};
		initPatternLockView(view);
	}

	private void initPatternLockView(View view) {
		view.findViewById(R.id.open_close_pattern_pwd).setVisibility(View.VISIBLE);
		// When the lock is on, the change-pattern entry and divider show and the hint hides; when
		// it is off, the reverse.
		if (mLockControl.getOpenPatternLock()) {
			mChangePatternEntry.setVisibility(View.VISIBLE);
			view.findViewById(R.id.pattern_lock_hint).setVisibility(View.GONE);
			view.findViewById(R.id.line).setVisibility(View.VISIBLE);
		} else {
			mChangePatternEntry.setVisibility(View.GONE);
			view.findViewById(R.id.pattern_lock_hint).setVisibility(View.VISIBLE);
			view.findViewById(R.id.line).setVisibility(View.GONE);
		}
	}

	private void setNickName() {
		String nickName = mAccUtil.getNickName();
		// A null nickname is shown as an empty string.
		setEntry(mAccountNickNameEntry, getString(R.string.kc_nick_name), nickName == null ? getString(R.string.kc_bound_nick_name)
				: getString(R.string.kc_alter_nick_name), nickName == null ? "" : nickName);
	}

	// 设置设置项的内容（绑定的数据或者昵称等）
	private void setEntry(View entry, String entryName, String entryAlterTip, String boundData) {
		TextView nameTv = (TextView) entry.findViewById(R.id.account_setting_name);
		nameTv.setText(entryName);
		TextView boundDataTv = (TextView) entry.findViewById(R.id.account_setting_bound_data);
		boundDataTv.setText(boundData);
		boundDataTv.setTextColor(getResources().getColor(R.color.text_green));
	}

	@Override
	public void onResume() {
		super.onResume();
		setNickName();
		// On returning from the pattern lock or nickname screens, the switch and entries are
		// redrawn from the stored values.
		mPatternLockSwitch.setChecked(mLockControl.getOpenPatternLock());
		initPatternLockView(getView());
	}

	/**
	 * Clears the stored token, resets the lock's last-time record to zero and stops the message
	 * service before bringing the login screen forward and finishing the host activity.
	 */
	public void accountExit() {
		mAccUtil.removeUserToken();
		PatternLockControl.getInstance(mActivity).saveLastTime(0L);
		mActivity.stopService(new Intent(mActivity, MessageService.class));
		Intent intent = new Intent(mActivity, LoginRegActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		mActivity.finish();
	}

	private void showAttestationAccountDialog() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.fragment_twice_verify, null);
		builder.setView(view);

		TextView tv = (TextView) view.findViewById(R.id.user_name);
		tv.setText(mAccUtil.getAccount());
		mUserPwdET = (EditText) view.findViewById(R.id.pwd_edittext);
		mShowPwdIMG = (ImageView) view.findViewById(R.id.img_password);
		hint = (TextView) view.findViewById(R.id.hint);
		mShowPwdIMG.setOnClickListener(mOnCListener);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Passwords shorter than six characters are rejected locally without contacting
				// the server, and the switch is reset to the stored setting.
				if (mUserPwdET.getText().toString().length() < 6) {
					hint.setVisibility(View.VISIBLE);
					hint.setText(R.string.account_pwd_input_error);
					mPatternLockSwitch.setChecked(mLockControl.getOpenPatternLock());
				} else {
					// Only the MD5 digest of the typed password is sent for verification, along
					// with the stored Q and T values; the result arrives in onResult.
					String ecodePwd = MD5Util.getMD5code(mUserPwdET.getText().toString());
					mVerifyAccount = new VerifyAccount(mActivity, Const.PASSPORT_KEY,
							ecodePwd, mAccUtil.getQ(), mAccUtil.getT(), AccountManageFragment.this);
					mVerifyAccount.verifyAccount();
					mWaitDialog.show();
				}
			}
		});
		// Keeps the dialog open after OK, so a short or wrong password can be reported in hint and
		// retried; onResult dismisses it on success or on code 234.
		builder.setPositiveIsDismiss(false);
		builder.setNegativeButton(getString(R.string.login_dialog_cancel), null);
		mAuthenDialog = builder.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_change_pwd) {
			Intent intent = new Intent(mActivity, ThreeLevelActivity.class);
			intent.putExtra("fragmentId", ThreeLevelActivity.CHANGE_PWD_FRAGMENT);
			startActivity(intent);
		} else if (v.getId() == R.id.account_nick_name) {
			Intent intent = new Intent(mActivity, ThreeLevelActivity.class);
			intent.putExtra("fragmentId", ThreeLevelActivity.SETTING_NICKNAME_FRAGMENT);
			startActivity(intent);
		} else if (v.getId() == R.id.change_pattern_pwd) {
			// Changing the pattern is only offered when the lock is already on; otherwise the
			// click does nothing.
			if (mLockControl.getOpenPatternLock()) {
				purpose = OPEN_OR_CHANGE_PATTERN_LOCK;
				showAttestationAccountDialog();
			}
		}
	}
	
	View.OnClickListener mOnCListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// A null transformation means the password is currently visible, so a click masks it;
			// otherwise the click unmasks it. In both cases the cursor is put back at the end of
			// the text.
			if (mUserPwdET.getTransformationMethod() == null) {
				mShowPwdIMG.setSelected(false);
				mUserPwdET.setTransformationMethod(new PasswordTransformationMethod());
				mUserPwdET.setSelection(mUserPwdET.getText().toString().length());
			} else {
				mShowPwdIMG.setSelected(true);
				mUserPwdET.setTransformationMethod(null);
				mUserPwdET.setSelection(mUserPwdET.getText().toString().length());
			}
		}
	};

	@Override
	public void onResult(GeneralInfo info) {
		mWaitDialog.dismiss();
		// A null result is treated as a connection failure, and the hint shows the fixed code pair
		// (-1,-4) in front of the message.
		if (info == null) {
			hint.setVisibility(View.VISIBLE);
			hint.setText("(-1,-4)" + getString(R.string.error_connect_to_server));
		} else if (info.errno == 0) {
			mAuthenDialog.dismiss();
			// A close request saves the lock as off directly; an open or change request hands over
			// to PatternLockActivity, which sets the new pattern.
			if (purpose == CLOSE_PATTERN_LOCK) {
				mLockControl.saveOpenPatternLock(false);
			} else if (purpose == OPEN_OR_CHANGE_PATTERN_LOCK) {
				Intent intent = new Intent(getActivity(), PatternLockActivity.class);
				intent.putExtra("mode", PatternLockActivity.OPEN_MODIFY_SETTING_PATTERN_LOCK_MODE);
				getActivity().startActivity(intent);
			}
		} else if(info.errno == 234){
			mAuthenDialog.dismiss();
			String errorMsg = mVerifyAccount.getErrorMsg(info.errno);
			showVerifyOverrun(errorMsg);
		}else {
			hint.setVisibility(View.VISIBLE);
			hint.setText(mVerifyAccount.getErrorMsg(info.errno));
		}
		// Runs on every result, so the switch and entries show whatever the stored lock setting is
		// now.
		mPatternLockSwitch.setChecked(mLockControl.getOpenPatternLock());
		initPatternLockView(getView());
	}
	private void showVerifyOverrun(String msg) {
		CamAlertDialog.Builder verifyDialog = new CamAlertDialog.Builder(mActivity);
		verifyDialog.setIsError(true);
		verifyDialog.setCancelable(false);
		verifyDialog.setTitle(R.string.now_day_login_limit);
		verifyDialog.setMessage(msg);
		verifyDialog.setPositiveButton(R.string.use_other_account_login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(mActivity, LoginRegActivity.class);
				mActivity.startActivity(intent);
				mAccUtil.removeUserToken();
				mCamApplication = (CamApplication) mActivity.getApplication();
				mCamApplication.setCamApplicationExit(true);
			}
		});
		verifyDialog.show();
	}
}
