/*
 * Reads the head fields, then the update details nested under firmware; a reply without that
 * object yields only head values.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Head;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareParser extends HeadParser {
	
	@Override
	public Firmware parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		Firmware frimware = new Firmware();
		
		// The head parser throws on error codes 452 and 442, so those replies never reach the
		// firmware fields.
		Head head = super.parse(data);
		frimware.setErrorCode(head.getErrorCode());
		frimware.setErrorMsg(head.getErrorMsg());
		frimware.setStatusCode(head.getStatusCode());
		
		if (data.has("firmware")) {
			JSONObject jfirmware = data.getJSONObject("firmware");
			if (jfirmware.has("url")) {
				frimware.setUrl(jfirmware.getString("url"));
			}
			if (jfirmware.has("newVersion")) {
				frimware.setNewVersion(jfirmware.getString("newVersion"));
			}
			if (jfirmware.has("md5")) {
				frimware.setMd5(jfirmware.getString("md5"));
			}
			// status and compel are read as integers, while the other firmware fields are strings.
			if (jfirmware.has("status")) {
				frimware.setStatus(jfirmware.getInt("status"));
			}
			if (jfirmware.has("compel")) {
				frimware.setCompel(jfirmware.getInt("compel"));
			}
			if (jfirmware.has("appVersion")) {
				frimware.setAppVersion(jfirmware.getString("appVersion"));
			}
			// The key version fills the current firmware version, distinct from newVersion above.
			if (jfirmware.has("version")) {
				frimware.setCurFmversion(jfirmware.getString("version"));
			}
		}
		return frimware;
	}
}
