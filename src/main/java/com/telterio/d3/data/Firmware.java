/*
 * Describes a firmware check result for a camera and builds the upgrade command from it; it
 * extends Head, so the reply header travels with it.
 */
package com.telterio.d3.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件信息: status 0 最新, 1 有新版本, 2 升级中; compel 1 强制升级
 */
public class Firmware extends Head {
	private static final long serialVersionUID = -1658839262431876124L;
	private String url;
	private String newVersion;
	private String md5;
	private int status;
	private int compel;
	/**
	 * Starts as an empty string rather than null, unlike the other strings.
	 */
	private String appVersion = "";
	private String curFmversion;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCompel() {
		return compel;
	}

	public void setCompel(int compel) {
		this.compel = compel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getCurFmversion() {
		return curFmversion;
	}

	public void setCurFmversion(String curFmversion) {
		this.curFmversion = curFmversion;
	}

	/**
	 * 升级命令的参数
	 */
	public JSONObject getjson() throws JSONException {
		// Only url, md5 and newVersion go into the command; status, compel and the version fields
		// stay local, and a null value leaves its key out.
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("md5", md5);
		json.put("newVersion", newVersion);
		return json;
	}
}
