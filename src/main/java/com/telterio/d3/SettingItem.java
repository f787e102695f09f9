/*
 * Base contract for setting rows: apply a changed value, or restore the earlier one.
 */
package com.telterio.d3;

public abstract class SettingItem {
	public abstract void changeSetting();
	
	public abstract void restore();
}
