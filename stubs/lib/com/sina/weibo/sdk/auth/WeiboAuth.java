// Stand-in for the Weibo SDK's sign-in: no Weibo service is reachable here, so every sign-in reports an error.
package com.sina.weibo.sdk.auth;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	public void authorize(WeiboAuthListener listener, int type) {
		listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
	}
}
