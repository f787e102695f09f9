/*
 * Base activity that serves as BaseTask's AuthHandler. On a rejected token it returns the user to
 * the login screen, stops the message service and closes itself. Clicks that submit a request go
 * through OnCommit into Commit, which subclasses override.
 */
package com.telterio.d3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telterio.d3.message.MessageService;
import com.telterio.d3.utils.AccUtil;
import com.telterio.sso.LoginRegActivity;

public class BaseActivity extends FragmentActivity implements BaseTask.AuthHandler{

	public AccUtil mAccUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAccUtil = AccUtil.getInstance(this);
	}

	@Override
	public void onAuthFailed() {
		Intent intent = new Intent(BaseActivity.this, LoginRegActivity.class);
		// REORDER_TO_FRONT brings an existing login activity forward instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		stopService(new Intent(BaseActivity.this, MessageService.class));
		
		finish();
	}

	@Override
	public String getErrString(int resid) {
		// Lets tasks resolve string resources without holding their own Context.
		return getString(resid);
	}

	public void onBack(View v) {
		onBackPressed();
	}
	
	/**
	 * 所有需要提交请求的事件统一调用这个逻辑
	 */
	public void OnCommit(View v) {
		Commit(v);
	}

	/**
	 * 需要提交请求的事件统一在这里面实现
	 */
	protected void Commit(View v) {
	};

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
