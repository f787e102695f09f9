/*
 * Holds one alarm event as a serializable list item: its type, creation time, camera serial,
 * title, description and city. Only type, time, serial and title have getters.
 */
package com.telterio.d3.data;

import java.io.Serializable;

/**
 * 报警事件: type 2 离线, 3 移动侦测, 4 声音
 */
public class Event implements TelterioType, Serializable {
	private static final long serialVersionUID = -2381327366390742771L;
	private String id;
	private int type;
	private long createtime;
	private String sn;
	private String title; // 摄像头名称
	private String description;
	private String city;

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getSN() {
		return sn;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
