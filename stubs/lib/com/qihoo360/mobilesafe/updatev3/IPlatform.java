// Stand-in for the update library's platform interface: what the app tells the library about the device, and its ini parser.
package com.qihoo360.mobilesafe.updatev3;

import com.qihoo360.mobilesafe.updatev3.model.UpiniParsedResult;

public interface IPlatform {
	String getVersion();

	int getCid();

	int getUiVersion();

	String getImei();

	int getCpu();

	int hasRooted();

	String getLocale();

	int getWifi();

	int matchRate(int rate);

	int getPackageExists(String pkgname);

	String getPackageVersion(String pkgname);

	UpiniParsedResult parseUpdateIni(String upini);

	String getCityCode();
}
