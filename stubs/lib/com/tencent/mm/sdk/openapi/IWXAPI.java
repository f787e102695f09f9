// Stand-in for the WeChat SDK's API handle: hands shares to an installed WeChat app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The installed WeChat's API level (its version code), 0 without WeChat. */
	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
