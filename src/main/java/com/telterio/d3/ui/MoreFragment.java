/*
 * Builds the options tab, with account name and avatar, entry rows, a bother-mode switch, logout
 * and a version check. Entry clicks open MoreActivity with a fragmentId extra, except purchase,
 * which opens a browser. The version check shows a progress dialog and starts CheckAppUpdate with
 * this fragment as callback. It also arms a 30-second timeout that onCancelForceFWUpdate removes.
 * Logout starts a server logout task, then clears local state and returns to login.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.SwitchSettingItem;
import com.telterio.d3.message.MessageService;
import com.telterio.d3.patternlock.PatternLockControl;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ImageDownloader;
import com.telterio.d3.utils.ImageUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.sso.AccountLogoutTask;
import com.telterio.sso.LoginRegActivity;
import com.telterio.updatev3.CheckAppUpdate;
import com.qihoo.jia.R;

import java.io.File;

public class MoreFragment extends Fragment implements View.OnClickListener,
		ForceFWUpdateCallBack {
	private View mAccountEntry;
	private View mAboutEntry;
	private View mFeedBackEntry;
	private View mPurchaseEntry;
	private View mHelpEntry;
	private View mShareEntry;
	private View mVersionEntry;
	private ImageView mAvator;
	private SwitchSettingItem mBotherModeSwitch;
	private ProgressDialog mProgressDialog;

	private CheckAppUpdate mCheckApp;

	/**
	 * Set in onAttach; used for the dialog, toasts and intents.
	 */
	private static Activity mActivity;
	private Handler mHandler = new Handler();

	private SharedPreferences mSp;
	/**
	 * Set once the update check calls back; onResume then removes the timeout again.
	 */
	private boolean isRemove = false;
	private AccUtil mAccUtil;
	private ImageDownloader mImageDownloader;

	/**
	 * Runs 30000 ms after the check starts unless removed first; closes the dialog and reports
	 * that the version could not be fetched.
	 */
	Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			mProgressDialog.cancel();
			Toast.makeText(mActivity,
					mActivity.getString(R.string.gain_version_fail),
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		mAccUtil = AccUtil.getInstance(activity);
		mImageDownloader = new ImageDownloader(true, getActivity());
		mSp = ((CamApplication) activity.getApplication()).getmPrefs();
		// Created here so it exists before any click can show it.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.waiting));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_more_options, null);
		this.initView(root);
		return root;
	}

	private void initView(View root) {

		mAvator = (ImageView) root.findViewById(R.id.avator);
		TextView tv_account_name = (TextView) root
				.findViewById(R.id.account_name);
		tv_account_name.setText(mAccUtil.getAccount());

		// init account enty
		mAccountEntry = root.findViewById(R.id.account_info);
		mAccountEntry.setOnClickListener(this);

		// init about entry
		mAboutEntry = root.findViewById(R.id.about);
		this.setupEntry(mAboutEntry, this.getString(R.string.about),
				R.drawable.more_listicon_about);
		mAboutEntry.setOnClickListener(this);

		// init purchase entry
		mPurchaseEntry = root.findViewById(R.id.purchase_web);
		this.setupEntry(mPurchaseEntry, this.getString(R.string.purchase),
				R.drawable.more_listicon_buy);
		mPurchaseEntry.setOnClickListener(this);

		// init feedback entry
		mFeedBackEntry = root.findViewById(R.id.feedback);
		this.setupEntry(mFeedBackEntry, this.getString(R.string.feedback),
				R.drawable.more_listicon_feedback);
		mFeedBackEntry.setOnClickListener(this);

		// init help entry
		mHelpEntry = root.findViewById(R.id.help);
		this.setupEntry(mHelpEntry, this.getString(R.string.help),
				R.drawable.more_listicon_help);
		mHelpEntry.setOnClickListener(this);

		// init share entry
		mShareEntry = root.findViewById(R.id.share);
		this.setupEntry(mShareEntry, this.getString(R.string.share_app),
				R.drawable.more_listicon_share);
		mShareEntry.setOnClickListener(this);

		// init version version_update entry
		mVersionEntry = root.findViewById(R.id.version_update);
		this.setupEntry(mVersionEntry,
				this.getString(R.string.kc_version_updating),
				R.drawable.more_listicon_version_update);
		TextView tv = (TextView) mVersionEntry.findViewById(R.id.more_desc);
		// Example: a versionName of 2.1 shows as "V2.1 Beta".
		tv.setText("V" + this.getVersionName() + " Beta");
		mVersionEntry.setOnClickListener(this);

		// init bother mode
		mBotherModeSwitch = new SwitchSettingItem(
				root.findViewById(R.id.bother_mode),
				getString(R.string.kc_bother_mode)) {

			// Saves the switch's current state under bother_mode_key; commit writes synchronously.
			@Override
			public void changeSetting() {
				mSp.edit()
						.putBoolean("bother_mode_key", mBotherModeSwitch.isChecked())
						.commit();
			}

		};
		// Off when the key has never been saved.
		mBotherModeSwitch.setChecked(mSp.getBoolean(
				"bother_mode_key", false));

		// init exit account button
		root.findViewById(R.id.btn_showDialog).setOnClickListener(
				MoreFragment.this);
	}

	/**
	 * Each entry layout holds a more_name text and a more_icon image that this fills in.
	 */
	private void setupEntry(View entryView, String name, int rid) {
		TextView tv = (TextView) entryView.findViewById(R.id.more_name);
		tv.setText(name);

		ImageView iv = (ImageView) entryView.findViewById(R.id.more_icon);
		iv.setImageResource(rid);
	}

	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getActivity().getPackageManager();
		// 按当前应用的包名获取包信息
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	/**
	 * With no avatar URL, or no usable cached file, the default round icon goes in as a
	 * placeholder and the downloader is asked for the URL. Otherwise the cached file is decoded
	 * and rounded.
	 */
	public void refresh() {
		// No avatar: the default icon.
		if (mAccUtil.getAvatorUrl() == null) {
			setAvatorImage();
			return;
		}
		String fileCachePath = Utils.getImageFileCachePathFromUrl(
				mAccUtil.getAvatorUrl(), getActivity());
		File avator = new File(fileCachePath);

		if (!avator.exists() || avator.length() == 0) {
			setAvatorImage();
		} else {

			// The tag marks the avatar as already set from cache, so later refresh calls skip
			// decoding the file again.
			if (mAvator.getTag() == null) {
				mAvator.setImageBitmap(ImageUtil.toRoundBitmap(BitmapFactory
						.decodeFile(fileCachePath)));
				mAvator.setTag(true);
			}

		}

	}

	private void setAvatorImage() {
		// Round default icon, used as the placeholder while the downloader fetches the avatar URL.
		Bitmap defaultBitmap = ImageUtil.toRoundBitmap(ImageUtil
				.drawableToBitmap(getResources().getDrawable(
						R.drawable.account_icon)));
		mImageDownloader
				.download(mAccUtil.getAvatorUrl(), mAvator, defaultBitmap);

	}

	// 弹出对话框，用户选择是否退出账号
	private void showAccountExitDialog() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(mActivity);
		builder.setIsError(true);
		builder.setTitle(R.string.kc_exit_login);
		builder.setMessage(R.string.kc_exit_hint);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The server logout task is started and the local exit runs at once without
				// waiting for it.
				new AccountLogoutTask(MoreFragment.this.getActivity(), mAccUtil.getQ(), 
						mAccUtil.getT(), mAccUtil.getQID(), mAccUtil.getSessionId()).execute();
				accountExit();				
			}
		});
		builder.setNegativeButton(this.getString(R.string.login_dialog_cancel),null);
		builder.show();
	}

	// 退出账号
	private void accountExit() {
		// Clears the token and resets the pattern-lock time to 0. Then it stops MessageService,
		// brings the login screen forward and finishes the host activity.
		mAccUtil.removeUserToken();
		PatternLockControl.getInstance(mActivity).saveLastTime(0L);
		mActivity.stopService(new Intent(mActivity, MessageService.class));
		Intent jump = new Intent(mActivity, LoginRegActivity.class);
		jump.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.startActivity(jump);
		mActivity.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showDialog:
			showAccountExitDialog();
			break;
		case R.id.version_update:
			// The dialog shows first, the check starts on a later pass of the main loop, and the
			// timeout is armed only after Start(1) returns.
			mProgressDialog.show();
			mCheckApp = CheckAppUpdate.getInstance(mActivity,this);
		    new Handler().post(new Runnable() {
				@Override
				public void run() {
					mCheckApp.Start(1);
					mHandler.postDelayed(mTimeOut, 30000);
				}
			});
			break;

		default:
			// All other clicks are entry rows handled by skipPage.
			this.skipPage(v.getId());
			break;
		}
	}

	/**
	 * Purchase opens the browser and returns without starting MoreActivity. Any other id, matched
	 * or not, starts MoreActivity, and an unmatched id sends no fragmentId extra.
	 */
	private void skipPage(int id) {
		Intent intent = new Intent(mActivity, MoreActivity.class);
		switch (id) {
		case R.id.purchase_web:
			String url = "http://bbs.camvendor.example/forum-2145-1.html";
			Utils.startBrowser(mActivity, url);
			return;
		case R.id.help:
			intent.putExtra("fragmentId", MoreActivity.HELP_FRAGMENT);
			break;
		case R.id.feedback:
			intent.putExtra("fragmentId", MoreActivity.FEEDBACK_FRAGMENT);
			break;
		case R.id.share:
			intent.putExtra("fragmentId", MoreActivity.SHARE_APP_FARGMENT);
			break;
		case R.id.about:
			intent.putExtra("fragmentId", MoreActivity.ABOUT_FARGMENT);
			break;
		case R.id.account_info:
			intent.putExtra("fragmentId", MoreActivity.ACCOUNT_MANAGER);			
			break;
		default:
			break;
		}
		mActivity.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removes the timeout again once the update check has called back.
		if (isRemove) {
			mHandler.removeCallbacks(mTimeOut);
		}
	}

	@Override
	public void onCancelForceFWUpdate() {
		isRemove = true;
		mHandler.removeCallbacks(mTimeOut);
		if (mActivity != null && this.isVisible()) {
			mProgressDialog.cancel();
			if (!Utils.appPageIsExist(getActivity())) {
				if (mCheckApp.checkAppUpgrade()) {
					mCheckApp.showAppUpgradeDialog();
					return;
				} else {
					Toast.makeText(mActivity,
							getString(R.string.kc_latest_version),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
