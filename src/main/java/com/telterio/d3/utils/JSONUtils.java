/*
 * Turns a server response string into a TelterioType through a parser supplied by the caller.
 */
package com.telterio.d3.utils;

import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioCredentialsException;
import com.telterio.d3.parser.json.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * 解析服务器返回的内容
	 * 
	 * @param isObject true: 整个 JSON 对象交给 parser; false: 内容为 JSON 数组
	 */
	public static TelterioType consume(Parser<? extends TelterioType> parser, String content, boolean isObject)
			throws JSONException, telterioCredentialsException {
		// Malformed content throws JSONException to the caller, and the parser itself may raise
		// telterioCredentialsException; isObject must match the shape of the content.
		if (isObject) {
			return parser.parse(new JSONObject(content));
		}
		return parser.parse(new JSONArray(content));
	}
}
