/*
 * Hosts one of several settings screens as a single fragment, chosen by the status code from
 * getStatus. setReplaceFragment builds the fragment and sets the title and right button. OnCommit
 * and onBack cast the held fragment to the class matching the same status, so the three switches
 * must stay in step. An unknown status logs an error and finishes the activity.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.qihoo.jia.R;

public class ThreeLevelActivity extends BaseFragmentActivity
{
	private final String TAG = ThreeLevelActivity.class.getSimpleName();

	/**
	 * 更改昵称Fragment
	 */
	public static final int SETTING_NICKNAME_FRAGMENT = 1;

	/**
	 * 使用协议Fragment
	 */
	public static final int AGREEMENT_FRAGMENT = 2;

	/**
	 * 修改密码
	 */
	public static final int CHANGE_PWD_FRAGMENT = 4;

	/**
	 * 意见论坛
	 */
	public static final int FORUM_FRAGMENT = 6;

	/**
	 * Set by setReplaceFragment; OnCommit and onBack depend on it having the class that matches
	 * getStatus.
	 */
	private Fragment fragment = null;

	@Override
	public void OnCommit(View v)
	{
		// 根据当前的状态判断应该提交什么内容
		switch (getStatus())
		{
		case SETTING_NICKNAME_FRAGMENT:
			((SetttingNickNameFragment) fragment).modifyNickName();
			break;
		
		case CHANGE_PWD_FRAGMENT:
			((ChangePwdFragment) fragment).changePwd();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBack(View v)
	{
		// The forum page gets the first chance to handle back. Because WebViewFragment.onBack
		// returns false, the base class behaviour always follows.
		if (getStatus() == FORUM_FRAGMENT)
		{
			if(((WebViewFragment) fragment).onBack())
				return;
			
		}
		super.onBack(v);
	}

	@Override
	public void onBackPressed()
	{
		// The hardware back key takes the same path as the title bar button.
		onBack(null);
	}

	@Override
	protected void setReplaceFragment()
	{
		switch (getStatus())
		{
		case SETTING_NICKNAME_FRAGMENT:
			setTitleText(R.string.kc_set_nick_name);
			setRightBtnText(R.string.prompt_sys_save);
			fragment = new SetttingNickNameFragment();
			break;

		case AGREEMENT_FRAGMENT:
			setTitleText(R.string.user_agreement);
			Bundle agreement = new Bundle();
			// Passes on the caller's "Agreement" extra, or 0 if it is absent.
			agreement.putInt("Agreement", getIntent().getIntExtra(
					"Agreement", 0));
			fragment = new AgreementFragment();
			fragment.setArguments(agreement);
			break;

		case CHANGE_PWD_FRAGMENT:
			setTitleText(R.string.change_pwd);
			setRightBtnText(R.string.prompt_sys_save);
			fragment = new ChangePwdFragment();
			break;
		
		case FORUM_FRAGMENT:
			setTitleText(R.string.fb_forum_text);
			fragment = new WebViewFragment();
			String url = "http://bbs.360safe.com/forum-2145-1.html";
			Bundle forum = new Bundle();
			forum.putString("url", url);
			fragment.setArguments(forum);
			break;

		default:
			// Unknown ids end the activity and return before replaseFragment, so no fragment is
			// added.
			Log.e(TAG, "fragmentId  传入有误");
			finish();
			return;
		}

		replaseFragment(fragment);
	}

}
