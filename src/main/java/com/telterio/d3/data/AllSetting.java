/*
 * Device settings record, extending Head, with one int state per camera feature plus a Wi-Fi name
 * and a recording interval. Getter and setter pairs store and return each value as given, with no
 * checks or conversion.
 */
package com.telterio.d3.data;

public class AllSetting extends Head {
	private static final long serialVersionUID = -9008909786148215023L;
	
	/**
	 * Fields keep capitalised names, and the setters assign them without "this." because each
	 * parameter name is lowercase and so does not shadow its field.
	 */
	private int Camera;// 摄像头开关状态
	/**
	 * Alarm is a separate field from the three per-trigger alarm flags below, and nothing here
	 * keeps them consistent, so callers must set each one themselves.
	 */
	private int Alarm;// 防盗开关状态
	private int Light;// 呼吸灯开关状态
	private int Night;// 夜视状态
	private int Rotation;// 旋转状态
	private int Audio;// 语音开关状态
	private int Sound;// 声音开关状态
	private int AlarmSound;//声音报警
	private int AlarmMotion;//运动报警
	private int AlarmOffline;//离线报警
	private String WifiName;//wifi名称
	/**
	 * The unit of the interval is not fixed by this class; the value is stored exactly as set.
	 */
	private int IntervalTime;//录像间隔时间
	
	public int getCamera() {
		return Camera;
	}
	public void setCamera(int camera) {
		Camera = camera;
	}
	public int getAlarm() {
		return Alarm;
	}
	public void setAlarm(int alarm) {
		Alarm = alarm;
	}
	public int getLight() {
		return Light;
	}
	public void setLight(int light) {
		Light = light;
	}
	public int getNight() {
		return Night;
	}
	public void setNight(int night) {
		Night = night;
	}
	public int getRotation() {
		return Rotation;
	}
	public void setRotation(int rotation) {
		Rotation = rotation;
	}
	public int getAudio() {
		return Audio;
	}
	public void setAudio(int audio) {
		Audio = audio;
	}
	public int getSound() {
		return Sound;
	}
	public void setSound(int sound) {
		Sound = sound;
	}
	public int getAlarmSound() {
		return AlarmSound;
	}
	public void setAlarmSound(int alarmSound) {
		AlarmSound = alarmSound;
	}
	public int getAlarmMotion() {
		return AlarmMotion;
	}
	public void setAlarmMotion(int alarmMotion) {
		AlarmMotion = alarmMotion;
	}
	public int getAlarmOffline() {
		return AlarmOffline;
	}
	public void setAlarmOffline(int alarmOffline) {
		AlarmOffline = alarmOffline;
	}
	public String getWifiName() {
		return WifiName;
	}
	public void setWifiName(String wifiName) {
		WifiName = wifiName;
	}
    public void setIntervalTime(int intervalTime){
    	IntervalTime=intervalTime;
    }
    public int getIntervalTime(){
    	return IntervalTime;
    }
}
