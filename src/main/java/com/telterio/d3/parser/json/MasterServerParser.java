/*
 * Reads the server object nested under master using the ServerParser rules; without that key an
 * empty Server is returned and no head checks run.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Server;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterServerParser extends ServerParser {

	@Override
	public Server parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Server masterServer = new Server();
		if (data.has("master")) {
			JSONObject json = data.getJSONObject("master");
			masterServer = super.parse(json);
		}
		return masterServer;
	}
}
