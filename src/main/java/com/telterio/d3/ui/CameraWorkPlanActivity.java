package com.telterio.d3.ui;

import com.qihoo.jia.R;

/**
 * Only the title differs from ScheduleActivity; every plan interface getter here returns an empty
 * string.
 */
public class CameraWorkPlanActivity extends ScheduleActivity {

	int mTitleTextId = R.string.camera_setting_work_plan;

	@Override
	public int getTitleText() {
		return mTitleTextId;
	}

	@Override
	public String getGetPlanInterface() {
		return "";
	}

	@Override
	public String getSetPlanInterface() {
		return "";
	}

	@Override
	public String getAddPlanInterface() {
		return "";
	}

	@Override
	public String getRmPlanInterface() {
		return "";
	}
}
