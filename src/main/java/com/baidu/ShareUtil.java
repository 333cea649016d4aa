/*
 * Shares an existing image file by starting an ACTION_SEND intent aimed at a fixed target package.
 * It can also check the installed version of that same package. Every failure, such as a missing
 * file, an unknown target code or an exception while starting, yields false instead of throwing.
 */
package com.baidu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.input.pub.ImeGlobals;

import java.io.File;

public class ShareUtil {

	public static final boolean shareImage(final String fileurl) {
		return shareToApp(fileurl, (byte) 0);
	}

	private static boolean fileExists(String fileurl) {
		File f = new File(fileurl);
		return f != null && f.exists();
	}

	/**
	 * Exceptions from building or starting the intent, for example when no activity matches it,
	 * are swallowed and reported as false.
	 */
	private static final boolean shareToApp(String fileurl, byte appName) {
		if (fileExists(fileurl)) {
			try {
				Intent intent = buildShareIntent(appName, fileurl);
				if (intent != null) {
					ImeGlobals.imeService.startActivity(intent);
					return true;
				}
			} catch (Exception ex) {
			}
		}
		return false;
	}

	private static final Intent buildShareIntent(byte appName, String fileurl) {
		String packageName = null;
		// Only codes 0 and 1 map to a package; any other code returns null, so the share fails.
		switch (appName) {
			case 0:
				packageName = "com.tencent.mobileqq";
				break;
			case 1:
				packageName = "com.qzone";
				break;
		}
		Intent shareIntent = null;
		if (packageName != null) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage(packageName);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileurl)));
			// NEW_TASK lets startActivity run from the context in ImeGlobals.imeService, which is
			// outside any activity task.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			shareIntent.setType("image/*");
		}
		return shareIntent;
	}

	/**
	 * Parses versionName as major.minor and ignores further parts. "4.2.1" gives major 4 and minor
	 * 2 and passes, any major above 4 passes, and "4.1" or "3.9" fail. A name without a dot, a
	 * non-numeric part or a missing package returns false.
	 */
	public static boolean isQQVersionSupported() {
		try {
			PackageInfo info = ImeGlobals.imeService.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
			String version = info.versionName;
			if (version != null && version.contains(".")) {
				try {
					String major = version.substring(0, version.indexOf("."));
					String minor = version.substring(version.indexOf(".") + 1);
					if (minor.contains(".")) {
						minor = minor.substring(0, minor.indexOf("."));
					}
					Integer minorV = Integer.valueOf(minor);
					Integer majorV = Integer.valueOf(major);
					if (majorV > 4) {
						return true;
					} else if (majorV == 4) {
						if (minorV >= 2) {
							return true;
						}
					}
					return false;
				} catch (Exception ex) {
					return false;
				}
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
