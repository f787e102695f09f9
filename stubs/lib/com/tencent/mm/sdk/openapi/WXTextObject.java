// Stand-in for the WeChat SDK's text object: plain text to share.
package com.tencent.mm.sdk.openapi;

/**
 * Only the field; the SDK class also has a constructor taking the text.
 */
public class WXTextObject implements IMediaObject {
	public String text;
}
