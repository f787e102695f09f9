/*
 * Copies the present keys of one device setup object into a SmartConfig, with no head checks, so
 * it never throws the credentials exception.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.SmartConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartConfigParser extends AbstractParser<SmartConfig> {

	@Override
	public SmartConfig parse(JSONObject data) throws JSONException {
		SmartConfig mSmartConfig = new SmartConfig();
		if (data.has("mac")) {
			mSmartConfig.setMac(data.getString("mac"));
		}
		if (data.has("type")) {
			mSmartConfig.setType(data.getString("type"));
		}
		if (data.has("name")) {
			mSmartConfig.setName(data.getString("name"));
		}
		if (data.has("lock")) {
			mSmartConfig.setLock(data.getInt("lock"));
		}
		if (data.has("password")) {
			// password is read as an integer, unlike key and name, so a non-numeric value makes
			// getInt throw.
			mSmartConfig.setPassword(data.getInt("password"));
		}
		if (data.has("id")) {
			mSmartConfig.setId(data.getInt("id"));
		}
		if (data.has("subdevice")) {
			mSmartConfig.setSubdevice(data.getInt("subdevice"));
		}
		if (data.has("key")) {
			mSmartConfig.setKey(data.getString("key"));
		}
		return mSmartConfig;
	}
}
