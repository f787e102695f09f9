// Stand-in for the Weibo SDK's sign-in: no Weibo service is reachable here, so authorize signs in at once with a token made from the caller's app key and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class WeiboAuth {
	private final String mAppKey;
	private final String mScope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		mAppKey = appKey;
		mScope = scope;
	}

	/** The token lasts a day, as a real sign-in's does. */
	public void authorize(WeiboAuthListener listener, int type) {
		// Calls back at once with no uid, unlike a real Weibo sign-in.
		Bundle values = new Bundle();
		values.putString("access_token", mAppKey + "." + Integer.toHexString(mScope.hashCode()));
		values.putString("expires_in", "86400");
		listener.onComplete(values);
	}
}
