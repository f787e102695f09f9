/*
 * Compact identity of a received push that serialises to a JSON object followed by a semicolon and
 * parses back from JSON text, with duplicate detection by message id.
 */
package com.telterio.d3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSign {
	private long messageId;
	private String sn;
	private int type;

	public PushSign() {

	}

	public PushSign(long messageId, String sn, int type) {
		this.messageId = messageId;
		this.sn = sn;
		this.type = type;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public String getSN() {
		return sn;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		JSONObject pushSign = new JSONObject();
		try {
			pushSign.put("messageId", messageId);
			pushSign.put("sn", sn);
			pushSign.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put fails, the partly filled object is still returned, with the semicolon appended.
		return pushSign.toString()+";";
	}

	public boolean isExistPushData(PushSign pushData) {
		// Only messageId is compared, so two signs with the same id but a different sn or type
		// still count as the same push.
		if (pushData.getMessageId() == this.messageId) {
			return true;
		} else {
			return false;
		}
	}

	public static PushSign parsePushSign(String pushSignStr) {
		PushSign pushSign = new PushSign();
		try {
			JSONObject pushSignJSON = new JSONObject(pushSignStr);
			// Missing keys keep the defaults 0, null and 0; malformed input is printed and returns
			// a sign holding whatever fields were set before the error.
			if (pushSignJSON.has("messageId")) {
				pushSign.setMessageId(pushSignJSON.getLong("messageId"));
			}
			if (pushSignJSON.has("sn")) {
				pushSign.setSN(pushSignJSON.getString("sn"));
			}
			if (pushSignJSON.has("type")) {
				pushSign.setType(pushSignJSON.getInt("type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pushSign;
	}
}
