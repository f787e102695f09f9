/*
 * Push notification record for an alarm, carrying the device serial, message id, event, master
 * server and the alarm device's brand and model, through plain getters and setters with no
 * validation.
 */
package com.telterio.d3.data;

public class Push extends Head {
	private static final long serialVersionUID = 1443054462060846797L;
	/**
	 * Defaults to 1, armed mode, so a push whose alarm is never set reports armed mode.
	 */
	private int alarm = 1; //0:解除模式下，1:布防模式下
	/**
	 * type has no default here and reads 0 until it is set.
	 */
	private int type;
	private String sn;
	private long messageId;
	private Event event;
	private Server master;
	private String brand; //报警设备品牌
	private String model; //报警设备型号
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSN() {
		return sn;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}
	
	
	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	public long getMessageId() {
		return messageId;
	}
	public void setMasterServer(Server master) {
		this.master = master;
	}
	public Server getMasterServer() {
		return this.master;
	}
	public int getAlarm() {
		return alarm;
	}

	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getBrand() {
		return brand;
	}
	
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
