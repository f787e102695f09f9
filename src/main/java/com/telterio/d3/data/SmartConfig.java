/*
 * Write-only holder for a camera's smart configuration values: mac, type, name, lock and password
 * flags, id, subdevice and key. Implementing TelterioType lets parsers return it where that type
 * is expected; password is an int, not text.
 */
package com.telterio.d3.data;

/**
 * 摄像头智能配置信息
 */
public class SmartConfig implements TelterioType {
	private String mac;
	private String type;
	private String name;
	private int lock;
	private int password;
	private int id;
	private int subdevice;
	private String key;

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public void setPassword(int password) {
		this.password = password;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSubdevice(int subdevice) {
		this.subdevice = subdevice;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
