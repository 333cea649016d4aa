/*
 * Holds per-key layout values that readAttribute fills from attribute lines, and resize scales the
 * position and size values to a new factor.
 */
package com.baidu;

/**
 * Layout values of keys in a keyboard layout.
 */
public final class KeyLayout extends ValueParser {
    public int textSize;
    public int width, height;
    public int radius;
    public int[] bounds = new int[4];

    public short marginLeft, marginTop;
    public short rowIndex;
    public short paddingLeft, paddingTop;
    public short cornerRadius;

    public final void readAttribute(int field, byte[] buffer, int size) {
        switch (field) {
            case 6: marginLeft = (short) parseInt(buffer, size); break;
            case 7: marginTop = (short) parseInt(buffer, size); break;
            case 31: height = parseInt(buffer, size); break;
            case 37: cornerRadius = (short) parseInt(buffer, size); break;
            case 38: radius = parseInt(buffer, size); break;
            // The parsed list replaces the default four-element array.
            case 42: bounds = parseIntList(buffer, size, 4); break;
            case 44: textSize = parseInt(buffer, size); break;
            case 52: rowIndex = (short) parseInt(buffer, size); break;
            case 58: paddingLeft = (short) parseInt(buffer, size); break;
            case 59: width = parseInt(buffer, size); break;
            case 63: paddingTop = (short) parseInt(buffer, size); break;
        }
    }

    public final void resize(float factor, float scaleFactor) {
        // Each product is cast back to int, truncating; height, margins, paddings, row index and
        // text size are left unscaled.
        bounds[0] *= factor;
        bounds[1] *= factor;
        bounds[2] *= factor;
        bounds[3] *= factor;
        width *= factor;
        radius *= factor;
        // The corner radius alone uses the second factor, and is truncated back to a short.
        cornerRadius *= scaleFactor;
    }
}
