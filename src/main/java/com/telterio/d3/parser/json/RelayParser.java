/*
 * Reads the head fields, then the relay address and port pairs, session id and resolution from the
 * same flat object.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Head;
import com.telterio.d3.data.Relay;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayParser extends HeadParser {

	@Override
	public Relay parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Relay relay = new Relay();
		Head head = super.parse(data);
		
		relay.setErrorCode(head.getErrorCode());
		relay.setErrorMsg(head.getErrorMsg());
		relay.setStatusCode(head.getStatusCode());

		if (data.has("vip")) {
			relay.setVip(data.getString("vip"));
		}
		
		if (data.has("vport")) {
			relay.setVport(data.getString("vport"));
		}
		
		if (data.has("internalip")) {
			// internalip and internalport fill the local address and port; all address and port
			// values stay strings.
			relay.setLip(data.getString("internalip"));
		}
		
		if (data.has("internalport")) {
			relay.setLport(data.getString("internalport"));
		}
		
		// The head parser already read sid into the Head, but only error and status were copied,
		// so it is read again here.
		if (data.has("sid")) {
			relay.setSessionId(data.getString("sid"));
		}
		
		if (data.has("resolution")) {
			relay.setResolution(data.getInt("resolution"));
		}
		return relay;
	}
}
