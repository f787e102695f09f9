/*
 * Reads a server's public and internal address and port, as strings, after the head checks;
 * MasterServerParser and RelayServerParser call it on a nested object.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Head;
import com.telterio.d3.data.Server;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerParser extends HeadParser {

	@Override
	public Server parse(JSONObject data) throws JSONException, telterioCredentialsException {
		Server server = new Server();
		// Only error code, message and status are copied from the Head; its time, phone, mail and
		// session values are dropped.
		Head head = super.parse(data);
		
		server.setErrorCode(head.getErrorCode());
		server.setErrorMsg(head.getErrorMsg());
		server.setStatusCode(head.getStatusCode());
		if (data.has("vip")) {
			server.setVip(data.getString("vip"));
		}
		if (data.has("internalip")) {
			server.setInternalIp(data.getString("internalip"));
		}
		if (data.has("vport")) {
			server.setVPort(data.getString("vport"));
		}
		if (data.has("internalport")) {
			server.setInternalPort(data.getString("internalport"));
		}
		return server;
	}
}
