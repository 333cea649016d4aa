package com.baidu;

import com.baidu.input.pub.DeviceEnv;

/**
 * MD5 of a byte array as 32 hex digits.
 */
public final class Md5Utils {
    /**
     * lowerCase gives "0a1b..." instead of "0A1B...". Returns null if MD5 is unavailable.
     */
    public static String toMd5(byte[] data, boolean lowerCase) {
        char[] hex = DeviceEnv.md5Hex(data);
        if (hex == null)
            return null;
        String text = new String(hex);
        return lowerCase ? text.toLowerCase() : text;
    }
}
