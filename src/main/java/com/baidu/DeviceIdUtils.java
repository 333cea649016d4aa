package com.baidu;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers for the stat parameters. Each returns "" rather than null when the id is not
 * available, so callers can build strings from it directly.
 */
public final class DeviceIdUtils {
    // IMEI, or "" without a phone or without permission to read it
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm != null ? tm.getDeviceId() : null;
            return id != null ? id : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    // the IMEI, or the Android id on a device that has none
    public static String getDeviceID(Context context) {
        String id = getIMEI(context);
        return id.length() > 0 ? id : getAndroidId(context);
    }
}
