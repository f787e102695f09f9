/*
 * Supplies the update framework with device and app facts through IPlatform. It answers from
 * Android services, from the Utils helpers and from native INI parsing. Its only lasting state is
 * the "update_rate" preference file, which matchRate uses to keep each rollout decision. Methods
 * that test a package report 1 or 0, and failures fall back to 0 or "".
 */
package com.telterio.updatev3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.telterio.d3.utils.Utils;
import com.qihoo360.mobilesafe.updatev3.IPlatform;
import com.qihoo360.mobilesafe.updatev3.model.UpiniParsedResult;

import java.util.Locale;
import java.util.Random;

public class PlatformFunctions implements IPlatform{
	private Context mContext;
	
	public PlatformFunctions(Context context)
	{
		// Keeps the application context, so holding it does not keep the caller's activity alive.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public String getVersion() {
		return getPackageVersion(mContext.getPackageName());
	}

	@Override
	public int getCid() {
		return Utils.getMetaValue(mContext, "360FAMILY_CHANNEL");
	}

	@Override
	public int getUiVersion() {
		// A fixed UI version; it does not change at run time.
		return 100;
	}

	@Override
	public String getImei() {
		return Utils.getIMEI(mContext);
	}

	@Override
	public int getCpu() {
		return Utils.getMaxCpuFreq();
	}

	@Override 
	public int hasRooted() {
		return Utils.IsRoot()?1:0;
	}

	@Override
	public String getLocale() {
		Locale locale = mContext.getResources().getConfiguration().locale;
		return locale.toString();
	}

	@Override
	public int getWifi() {
        boolean isWifiConn = false;
        // Wifi counts only when a wifi network is present and connected; a null NetworkInfo gives
        // 0.
        ConnectivityManager connecManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkINfo = connecManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkINfo != null) {
            isWifiConn = networkINfo.isConnected();
        }
		return isWifiConn?1:0;
	}

	@Override
	public int matchRate(int rate) {
		int res = 0;
		if(null == mContext){
			return res;
		}
		String rateNamePref = "update_rate";
		// Results are kept per rate value, so the random draw happens once for each distinct rate
		// and later calls return the stored answer.
		SharedPreferences sharePref = mContext.getSharedPreferences(rateNamePref, Context.MODE_PRIVATE);
		String rateName = String.valueOf(rate);
		
		if(sharePref.contains(rateName)){
			res = sharePref.getInt(rateName, 0);
		}else{
			res = 0;
			Random r = new Random();
			// nextInt(100) gives 0 to 99, so rate works as a percentage: with rate 30, draws 0 to
			// 29 give 1. A rate of 0 always gives 0, and a rate of 100 or more always gives 1.
			int randNum = r.nextInt(100);
			if(rate > randNum){
				res = 1;
			}
			SharedPreferences.Editor editor = sharePref.edit();
			editor.putInt(rateName, res);
			//一定要提交否则不生效
			editor.commit();
		}
		return res;
	}

	@Override
	public int getPackageExists(String pkgname) {
		boolean res = false;
		// A null or empty name skips the lookup and gives 0.
		if (pkgname != null && !TextUtils.isEmpty(pkgname)) {
			PackageManager pm = mContext.getPackageManager();
			if (pm == null) {
				return 0;
			}

			PackageInfo pkginfo = null;
			try {
				// A missing package throws NameNotFoundException, which is swallowed, so pkginfo
				// stays null and the method returns 0.
				pkginfo = pm.getPackageInfo(pkgname, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			res = (pkginfo != null);
		}
		
		return res ? 1 : 0;
	}

	@Override
	public String getPackageVersion(String pkgname) {
		String ver = "";
		if (pkgname != null && !TextUtils.isEmpty(pkgname)) {
			PackageManager pm = mContext.getPackageManager();
			if (pm == null) {
				return ver;
			}
			try 
			{
				PackageInfo pkginfo = pm.getPackageInfo(pkgname, 0);
				// Any failure, including a missing package, leaves ver as "", and getVersion
				// returns that too.
				ver = pkginfo.versionName;
			}
			catch (Exception e) {
			}
		}		
		return ver;
	}

	@Override
	public UpiniParsedResult parseUpdateIni(String upini) {
		return UpdateNative.parseUpdateIniNative(upini);
	}

	/**
	 * Always returns the same fixed code, whatever the device's location.
	 */
	@Override
	public String getCityCode() {
		// TODO 获取城市代码
		return "010";
	}

}
