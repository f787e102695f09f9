package com.telterio.d3.parser.json;

import com.telterio.d3.data.Group;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioCredentialsException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Interface Parser.
 * 
 * @param <T>
 *            the generic type
 */
public interface Parser<T extends TelterioType> {


	/**
	 * Parse.
	 * 
	 * @param data
	 *            the data
	 * @return the t
	 * @throws JSONException
	 *             the JSON exception
	 * @throws telterioCredentialsException 
	 */
	T parse(JSONObject data) throws JSONException, telterioCredentialsException;

	/**
	 * Parse.
	 * 
	 * @param array
	 *            the array
	 * @return the group
	 * @throws JSONException
	 *             the JSON exception
	 * @throws telterioCredentialsException 
	 */
	Group<TelterioType> parse(JSONArray array) throws JSONException, telterioCredentialsException;
}
