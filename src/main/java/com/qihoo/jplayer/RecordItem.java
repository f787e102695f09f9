/*
 * A recording returned by queryRecord, with begin and end times and a type.
 */
package com.qihoo.jplayer;

public class RecordItem
{
	public long mBeginTime;
	public long mEndTime;
	public int mType;
}
