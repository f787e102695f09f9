/*
 * Sends requests through the HTTPS client that the base class builds from the asset key and trust
 * stores. doHttpRequest hands off directly to executeHttpRequest.
 */
package com.telterio.d3.net;

import android.content.Context;

import com.telterio.d3.data.TelterioType;
import com.telterio.d3.parser.json.Parser;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * http call with basic auth, support get and post method.
 * 
 *
 */
public class HttpApiWithBasicAuth extends HttpApi {
	
	public HttpApiWithBasicAuth(Context context, String version)
			throws Exception {
		// Throws if the stores cannot be loaded or the SSL factory cannot be built.
		super(context, true, version);
	}
	   

	/**	 
	 * Execute http request,handle exception and parse data	 
	 * @param httpRequest Request
	 * @param parser parser
	 * @return telterioType Data
	 */
	@Override
	public TelterioType doHttpRequest(HttpRequestBase httpRequest,
			Parser<? extends TelterioType> parser) {
		return executeHttpRequest(httpRequest, parser);
	}
}
