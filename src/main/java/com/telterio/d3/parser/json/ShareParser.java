/*
 * Reads head fields, then the share record's id, token, timing, status, serial and platform from
 * the same object, each only when present.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Head;
import com.telterio.d3.data.Share;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareParser extends HeadParser {

	@Override
	public Share parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Share share = new Share();
		Head head = super.parse(data);

		share.setErrorCode(head.getErrorCode());
		share.setErrorMsg(head.getErrorMsg());
		share.setStatusCode(head.getStatusCode());
		
		// Key case matters: most keys start upper case, but shareTime, status and sn do not, and a
		// key with other casing leaves its field unset.
		if (data.has("Id")) {
			share.setId(data.getString("Id"));
		}
		
		if (data.has("Token")) {
			share.setToken(data.getString("Token"));
		}
		
		// Expire, Duration and shareTime are read as longs; all others except status are strings.
		if (data.has("Expire")) {
			share.setExpire(data.getLong("Expire"));
		}
		
		if (data.has("Duration")) {
			share.setDuration(data.getLong("Duration"));
		}
		
		if (data.has("ShareQid")) {
			share.setShareQid(data.getString("ShareQid"));
		}
		
		if (data.has("shareTime")) {
			share.setSharetime(data.getLong("shareTime"));
		}
		
		if (data.has("status")) {
			share.setStatus(data.getInt("status"));
		}
		
		if (data.has("StatusName")) {
			share.setStatusName(data.getString("StatusName"));
		}
		
		if (data.has("sn")) {
			share.setSN(data.getString("sn"));
		}
		
		if (data.has("Platform")) {
			share.setPlatform(data.getString("Platform"));
		}
		
		return share;
	}
}
