/*
 * Writes formatted log lines only at or above a fixed ERROR threshold. Each line is tagged with
 * the simple class name of the given object, or of the Class passed itself.
 */
package com.wellelor.clip;

import android.util.Log;

import java.util.IllegalFormatException;

public class LogUtils {

	private static int logLevel = Log.ERROR;

	public static void log(Object obj, int level, String format, Object... args) {

		// With the threshold at ERROR (6), DEBUG (3) through WARN (5) are dropped, while ERROR and
		// ASSERT pass.
		if (level < logLevel) {
			return;
		}

		String objLog = "LogUtils";

		if (obj != null) {
			Class<?> c;
			if (obj instanceof Class<?>) {
				c = (Class<?>) obj;
			} else {
				c = obj.getClass();
			}
			objLog = c.getSimpleName();
		}

		try {
			Log.println(level, objLog, String.format(format, args));
		} catch (IllegalFormatException e) {
			Log.e("LogUtils", "Bad formatting string: \"" + format + "\"", e);
		}
	}

	public static int getLogLevel() {
		return logLevel;
	}

}
