package com.telterio.d3.ui;

import com.qihoo.jia.R;

/**
 * The camera's working hours: the title and the plan calls' server paths.
 */
public class CameraWorkPlanActivity extends ScheduleActivity {

	int mTitleTextId = R.string.camera_setting_work_plan;

	@Override
	public int getTitleText() {
		return mTitleTextId;
	}

	@Override
	public String getGetPlanInterface() {
		return "/app/workplan/list";
	}

	@Override
	public String getSetPlanInterface() {
		return "/app/workplan/set";
	}

	@Override
	public String getAddPlanInterface() {
		return "/app/workplan/add";
	}

	@Override
	public String getRmPlanInterface() {
		return "/app/workplan/remove";
	}
}
