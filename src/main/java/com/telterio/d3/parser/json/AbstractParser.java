/*
 * Base class for the object parsers: each subclass supplies parse for a JSONObject and inherits an
 * array form that always fails.
 */
package com.telterio.d3.parser.json;

import com.telterio.d3.data.Group;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<T extends TelterioType> implements Parser<T> {

	@Override
	public Group<TelterioType> parse(JSONArray array) throws JSONException, telterioCredentialsException{
		// Array replies are rejected unless a subclass overrides this.
		throw new JSONException("Unexpected JSONArray parse type encountered.");
	}

	@Override
	abstract public T parse(JSONObject data) throws JSONException, telterioCredentialsException;
}
