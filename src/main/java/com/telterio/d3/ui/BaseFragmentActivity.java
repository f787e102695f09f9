/*
 * Hosts one fragment inside a common layout with a title bar. It reads a "fragmentId" extra into
 * status. Subclasses then supply the fragment through setReplaceFragment, usually by choosing on
 * getStatus and calling replaseFragment.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.jia.R;

public abstract class BaseFragmentActivity extends AppBaseActivity {
	private int status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before setReplaceFragment so the fragment container and title
		// views exist. The extra is read first so subclasses can use getStatus; it defaults to 0
		// when absent.
		setContentView(R.layout.activity_common_fragment);
		status = getIntent().getIntExtra("fragmentId", 0);
		
		setReplaceFragment();
	}
	
	protected void setTitleText(int tid) {
		View v = findViewById(R.id.common_fragment_title);
		TextView tvTitle = (TextView) v.findViewById(R.id.common_title_text);
		tvTitle.setText(tid);
	}
	
	protected void setRightBtnText(int rid) {
		View v = findViewById(R.id.common_fragment_title);
		Button btnRight = (Button) v.findViewById(R.id.btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(rid);
	}
	
	public int getStatus() {
		return status;
	}
	
	protected void replaseFragment(Fragment fragment) {
		// Replacing, rather than adding, keeps at most one fragment in the container.
		// commitAllowingStateLoss lets the swap happen even after state is saved, at the risk of
		// losing it on restore.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.common_fragment, fragment)
			.commitAllowingStateLoss();
	}

	/**
	 * Finishes directly instead of going through onBackPressed.
	 */
	@Override
	public void onBack(View v) {
		finish();
	}

	protected abstract void setReplaceFragment();
}
