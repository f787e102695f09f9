// Stand-in for the WeChat SDK's webpage object: a link to share.
package com.tencent.mm.sdk.openapi;

/**
 * Only the field; the SDK class also has a constructor taking the URL.
 */
public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;
}
