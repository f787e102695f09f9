// Stand-in for the update library's manager: checks update.zip against the server's MD5, unpacks update.ini and lists its packages.
package com.qihoo360.mobilesafe.updatev3;

import android.content.Context;

import com.qihoo360.mobilesafe.updatev3.model.DownloadPackageInfo;
import com.qihoo360.mobilesafe.updatev3.model.UpiniParsedResult;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * update.ini holds one section per package, with the keys versioncode, url, force (0/1) and description.
 */
public class UpdateV3Manager {
	private final IPlatform mPlatform;
	private final File mFilesDir;
	private String mServerMd5;
	private final List<DownloadPackageInfo> mPackages = new ArrayList<DownloadPackageInfo>();

	public UpdateV3Manager(IPlatform platform, String sdCacheDir, String filesDir) {
		mPlatform = platform;
		mFilesDir = new File(filesDir);
	}

	/** md5 is the server's reply: the hex MD5 of its update.zip. */
	public boolean needDownloadIni(byte[] md5, File localZip) {
		mServerMd5 = new String(md5, StandardCharsets.US_ASCII).trim().toLowerCase();
		return !mServerMd5.equals(md5Hex(localZip));
	}

	/** A new zip must match the MD5 given to needDownloadIni; it then replaces the local zip. */
	public boolean parseUpdateIni(Context context, File newZip, File localZip, String iniName) {
		mPackages.clear();
		try {
			if (newZip != null) {
				if (!md5Hex(newZip).equals(mServerMd5)) {
					return false;
				}
				Files.copy(newZip.toPath(), localZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			File ini = new File(mFilesDir, iniName);
			try (ZipFile zip = new ZipFile(localZip)) {
				ZipEntry entry = zip.getEntry(iniName);
				if (entry == null) {
					return false;
				}
				Files.copy(zip.getInputStream(entry), ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			UpiniParsedResult result = mPlatform.parseUpdateIni(ini.getPath());
			if (result == null) {
				return false;
			}
			for (Map<String, String> section : result.sections.values()) {
				DownloadPackageInfo dpi = new DownloadPackageInfo();
				dpi.versionCode = Integer.parseInt(section.get("versioncode"));
				dpi.url = section.get("url");
				dpi.force = Integer.parseInt(section.get("force"));
				dpi.description = section.get("description");
				mPackages.add(dpi);
			}
			return true;
		} catch (IOException | NumberFormatException e) {
			mPackages.clear();
			return false;
		}
	}

	public List<DownloadPackageInfo> getDowloadPackages() {
		return mPackages;
	}

	private static String md5Hex(File file) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}
}
