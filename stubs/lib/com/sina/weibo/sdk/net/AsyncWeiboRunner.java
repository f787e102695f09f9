// Stand-in for the Weibo SDK's request runner: no Weibo service is reachable here, so every request reports an error.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {
	public static void requestAsync(String url, WeiboParameters params, String method, RequestListener listener) {
		// Fails synchronously; the SDK requests asynchronously.
		listener.onWeiboException(new WeiboException("Weibo is not reachable: " + url));
	}
}
