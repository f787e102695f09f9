package com.telterio.d3.parser.json;

import com.telterio.d3.data.Group;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioCredentialsException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class GroupParser.
 */
public class GroupParser extends AbstractParser<Group<TelterioType>> {

	/**
	 * May be null; then no list items are added and only head fields are collected.
	 */
	private Parser<? extends TelterioType> mSubParser;

	/**
	 * Instantiates a new group parser.
	 * 
	 * @param subParser
	 *            the sub parser
	 */
	public GroupParser(Parser<? extends TelterioType> subParser) {
		super();
		mSubParser = subParser;
	}

	/**
	 * Gets the m sub parser.
	 * 
	 * @return the m sub parser
	 */
	public Parser<? extends TelterioType> getmSubParser() {
		return mSubParser;
	}

	@Override
	public Group<TelterioType> parse(JSONObject data) throws JSONException, telterioCredentialsException {
		
		Group<TelterioType> group = new Group<TelterioType>();
		// Keys are visited in iteration order, so items may already be in the group when
		// "errorCode" is reached and throws.
		Iterator<String> itKeys = data.keys();
		while (itKeys.hasNext()) {
			String key = itKeys.next();
			Object obj = data.get(key);
			if (key.equals("errorCode")) {
				group.setErrorCode(data.getInt("errorCode"));
				// 452 and 442 signal failed authentication
				if (group.getErrorCode() == 452 || group.getErrorCode() == 442) {
					throw new telterioCredentialsException(group.getErrorCode(), "GroupParser Authentication failed");
				}
				continue;
			}
			if (key.equals("errorMsg")) {
				group.setErrorMsg(data.getString("errorMsg"));
				continue;
			}
			if (key.equals("statusCode")) {
				group.setStatusCode(data.getInt("statusCode"));
				continue;
			}			
			// For "commons" the whole object, not the array, goes to the sub parser, which is
			// expected to read both lists itself.
			if (key.equals("commons") && mSubParser != null) {	
				group.add(mSubParser.parse(data));
				continue;
			}
			// "collected" is skipped when a sub parser exists, so its cameras are not added a
			// second time.
			if (key.equals("collected") && mSubParser != null) {
				continue;
			} else if (obj instanceof JSONArray) {
				parse(group, (JSONArray) obj);
				continue;
			}		
		}
		return group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.telterio.d3.parser.json.Parser#parse(org.json.JSONArray)
	 */
	@Override
	public Group<TelterioType> parse(JSONArray array) throws JSONException, telterioCredentialsException {

		Group<TelterioType> group = new Group<TelterioType>();
		parse(group, array);
		return group;
	}

	/**
	 * Parses each non-null element of the array with the sub parser and adds it to the group.
	 * 
	 * @param group
	 *            the group
	 * @param array
	 *            the array
	 * @throws JSONException
	 *             the JSON exception
	 * @throws telterioCredentialsException
	 *             if authentication failed
	 */
	private void parse(Group<TelterioType> group, JSONArray array) throws JSONException, telterioCredentialsException {

		// Null elements are skipped, and without a sub parser the loop stops with nothing added.
		int m = array.length();
		for (int i = 0; i < m; i++) {
			Object obj = array.get(i);
			if (obj.equals(JSONObject.NULL)) {
				continue;
			}
			if (mSubParser == null) {
				break;
			}
			TelterioType data = null;
			// Nested arrays go to the sub parser's array parse; elements that are neither arrays
			// nor objects cause a ClassCastException.
			if (obj instanceof JSONArray) {
				data = mSubParser.parse((JSONArray) obj);
			} else {
				data = mSubParser.parse((JSONObject) obj);
			}
			group.add(data);
		}
	}
}
