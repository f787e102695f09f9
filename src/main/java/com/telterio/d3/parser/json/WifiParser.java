/*
 * Turns one network scan entry into a Wifi, copying present string fields, deriving a signal level
 * and auth type, and stamping the parse time.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Wifi;
import com.telterio.d3.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiParser extends AbstractParser<Wifi> {

	@Override
	public Wifi parse(JSONObject data) throws JSONException {
		Wifi wifi = new Wifi();
		if (data.has("SSID")) {
			wifi.setSSID(data.getString("SSID"));
		}
		if (data.has("BSSID")) {
			wifi.setBSSID(data.getString("BSSID"));
		}
		if (data.has("MODE")) {
			wifi.setMODE(data.getString("MODE"));
		}
		if (data.has("FREQ")) {
			wifi.setFREQ(data.getString("FREQ"));
		}
		if (data.has("RATE")) {
			wifi.setRATE(data.getString("RATE"));
		}
		if (data.has("SIGNAL")) {
			wifi.setSIGNAL(data.getString("SIGNAL"));
			try {
				// The level is the signal value divided by 25 with integer division, so 80 gives 3
				// and 100 gives 4; a non-numeric signal leaves the level unset.
				wifi.setLevel(Integer.parseInt(wifi.getSIGNAL())/25);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (data.has("AUTH")) {
			wifi.setAUTH(data.getString("AUTH"));
			wifi.setAUTHTYPE(Utils.getAuth(wifi));
		}
		if (data.has("ACTIVE")) {
			wifi.setACTIVE(data.getString("ACTIVE"));
		}
		wifi.setTIMESTAMP(System.currentTimeMillis());
		return wifi;
	}
}
