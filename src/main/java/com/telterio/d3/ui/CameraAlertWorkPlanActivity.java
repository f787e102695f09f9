/*
 * Configures ScheduleActivity for alarm plans by returning the title resource and the request
 * paths for listing, setting, adding and removing plans.
 */
package com.telterio.d3.ui;

import com.qihoo.jia.R;

/**
 * 布防计划
 *
 */
public class CameraAlertWorkPlanActivity extends ScheduleActivity {

	@Override
	public int getTitleText() {
		return R.string.camera_setting_alert_work;
	}

	@Override
	public String getGetPlanInterface() {
		return "/app/alarmplan/list";
	}

	@Override
	public String getSetPlanInterface() {
		return "/app/alarmplan/set";
	}

	@Override
	public String getAddPlanInterface() {
		return "/app/alarmplan/add";
	}

	@Override
	public String getRmPlanInterface() {
		return "/app/alarmplan/remove";
	}



}
