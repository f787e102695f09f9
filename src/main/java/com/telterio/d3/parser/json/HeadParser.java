/*
 * Reads the status, error and session fields shared by many replies into a Head; several parsers
 * here extend it and call it first.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Head;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadParser extends AbstractParser<Head> {

	@Override
	public Head parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Head head = new Head();
		if (data.has("statusCode")) {
			head.setStatusCode(data.getInt("statusCode"));
		}
		if (data.has("errorCode")) {
			// The code is stored before the check, and the check runs before errorMsg, time and
			// session are read, so a 452 or 442 reply throws with only status and code parsed.
			head.setErrorCode(data.getInt("errorCode"));
			// 452 and 442 signal failed authentication
			if (head.getErrorCode() == 452 || head.getErrorCode() == 442) {
				throw new telterioCredentialsException(head.getErrorCode(), "HeadParser Authentication failed " );
			}
		}
		if (data.has("errorMsg")) {
			head.setErrorMsg(data.getString("errorMsg"));
		}
		if (data.has("time")) {
			head.setTime(data.getString("time"));
		}
		if (data.has("phone")) {
			head.setPhone(data.getString("phone"));
		}
		if (data.has("mail")) {
			head.setEmail(data.getString("mail"));
		}
		if (data.has("sid")) {
			head.setSessionId(data.getString("sid"));
		}
		return head;
	}
}
