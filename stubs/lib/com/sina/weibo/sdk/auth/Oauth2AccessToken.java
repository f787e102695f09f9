// Stand-in for the Weibo SDK's access token: token, uid, refresh token and expiry time.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private final String mToken;
	private long mExpiresTime;
	private String mRefreshToken = "";
	private String mUid = "";

	/** expiresIn is in seconds from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken(values.getString("access_token", ""), values.getString("expires_in"));
		token.mRefreshToken = values.getString("refresh_token", "");
		token.mUid = values.getString("uid", "");
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getToken() {
		return mToken;
	}

	public String getUid() {
		return mUid;
	}
}
