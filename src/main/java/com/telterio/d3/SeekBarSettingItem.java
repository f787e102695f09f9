/*
 * Binds a named seek bar from a parent layout to a setting. The subclass's changeSetting runs only
 * when the user releases the bar, and restore moves the bar back to the last value given to
 * setProgress.
 */
package com.telterio.d3;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.jia.R;

public abstract class SeekBarSettingItem extends SettingItem {
	private TextView mNameView;
	private SeekBar mSeekBarView;
	/**
	 * Changes only through setProgress, so user drags leave it at the last confirmed value for
	 * restore to return to.
	 */
	private int mOldProgress = 0;
	
	public SeekBarSettingItem(View parentView, String name) {
		mNameView = (TextView)parentView.findViewById(R.id.setting_name);
		mNameView.setText(name);
		mSeekBarView = (SeekBar)parentView.findViewById(R.id.setting_seekbar);
		mSeekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Runs once per drag, on release, not on every intermediate progress step.
				SeekBarSettingItem.this.changeSetting();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {}
		});
	}
	
	public void setMax(int maxValue) {
		mSeekBarView.setMax(maxValue);
	}
	
	public int getProgress() {
		return mSeekBarView.getProgress();
	}
	
	public void setProgress(int progress) {
		mSeekBarView.setProgress(progress);
		mOldProgress = progress;
	}
	
	public int getOldProgress() {
		return mOldProgress;
	}
	
	public void restore() {
		mSeekBarView.setProgress(mOldProgress);
	}
}
