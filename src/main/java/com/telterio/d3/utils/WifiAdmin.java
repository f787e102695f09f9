/*
 * Captures the current Wi-Fi connection once, in the constructor, and answers every getter from
 * that snapshot. Nothing reassigns it, so a new instance is needed to see a later connection.
 */
package com.telterio.d3.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 当前连接的 wifi 信息
 */
public class WifiAdmin {

	private WifiInfo mWifiInfo;

	public WifiAdmin(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * 未连接时返回 "NULL", 连接时的 SSID 可能带引号
	 */
	public String getSSID() {
		return mWifiInfo == null ? "NULL" : mWifiInfo.getSSID();
	}

	public int getNetID() {
		// -1 is returned when no connection info was captured.
		return mWifiInfo == null ? -1 : mWifiInfo.getNetworkId();
	}

	public WifiInfo getmWifiInfo() {
		return mWifiInfo;
	}
}
