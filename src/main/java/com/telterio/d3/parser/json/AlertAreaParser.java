/*
 * Builds an alert area from a reply object: the shared head fields are read first, then each
 * geometry, name, colour and switch key is copied only when it is present.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.AlertArea;
import com.telterio.d3.data.Head;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAreaParser extends HeadParser {

	@Override
	public AlertArea parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		AlertArea alertArea = new AlertArea();
		
		// Runs the head checks first, so an authentication error code throws before any area field
		// is read; only error code, message and status are carried over.
		Head head = super.parse(data);
		alertArea.setErrorCode(head.getErrorCode());
		alertArea.setErrorMsg(head.getErrorMsg());
		alertArea.setStatusCode(head.getStatusCode());
		
		// An absent key leaves the object's default, while a present key with a non-integer value
		// makes getInt throw.
		if (data.has("id")) {
			alertArea.setId(data.getInt("id"));
		}
		if (data.has("x")) {
			alertArea.setX(data.getInt("x"));
		}
		if (data.has("y")) {
			alertArea.setY(data.getInt("y"));
		}
		if (data.has("w")) {
			alertArea.setW(data.getInt("w"));
		}
		if (data.has("h")) {
			alertArea.setH(data.getInt("h"));
		}
		if (data.has("name")) {
			alertArea.setName(data.getString("name"));
		}
		if (data.has("color")) {
			alertArea.setColor(data.getInt("color"));
		}
		if (data.has("on")) {
			alertArea.setOnoff(data.getInt("on"));
		}
		if (data.has("imgw")) {
			alertArea.setImgw(data.getInt("imgw"));
		}
		if (data.has("imgh")) {
			alertArea.setImgh(data.getInt("imgh"));
		}
		
		return alertArea;
	}
}
