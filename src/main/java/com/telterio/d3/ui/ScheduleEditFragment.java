/*
 * Edits a working WorkPlan in a title-less dialog: seven weekday toggles plus a start and an end
 * time, each time text opening a 24-hour time picker. The plan comes from setWorkPlan, or onCreate
 * builds a new WorkPlan if none was set, so setWorkPlan has to be called before onCreate to edit
 * an existing plan. Time picks write into mPlan at once and refresh their text, while the toggles
 * are copied into repeatDays only when the done button is pressed. Done hands mPlan to the host
 * ScheduleActivity and dismisses, or shows a toast and stays open when no day is checked.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telterio.d3.data.WorkPlan;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

public class ScheduleEditFragment extends DialogFragment {

	/**
	 * The plan being edited; it reaches the host only through onWorkPlanEditDone.
	 */
	WorkPlan mPlan;

	/**
	 * Set by casting the host in onAttach; if the cast throws, the trace is printed, dismiss is
	 * called and this stays null.
	 */
	ScheduleActivity mActivity;

	TextView mStartTimeText;

	TextView mEndTimeText;

	View mEditDoneBtn;

	/**
	 * Index i pairs with mPlan.repeatDays[i]: Monday at 0 through Sunday at 6, in the order
	 * initToggles builds it.
	 */
	CompoundButton[] mWeekDayToggles;

	TimePickerDialog.OnTimeSetListener mStartTimeSetListener;
	TimePickerDialog.OnTimeSetListener mEndTimeSetListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = (ScheduleActivity) activity;

		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A plan given earlier through setWorkPlan is kept; only a missing one is replaced by a
		// fresh WorkPlan.
		if (mPlan == null) {
			mPlan = new WorkPlan();
		}
		if (Utils.isHCOrLater()) {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Holo_Light);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_edit_work_plan, null);
		// initToggles reads mPlan.repeatDays, which is why onCreate has to guarantee mPlan first.
		initToggles(root);

		mStartTimeText = (TextView) root.findViewById(R.id.start_time_text);
		mEndTimeText = (TextView) root.findViewById(R.id.end_time_text);
		mStartTimeText.setText(mPlan.getStartTimeText());
		mEndTimeText.setText(mPlan.getEndTimeText());

		setupTimePickers();

		mEditDoneBtn = root.findViewById(R.id.edit_plan_done_btn);

		mEditDoneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setPlanWorkDays writes the toggles into mPlan even when it returns 0, so
				// repeatDays is updated while the dialog stays open.
				if (setPlanWorkDays() > 0) {
					mActivity.onWorkPlanEditDone(mPlan);
					dismiss();
				} else {

					Toast.makeText(mActivity, R.string.error_no_repeat_days,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		return root;
	}

	/**
	 * Meant to run before the fragment is created: onCreate keeps this plan, and the views show it
	 * once onCreateView runs.
	 */
	public void setWorkPlan(WorkPlan plan) {
		mPlan = new WorkPlan(plan);
	}

	private void initToggles(View root) {

		mWeekDayToggles = new CompoundButton[] {
				(CompoundButton) root.findViewById(R.id.monday_toggle),
				(CompoundButton) root.findViewById(R.id.tuesday_toggle),
				(CompoundButton) root.findViewById(R.id.wednesday_toggle),
				(CompoundButton) root.findViewById(R.id.thursday_toggle),
				(CompoundButton) root.findViewById(R.id.friday_toggle),
				(CompoundButton) root.findViewById(R.id.saturday_toggle),
				(CompoundButton) root.findViewById(R.id.sunday_toggle), };

		for (int i = 0; i < mWeekDayToggles.length; i++) {

			// Needs repeatDays to hold at least seven entries, one per toggle.
			mWeekDayToggles[i].setChecked(mPlan.repeatDays[i]);
		}
	}

	private void setupTimePickers() {

		mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// keep start and end from being the same time
				if (mPlan.endHour == hourOfDay && mPlan.endMin == minute) {

					// Start may never equal end. With end at 08:30, picking 08:30 as start stores
					// 08:29; 09:00 gives 08:59 and 00:00 gives 23:59.
					minute--;
					if (minute < 0) {
						minute = 59;
						// Adding 23 then taking mod 24 steps one hour back and wraps 0 to 23.
						hourOfDay = (hourOfDay + 23) % 24;
					}
				}

				mPlan.startHour = hourOfDay;
				mPlan.startMin = minute;

				mStartTimeText.setText(mPlan.getStartTimeText());
			}
		};

		mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// keep start and end from being the same time
				if (mPlan.startHour == hourOfDay && mPlan.startMin == minute) {

					// With start at 08:30, picking 08:30 as end stores 08:31; 23:59 gives 00:00.
					minute++;
					if (minute > 59) {
						minute = 0;
						// Mod 24 wraps 23 to 0 after the minute rolls past 59.
						hourOfDay = (hourOfDay + 1) % 24;
					}
				}

				mPlan.endHour = hourOfDay;
				mPlan.endMin = minute;

				mEndTimeText.setText(mPlan.getEndTimeText());
			}
		};

		mStartTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens in 24-hour mode at the plan's current start, so a fresh pick begins from
				// the stored value.
				new TimePickerDialog(mActivity, mStartTimeSetListener,
						mPlan.startHour, mPlan.startMin, true).show();
			}
		});

		mEndTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new TimePickerDialog(mActivity, mEndTimeSetListener,
						mPlan.endHour, mPlan.endMin, true).show();
			}
		});
	}

	/**
	 * Overwrites all seven repeatDays entries from the toggles and returns how many are checked;
	 * for example, Monday and Friday checked gives 2.
	 */
	private int setPlanWorkDays() {

		CompoundButton t;
		int checkedCount = 0;
		for (int i = 0; i < mWeekDayToggles.length; i++) {
			t = mWeekDayToggles[i];
			if (t.isChecked()) {
				mPlan.repeatDays[i] = true;
				checkedCount++;

			} else {

				mPlan.repeatDays[i] = false;
			}
		}

		return checkedCount;
	}
}
