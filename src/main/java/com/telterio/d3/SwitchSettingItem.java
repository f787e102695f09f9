/*
 * Binds a named switch to a setting and calls changeSetting only for toggles the user makes. A
 * touch flag tells these apart from setChecked calls made in code.
 */
package com.telterio.d3;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.qihoo.jia.R;

public abstract class SwitchSettingItem extends SettingItem {
	/**
	 * Set true by any touch and cleared by setChecked and restore; after a touch it stays true
	 * until one of those runs, so later toggles count as the user's.
	 */
	boolean mFromUser = false;
	private TextView mNameView;
	private CompoundButton mSwitchView;
	
	public SwitchSettingItem(View parentView, String name) {
		mNameView = (TextView)parentView.findViewById(R.id.setting_name);
		mNameView.setText(name);
		mSwitchView= (CompoundButton)parentView.findViewById(R.id.setting_switch);
		mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mFromUser) {
					SwitchSettingItem.this.changeSetting();
				}
			}
		});
		mSwitchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFromUser = true; //设置这个flag是为了区分是代码设置还是手动设置
				// Returning false leaves the touch to the switch, so it still toggles.
				return false;
			}
		});
	}
	
	public void setName(String name) {
		mNameView.setText(name);
	}
	
	public boolean isChecked() {
		return mSwitchView.isChecked();
	}
	
	public void setChecked(boolean isChecked) {
		mFromUser = false;
		mSwitchView.setChecked(isChecked);
	}
	
	public void restore() {
		mFromUser = false;
		// Flips the current state instead of reading a stored value, which undoes exactly one
		// toggle; the flag is cleared first so the flip does not call changeSetting again.
		mSwitchView.setChecked(!mSwitchView.isChecked());
	}
}
