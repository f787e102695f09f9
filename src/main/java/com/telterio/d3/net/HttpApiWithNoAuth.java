/*
 * Sends requests through the base class's plain HTTP client on port 80, with no client
 * certificate. doHttpRequest hands off directly to executeHttpRequest, which never throws and
 * returns a parsed result, an error object or null.
 */
package com.telterio.d3.net;

import android.content.Context;

import com.telterio.d3.data.TelterioType;
import com.telterio.d3.parser.json.Parser;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * http call without auth, support get and post method.
 * 
 *
 */
public class HttpApiWithNoAuth extends HttpApi {
	
	public HttpApiWithNoAuth(Context context, String version){
		super(context, version);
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
