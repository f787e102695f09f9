/*
 * Describes one wireless network from a scan, with a numeric signal level and auth code, and turns
 * the chosen network into a compact JSON payload for the camera. Being Serializable lets it travel
 * between activities as an Intent extra, and Comparable sorts lists by level, highest first.
 */
package com.telterio.d3.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无线网络; AUTHTYPE 0 开放, 1 WEP, 2 WPA, 3 WPA2, 4 不支持
 */
public class Wifi implements TelterioType, Serializable, Comparable<Wifi> {
	private static final long serialVersionUID = -5462370263811452389L;
	private String SSID;
	private String BSSID;
	private String MODE;
	private String FREQ;
	private String RATE;
	private String SIGNAL;
	private String AUTH;
	private String ACTIVE;
	/**
	 * Level is what compareTo orders by; the SIGNAL string is kept separately and is never parsed
	 * here.
	 */
	private int level;
	private int AUTHTYPE;
	private long TIMESTAMP;
	private String QID;
	private String PASSWORD;

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String sSID) {
		SSID = sSID;
	}

	public void setBSSID(String bSSID) {
		BSSID = bSSID;
	}

	public void setMODE(String mODE) {
		MODE = mODE;
	}

	public void setFREQ(String fREQ) {
		FREQ = fREQ;
	}

	public void setRATE(String rATE) {
		RATE = rATE;
	}

	public String getSIGNAL() {
		return SIGNAL;
	}

	public void setSIGNAL(String sIGNAL) {
		SIGNAL = sIGNAL;
	}

	public String getAUTH() {
		return AUTH;
	}

	public void setAUTH(String aUTH) {
		AUTH = aUTH;
	}

	public void setACTIVE(String aCTIVE) {
		ACTIVE = aCTIVE;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAUTHTYPE() {
		return AUTHTYPE;
	}

	public void setAUTHTYPE(int aUTHTYPE) {
		AUTHTYPE = aUTHTYPE;
	}

	public long getTIMESTAMP() {
		return TIMESTAMP;
	}

	public void setTIMESTAMP(long tIMESTAMP) {
		TIMESTAMP = tIMESTAMP;
	}

	public void setQID(String qID) {
		QID = qID;
	}

	public void setPASSWORD(String pASSWORD) {
		PASSWORD = pASSWORD;
	}

	/**
	 * 发给摄像头的配网信息(声波和二维码共用): 网络, 密码, 加密方式, 用户和时间戳
	 */
	public String getQRcode() {
		try {
			JSONObject json = new JSONObject();
			json.put("s", SSID);
			// A null password becomes an empty string, so the "p" key is always present, as for an
			// open network.
			json.put("p", PASSWORD == null ? "" : PASSWORD);
			json.put("a", AUTHTYPE);
			json.put("q", QID);
			// The timestamp is sent as a string, so 1400000000 becomes "1400000000".
			json.put("t", String.valueOf(TIMESTAMP));
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * 信号强的排在前面
	 */
	@Override
	public int compareTo(Wifi another) {
		// With this level 80 and another level 40 the result is 40 - 80 = -40, so the stronger
		// network sorts first.
		return another.level - level;
	}
}
