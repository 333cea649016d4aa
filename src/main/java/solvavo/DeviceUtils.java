/*
 * Static helpers that answer device questions for the rest of the app: whether this app's
 * accessibility service is on, whether touch exploration or a network connection is active, and
 * whether the device model appears on one of several fixed lists. The accessibility check first
 * compares two packages' signing-certificate hashes, which getSignatureSha1 computes and
 * bytesToHex formats. The two path fields are built once when the class is initialised.
 */
package solvavo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.StringResourceDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class DeviceUtils {
	/**
	 * Evaluated once at class initialisation; appDataDir is built from it, so both stay fixed for
	 * the life of the process.
	 */
	public static final String externalStorageDir = Environment
			.getExternalStorageDirectory().toString();
	public static final String appDataDir = externalStorageDir + File.separator
			+ "示例读屏";
	
	/**
	 * 判断是否开启无障碍服务
	 */
	public static int isAccessibilityServiceEnabled(Context context) {
		// If the named package is not installed, getSignatureSha1 returns null and the method
		// falls through to -1.
		String mVoiceBackSig = getSignatureSha1(context, "com.wellelor.voiceback");

		String appSig = getSignatureSha1(context, context.getPackageName());

		if (!TextUtils.isEmpty(mVoiceBackSig) && mVoiceBackSig.equals(appSig)) {
			String services = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (services == null) {
				return -1;
			}

			String packageName1 = context.getString(R.string.service_name);
			// indexOf is a substring search over the colon-separated list of enabled service
			// components, so a match anywhere counts. Either of the two configured names is enough
			// to return 1; an unset setting or no match gives -1.
			int packageIndex1 = services.indexOf(packageName1);
			String packageName2 = context.getString(R.string.service_name_2);
			int packageIndex2 = services.indexOf(packageName2);
			if (packageIndex1 >= 0 || packageIndex2 >= 0) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * 判断设备是否开启了accessibility touch exploration 功能
	 */
	public static boolean isTouchExplorationEnabled(Context context) {
		// Only below API 16 is the secure setting read and parsed, where a value of 1 means on.
		// From API 16 on, the method returns false without consulting the system.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			return Integer.parseInt(Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.TOUCH_EXPLORATION_ENABLED)) == 1;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否有网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			// Returns true as soon as any network reports CONNECTED. A missing service or a null
			// array both give false.
			NetworkInfo info[] = manager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Formats bytes as uppercase hex pairs joined by colons. Integer.toHexString sign-extends
	 * negative bytes, so 0xAB yields "ffffffab" and only the last two digits are kept, while 5
	 * yields "5" and is padded to "05". For {0x0A, 0xAB} the result is "0A:AB", and an empty array
	 * gives "".
	 */
	private static String bytesToHex(byte[] hash) {
		StringBuilder stringBuilder = new StringBuilder(hash.length * 2);
		for (int i = 0; i < hash.length; i++) {
			String str = Integer.toHexString(hash[i]);
			int length = str.length();
			if (length == 1) {
				str = "0" + str;
			}
			if (length > 2) {
				str = str.substring(length - 2, length);
			}
			stringBuilder.append(str.toUpperCase());
			if (i < hash.length - 1) {
				stringBuilder.append(':');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Hashes the DER encoding of the whole first signing certificate, not only its key, with SHA-1
	 * and returns the colon-separated hex form. Returns null when the package is not installed or
	 * the digest cannot be computed. Only signatures[0] is read, so any further signers are
	 * ignored.
	 */
	public static String getSignatureSha1(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		final byte[] rawCertBytes = packageInfo.signatures[0].toByteArray();
		InputStream input = new ByteArrayInputStream(rawCertBytes);
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		X509Certificate c = null;
		try {
			c = (X509Certificate) cf.generateCertificate(input);
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		try {
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			final byte[] publicKey = md.digest(c.getEncoded());
			final String hexString = bytesToHex(publicKey);
			return hexString;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 判断是否为RK30SDK设备
	 */
	public static boolean isRk30sdkDevice(){
		if (android.os.Build.MODEL.equalsIgnoreCase("rk30sdk")) {
			return true;
		}
		return false;
	}
	
	public static boolean isInBlacklistA(){
		// Exact, case-insensitive match of Build.MODEL against a fixed list. Seven of the eight
		// names in isInBlacklistB also appear here, so a device can be in both lists.
		String modelNames[] = {"sm-w2014","u w2014","c11","UNISTAR Q168","M678A","RK3026","P7","TW2015",
				"LenovoA588t","bm6788","HT","BAOYI","W909","noain x7-c","GiONEE W909","SM-G1600", "BIHEE A7+", "MIWANG M20", "Philips S351F"};
		for (int i = 0; i < modelNames.length; i++) {
			if (android.os.Build.MODEL.equalsIgnoreCase(modelNames[i])) {
				return true;
			}
		}
		return false;
	} 
	
	public static boolean isInBlacklistB(){
		String modelNames[] = {"BAOYI","noain x7-c","GiONEE W909", "SM-G1600","P7","BIHEE A7+", "lePhone K19", "MIWANG M20"};
		for (int i = 0; i < modelNames.length; i++) {
			if (android.os.Build.MODEL.equalsIgnoreCase(modelNames[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取资源ID对应的字符串
	 */
	public static String getResourceString(Context context, int id) {
		// Only delegates to StringResourceDecoder with the same context and id.
		return StringResourceDecoder.getDecryptedString(context, id);
	}
}
