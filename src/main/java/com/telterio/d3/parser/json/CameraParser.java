/*
 * Turns one camera object into a Camera, copying each present key; it skips the head checks, so
 * error codes in the object are ignored.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Camera;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraParser extends AbstractParser<Camera> {
	
	@Override
	public Camera parse(JSONObject json) throws JSONException, telterioCredentialsException {

		Camera camera = new Camera();
		
		if (json.has("sn")) {
			camera.setSN(json.getString("sn"));
		}
		if (json.has("title")) {
			camera.setTitle(json.getString("title"));
		}
		if (json.has("description")) {
			camera.setDescription(json.getString("description"));
		}
		if (json.has("firmware")) {
			// Firmware, master and relay pass the whole object, not the nested value.
			camera.setFirmware(json);
		}
		if (json.has("url")) {
			camera.setUrl(json.getString("url"));
		}
		if (json.has("master")) {
			camera.setMasterServer(json);
		}
		if (json.has("relay")) {
			camera.setRelayServer(json);
		}
		if (json.has("state")) {
			// Only 0 maps to OFFLINE; any other number, such as 2, counts as ONLINE.
			camera.setState(json.getInt("state")==0?Camera.State.OFFLINE:Camera.State.ONLINE);
		}
		
		return camera;
	}
}
