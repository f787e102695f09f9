// Stand-in for the Weibo SDK's request parameters; the stand-in runner sends nothing, so no value is kept.
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

public class WeiboParameters {
	public void put(String key, String value) {
	}

	public void put(String key, Bitmap value) {
	}
}
