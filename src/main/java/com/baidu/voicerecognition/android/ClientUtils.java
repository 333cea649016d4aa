package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helpers shared by the voice client: message types, sample arithmetic and device facts.
 */
final class ClientUtils {

	private static Context appContext;

	static void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Status and error codes keep their group in the high 16 bits: 0 for plain status, 65536 for
	 * network status, and ERROR_CLIENT, ERROR_RECORDER, ERROR_NETWORK, ERROR_SERVER for errors.
	 * For example 262146 belongs to 262144.
	 */
	static int getMessageType(int what) {
		return what & 0xFFFF0000;
	}

	/**
	 * Number of samples recorded in the given time on one channel; the sample format does not
	 * change the count. For example 32 ms at 16000 Hz is 512 samples.
	 */
	static int millisToSamples(int millis, int sampleRate, int audioFormat) {
		return (int) ((long) millis * sampleRate / 1000L);
	}

	static boolean supports16kSampleRate() {
		return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True on a connected Wi-Fi network, where uploads use small buffers and quick resends.
	 */
	static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The platform field of a request: system, model, release and API level joined by '&', then
	 * the version of the host app once init has run.
	 */
	static String getPlatform() {
		String platform = "Android&" + Build.MODEL + "&" + Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
		if (appContext != null) {
			try {
				platform += "&" + appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// the running app is always installed; nothing to add otherwise
			}
		}
		return platform;
	}

	/**
	 * Highest clock of the first CPU in kHz, or 0 when the system does not tell.
	 */
	static int getMaxCpuFrequency() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = reader.readLine();
			return line == null ? 0 : Integer.parseInt(line.trim());
		} catch (IOException e) {
			return 0;
		} catch (NumberFormatException e) {
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private ClientUtils() {
	}
}
