package com.qihoo360.mobilesafe.updatev3.model;

/**
 * Stand-in for the update library's download package model: one package that update.ini offers.
 */
public class DownloadPackageInfo {
	public int versionCode;
	public String url;
	public int force;
	public String description;
}
