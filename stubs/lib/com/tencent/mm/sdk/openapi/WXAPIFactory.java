// Stand-in for the WeChat SDK's factory: an IWXAPI that finds WeChat through the package manager and sends shares to it by intent.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	private static final String WECHAT = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Always true here; the WeChat SDK registers the id with WeChat.
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return getWXAppSupportAPI() > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WECHAT, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				// Only a text share intent; the WeChat SDK hands WeChat the whole message,
				// thumbnail included.
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT).setType("text/plain")
						.putExtra(Intent.EXTRA_SUBJECT, msg.title).putExtra(Intent.EXTRA_TEXT, msg.description)
						.putExtra("scene", req.scene).putExtra("transaction", req.transaction)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (msg.mediaObject instanceof WXWebpageObject) {
					intent.putExtra("webpageUrl", ((WXWebpageObject) msg.mediaObject).webpageUrl);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
