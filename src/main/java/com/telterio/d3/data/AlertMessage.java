/*
 * Plain alert record holding type code, camera serial, timestamp, camera name and image URL; type
 * defaults to motion.
 */
package com.telterio.d3.data;

public class AlertMessage {
	public static final int TYPE_MOTION = 0;
	public static final int TYPE_SOUND = 1;
	public static final int TYPE_OFFLINE = 2;
	
	public int type = TYPE_MOTION; // 类型, 0：动态，1：声音,2:摄像头离线
	public String camSN; // 摄像头sn
	public long ts; // 时间
	public String camName;
	public String imgUrl; // 报警图片url
}
