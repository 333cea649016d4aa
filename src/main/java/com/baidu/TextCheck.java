package com.baidu;

/**
 * Tells which short texts read before the cursor are not ordinary characters, so the speech
 * output names them instead of looking them up in the character tables.
 */
public final class TextCheck {

    /**
     * True for a line break written as CR LF and for a single character outside the basic plane
     * (an emoji or other surrogate pair), which take two UTF-16 units but are one key stroke.
     */
    public static boolean isSpecialKey(String text) {
        if (text == null || text.length() != 2) {
            return false;
        }
        if (text.equals("\r\n")) {
            return true;
        }
        return Character.isSurrogatePair(text.charAt(0), text.charAt(1));
    }
}
