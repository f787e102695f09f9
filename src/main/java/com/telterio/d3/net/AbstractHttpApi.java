/*
 * Declares the network operations the app relies on: building GET and POST requests, opening a
 * POST connection for a URL and file path, and running a request so its response is parsed into a
 * TelterioType. Requests built by the create methods are meant to be passed to doHttpRequest
 * together with the parser for the expected result.
 */
package com.telterio.d3.net;

import com.telterio.d3.data.TelterioType;
import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.exception.telterioException;
import com.telterio.d3.parser.json.Parser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public interface AbstractHttpApi {

	/**	 
	 * Execute http request,handle exception and parse data	 
	 * @param httpRequest Request
	 * @param parser parser
	 * @return telterioType Data
	 */
	public abstract TelterioType doHttpRequest(HttpRequestBase httpRequest, Parser<? extends TelterioType> parser);

	/**	 
	 * CreateHttp GET Request
	 * @param url String URL
	 * @param nameValues Parameters
	 * @return	Request
	 */
	public abstract HttpGet createHttpGet(String url,
			NameValuePair... nameValues)throws telterioException;
	
	/**	 
	 * CreateHttp POST Request
	 * @param url String URL
	 * @param params Parameters
	 * @return Request
	 * @throws telterioAesException 
	 */
	public abstract HttpPost createHttpPost(String url, JSONObject params) throws JSONException, telterioAesException;
	
	/**
	 * Takes the target URL and a file path and returns the connection to post through.
	 */
	public abstract HttpURLConnection createHttpURLConnectionPost(URL url, String filePath) throws IOException;
}
