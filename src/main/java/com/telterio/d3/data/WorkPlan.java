/*
 * Smart guard schedule with an on/off flag, start and end times and seven weekday flags. It
 * converts to display text, to a comma list of day numbers for server requests, and to a bit mask.
 * The copy constructor copies values into the new plan's own array, so edits to a copy leave the
 * origin unchanged. setRepeatDays, by contrast, stores the given array itself.
 */
package com.telterio.d3.data;

import android.content.Context;

import com.qihoo.jia.R;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Schedule defaults are off, 08:30 to 21:00, every day, and new (id -1). repeatDays index 0 is Monday and index 6
 * is Sunday, as getWeekDay maps them.
 */
public class WorkPlan implements TelterioType, Serializable {
	private static final long serialVersionUID = 1L;
	public int onoff = 0;       //是否开启智能防盗
	public int id = -1;        //-1: not yet on the server
	public int startHour = 8;
	public int endHour = 21;    //21:00
	public int startMin = 30;
	public int endMin = 0;
	//week days
	public boolean[] repeatDays = {true, true, true, true, true, true, true};
	
	public WorkPlan() {
		
	}
	
	public WorkPlan(WorkPlan origin) {
		
		this.onoff = origin.onoff;
		this.id = origin.id;
		this.startHour = origin.startHour;
		this.endHour   = origin.endHour;
		this.startMin  = origin.startMin;
		this.endMin   = origin.endMin;
		// The loop runs over this instance's seven-element array, so origin.repeatDays must have
		// at least seven entries.
		for(int i=0; i< repeatDays.length; i++) {
			this.repeatDays[i] = origin.repeatDays[i];
		}
		
	}
	
	public void setAllRepeatDays(boolean enable) {
		
		for(int i=0; i< repeatDays.length; i++) {
			repeatDays[i] = enable;
		}
	}
	
	public String getStartTimeText() {
		// Both parts are zero padded, e.g. hour 8 and minute 30 give "08:30"; values are not range
		// checked.
		return String.format("%02d:%02d", startHour, startMin);
	}
	
	public String getEndTimeText() {
		return String.format("%02d:%02d", endHour, endMin);
	}
	
	/**
	 * For server api request params.
	 * eg. "1,5,6", means Monday/Friday/Saturday.
	 */
	public String makeRepeatDaysParam() {
		
		int cnt = 0;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<repeatDays.length; i++) {
			
			if(repeatDays[i]) {
				if(cnt>0) {
					sb.append(",");
				}
				// Days are numbered from 1, so index 0 becomes 1 and index 6 becomes 7; an
				// all-false array gives an empty string.
				sb.append(i+1);
				cnt++;
			}
		}
		return sb.toString();
	}
	
	public String getRepeatDaysText(Context context) {

		int cnt = 0;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<repeatDays.length; i++) {
			
			if(repeatDays[i]) {
				
				if(cnt>0) {
					// The separator comes from the comma string resource, so it follows the device
					// locale like the day names.
					sb.append(context.getString(R.string.comma));
				}
				sb.append(context.getString(getWeekDay(i)));
				cnt++;
			}
		}
		return sb.toString();
	}
	
	private int getWeekDay(int idx) {
		// Index 6 and any value outside 0 to 5 fall to Sunday.
		int res_id = R.string.sunday;
		switch(idx) {
		case 0:
			res_id = R.string.monday;
			break;
		case 1:
			res_id = R.string.tuesday;
			break;
		case 2:
			res_id = R.string.wednesday;
			break;
		case 3:
			res_id = R.string.thursday;
			break;
		case 4:
			res_id = R.string.friday;
			break;
		case 5:
			res_id = R.string.saturday;
			break;
		default:
			res_id = R.string.sunday;
			break;	
		}
		return res_id;
	}
	
	public int getOnoff() {
		return onoff;
	}

	public void setOnoff(int onoff) {
		this.onoff = onoff;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public int getEndMin() {
		return endMin;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}

	/**
	 * Builds a binary string with Monday as the most significant bit, e.g. Monday and Sunday only
	 * gives "1000001", which is 65; all seven days give 127.
	 */
	public int getRepeatDays() {
		String str = "";
		for (int i = 0; i < repeatDays.length; i++) {
			str += repeatDays[i] ? 1 : 0;
		}
		BigInteger src = new BigInteger(str, 2);
		return src.intValue();
	}
		
	/**
	 * Keeps a reference to the caller's array rather than copying it.
	 */
	public void setRepeatDays(boolean[] repeatDays) {
		this.repeatDays = repeatDays;
	}
	
	public String toString(){
		return "id="+id+"startHour="+startHour+"endHour="+endHour+
				"startMin"+startMin+"endMin="+endMin;
	}
	

}
