/*
 * Hosts one options screen picked by getStatus(), matched against the ids MoreFragment sends as
 * the fragmentId extra. setReplaceFragment sets the title, creates the fragment and swaps it in.
 * Back and commit buttons are forwarded to that fragment.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.qihoo.jia.R;

//选项Activity
public class MoreActivity extends BaseFragmentActivity {

	private final String TAG = MoreActivity.class.getSimpleName();

	public static final int ABOUT_FARGMENT = 1;
	public static final int SHARE_APP_FARGMENT = 2;
	public static final int HELP_FRAGMENT = 3;
	public static final int FEEDBACK_FRAGMENT = 4;
	public static final int PURCHASE_FRAGMENT = 5;
	public static final int ACCOUNT_MANAGER = 6;
	
	/**
	 * Fragment created in setReplaceFragment; the casts in onBack and OnCommit rely on it matching
	 * getStatus().
	 */
	private Fragment fragment =null;
	
	@Override
	public void onBack(View v) {
		// On the purchase screen, WebViewFragment.onBack() returning true consumes the back press;
		// otherwise the base class handles it.
		if(getStatus() ==PURCHASE_FRAGMENT){
		if(!((WebViewFragment)fragment).onBack())
		super.onBack(v);
		}else
			super.onBack(v);
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the same path as the title bar back button.
		onBack(null);
	}

	@Override
	public void OnCommit(View v) {

		switch (getStatus()) {
		// Only the feedback screen sets right-button text, so commit is forwarded only there.
		case FEEDBACK_FRAGMENT:
			((FeedBackFragment)fragment).onFeedBack();
			break;
		default:
			break;
		}

	}

	@Override
	protected void setReplaceFragment() {

		switch (getStatus()) {
		case ABOUT_FARGMENT:
			setTitleText(R.string.about);
			fragment = new AboutFragment();
			break;

		case SHARE_APP_FARGMENT:
			setTitleText(R.string.share_app);
			fragment = new ShareAppFragment();
			break;

		case HELP_FRAGMENT:
			setTitleText(R.string.help);
			fragment = new HelpFragment();
			break;

		case FEEDBACK_FRAGMENT:
			setTitleText(R.string.feedback);
			setRightBtnText(R.string.fb_commit);
			fragment = new FeedBackFragment();
			break;

		case PURCHASE_FRAGMENT:
			setTitleText(R.string.purchase);
			Bundle b = new Bundle();
			b.putString("url", "http://bbs.camvendor.example/forum-2145-1.html");
			fragment = new WebViewFragment();
			fragment.setArguments(b);
			break;

		case ACCOUNT_MANAGER:
			setTitleText(R.string.account_manage);
			fragment = new AccountManageFragment();
			break;

		// An unknown id logs an error and finishes without adding a fragment.
		default:
			Log.e(TAG, "fragmentId  传入有误");
			finish();
			return;
		}
        replaseFragment(fragment);
	}

}
