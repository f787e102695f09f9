/*
 * Copies the present keys of one event object into an Event; it runs no head checks and so never
 * throws the credentials exception.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class EventParser.
 */
public class EventParser extends AbstractParser<Event> {

	@Override
	public Event parse(JSONObject data) throws JSONException {

		Event event = new Event();
		
		// Key case differs per field: Id, Description and City are capitalised, the rest are lower
		// case.
		if (data.has("Id")) {
			event.setId(data.getString("Id"));
		}

		
		if (data.has("type")) {
			event.setType(data.getInt("type"));
		}

		
		if (data.has("createtime")) {
			event.setCreatetime(data.getLong("createtime"));
		}
		
		
		if (data.has("sn")) {
			event.setSN(data.getString("sn"));
		}
		
		if (data.has("title")) {
			event.setTitle(data.getString("title"));
		}
		
		
		if (data.has("Description")) {
			event.setDescription(data.getString("Description"));
		}
		
		if (data.has("City")) {
			event.setCity(data.getString("City"));
		}
		
		return event;
	}
}
