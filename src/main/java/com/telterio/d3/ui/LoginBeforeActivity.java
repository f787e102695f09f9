/*
 * Hosts a single web page fragment for pages that can be opened before login; only password
 * recovery is handled.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.qihoo.jia.R;

/**
 * 登录前就能打开的页面(如找回密码), 所以不继承 AppBaseActivity 的登录校验
 */
public class LoginBeforeActivity extends FragmentActivity {

	/**
	 * 找回密码
	 */
	public static final int FIND_PWD_FRAGMENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing fragmentId reads as 0, so any intent without id 1 closes the activity before a
		// layout is set.
		if (getIntent().getIntExtra("fragmentId", 0) != FIND_PWD_FRAGMENT) {
			finish();
			return;
		}
		setContentView(R.layout.activity_common_fragment);
		((TextView) findViewById(R.id.common_fragment_title).findViewById(R.id.common_title_text))
				.setText(R.string.find_password);
		Bundle args = new Bundle();
		args.putString("url", "http://i.360.cn/findpwdwap");
		// The page address reaches the fragment through its arguments under the key "url".
		Fragment fragment = new WebViewFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.common_fragment, fragment)
				.commitAllowingStateLoss();
	}

	public void onBack(View v) {
		finish();
	}
}
