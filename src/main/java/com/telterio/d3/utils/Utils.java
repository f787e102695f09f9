/*
 * Grab bag of static helpers used across the app: IPv4 conversion, network state checks and a
 * settings prompt, Wi-Fi auth classification, cache file paths, package and device queries, and
 * text formatting. The path helpers cast the application context to CamApplication and take their
 * directories from it, so they work only inside this app's process.
 */
package com.telterio.d3.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.accounts.core.util.NetCheckUtil;
import com.qihoo360.accounts.utils.InputChecker;
import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.widget.CamAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具方法
 */
public class Utils {

	/**
	 * 点分 IPv4 转为低字节在前的 32 位整数, 非法时返回 -1
	 */
	public static long ipToLongR(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long res = 0;
		try {
			for (int i = 3; i >= 0; i--) {
				int b = Integer.parseInt(parts[i]);
				// This also rejects "-1", which parseInt accepts; an empty part, as in "1..2.3",
				// fails parsing instead.
				if (b < 0 || b > 255) {
					return -1;
				}
				res = (res << 8) | b;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return res;
	}

	public static String longToIP(long ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetCheckUtil.isNetworkAvailable(context);
	}

	public static boolean isMoblieNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 移动网络下使用 wap 接入点或代理
	 */
	public static boolean isWapNetwork(Context context) {
		if (!isMoblieNetwork(context)) {
			return false;
		}
		String extra = getActiveNetwork(context).getExtraInfo();
		// An APN name containing "wap" in any case is enough; otherwise a system default proxy
		// host counts.
		if (extra != null && extra.toLowerCase(Locale.US).contains("wap")) {
			return true;
		}
		return Proxy.getDefaultHost() != null;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 提示用户打开网络
	 */
	public static void showNetworkSettingDialog(final Context context, String message) {
		TelephonyManager sm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
		builder.setTitle(R.string.no_network_title);
		builder.setMessage(message == null ? context.getString(R.string.open_network) : message);
		RadioGroup options = null;
		// The option group is shown only when a SIM is present; without one, rg stays null and OK
		// always opens Wi-Fi settings.
		if (TelephonyManager.SIM_STATE_ABSENT != sm.getSimState()) {
			View optionsView = LayoutInflater.from(context).inflate(R.layout.item_network_setting_options, null);
			options = (RadioGroup) optionsView.findViewById(R.id.network_setting_group);
			builder.setView(optionsView);
		}
		final RadioGroup rg = options;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
				// NEW_TASK lets this start from a non-Activity context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (rg != null && rg.getCheckedRadioButtonId() == R.id.set_mobile_entry) {
					i.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
				}
				context.startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * 扫描结果的加密方式: 0 开放, 1 WEP, 2 WPA, 3 WPA2, 4 不支持(如 EAP)
	 */
	public static int getAuth(Wifi wifi) {
		String auth = wifi.getAUTH() == null ? "" : wifi.getAUTH().toUpperCase(Locale.US);
		// Order matters: "WPA2-EAP" must hit EAP first, and "WPA2" must be tested before "WPA",
		// which it contains. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives 3, and a null AUTH
		// reads as open.
		if (auth.contains("EAP")) {
			return 4;
		}
		if (auth.contains("WPA2") || auth.contains("RSN")) {
			return 3;
		}
		if (auth.contains("WPA")) {
			return 2;
		}
		if (auth.contains("WEP")) {
			return 1;
		}
		return 0;
	}

	public static int getAuth(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return 4;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			// PSK with the RSN protocol allowed counts as WPA2; otherwise it counts as WPA.
			return config.allowedProtocols.get(WifiConfiguration.Protocol.RSN) ? 3 : 2;
		}
		// Only the first WEP key slot is checked.
		if (config.wepKeys[0] != null) {
			return 1;
		}
		return 0;
	}

	public static String getFormatDate(long time) {
		// A new formatter is made on each call because SimpleDateFormat is not safe to share
		// across threads; time is in milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	public static JSONObject getThumbParams(String sn) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("sn", sn);
		return params;
	}

	/**
	 * 摄像头缩略图的缓存文件
	 */
	public static String getThumbPath(String sn, Context context, String ext) {
		return new File(((CamApplication) context.getApplicationContext()).getDevicesFile(), sn + ext).getPath();
	}

	/**
	 * 报警图片的缓存文件
	 */
	public static String getPreviewPath(String fileName, Context context) {
		return new File(((CamApplication) context.getApplicationContext()).getEventFile(), fileName).getPath();
	}

	public static String getImageFileCachePathFromUrl(String url, Context context) {
		// The file name is the URL's hash code in hex, so the same URL always maps to the same
		// cache file.
		return new File(((CamApplication) context.getApplicationContext()).getSDcacheDir(), Integer.toHexString(url.hashCode())).getPath();
	}

	/**
	 * 已下载的安装包比当前版本新
	 */
	public static boolean appPageIsExist(Context context) {
		CamApplication app = (CamApplication) context.getApplicationContext();
		File apk = new File(app.getSDcacheDir(), "360jia.apk");
		if (!apk.exists()) {
			return false;
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		// A cached installer that cannot be parsed, or that is not newer than the running version
		// code, reports false.
		return info != null && info.versionCode > app.getVersionCode(context);
	}

	public static int getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Missing metadata and a missing key both give 0.
			return ai.metaData == null ? 0 : ai.metaData.getInt(key);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * CPU 最高频率(kHz), 读不到时为 0
	 */
	public static int getMaxCpuFreq() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			try {
				return Integer.parseInt(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// A missing file, an empty file or unparsable text all end here as 0.
			return 0;
		}
	}

	public static boolean IsRoot() {
		// Only these two su locations are checked.
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	public static int convertDpToPixel(Context context, float dp) {
		// The cast truncates: 10 dp at density 1.5 gives 15, and 1.3 dp at density 1.5 gives 1
		// rather than 1.95.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isHCOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean isChineseChar(String str) {
		return InputChecker.hasChinese(str);
	}

	/**
	 * 着色的标签后接正文
	 */
	public static SpannableStringBuilder makeTextWithTag(String tag, int color, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(tag);
		// The span covers only the tag, and EXCLUSIVE_EXCLUSIVE keeps the appended text uncolored.
		builder.setSpan(new ForegroundColorSpan(color), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (text != null) {
			builder.append(text);
		}
		return builder;
	}

	/**
	 * 超过 maxLines 行时截断并以省略号结尾
	 */
	public static void ellipsizeString(final SpannableStringBuilder text, final TextView view, final int maxLines) {
		view.setText(text);
		// This is deferred with post because the layout is usually not built yet when setText
		// returns; a layout that is still null leaves the full text in place.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view.getLayout() == null || view.getLineCount() <= maxLines) {
					return;
				}
				int end = view.getLayout().getLineEnd(maxLines - 1);
				// One character before the end of line maxLines is dropped to make room for the
				// ellipsis: a line ending at offset 40 keeps 39 characters plus "…". Spans in the
				// kept part carry over.
				SpannableStringBuilder cut = new SpannableStringBuilder(text, 0, Math.max(0, end - 1));
				cut.append("\u2026");
				view.setText(cut);
			}
		});
	}

	public static void startBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK allows a non-Activity context; with no app able to open the URL, startActivity
		// throws ActivityNotFoundException.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
