/*
 * Holds one drawable piece: its source rectangle, an optional padding rectangle, and a nine-patch,
 * bitmap and color set by other code, plus an alpha that is lowered while composing. readAttribute
 * fills the rectangles from attribute lines, updateAlpha and getAlpha work as a pair, and clean
 * releases the bitmap and drops the rectangles.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.pub.ImeGlobals;

/**
 * Image area, nine-patch, bitmap and alpha of a drawable frame.
 */
public final class DrawFrame extends ValueParser {
    public Rect rect = new Rect();
    public NinePatch ninePatch = null;
    public int color = 0;
    public Rect paddingRect;
    public Bitmap bitmap;
    private short alpha = 0; // 0 means fully opaque.

    public final void readAttribute(int field, byte[] buf, int size) {
        int[] value;
        switch (field) {
            case 3:
                // The four numbers are x, y, width and height: "10,20,30,40" gives left 10, top
                // 20, right 40, bottom 60.
                value = parseIntList(buf, size, 4);
                rect.left = value[0];
                rect.top = value[1];
                rect.right = rect.left + value[2];
                rect.bottom = rect.top + value[3];
                break;
            case 25:
                value = parseIntList(buf, size, 4);
                // A fresh rectangle replaces any earlier padding each time the field is read.
                paddingRect = new Rect();
                paddingRect.left = value[0];
                paddingRect.top = value[1];
                paddingRect.right = paddingRect.left + value[2];
                paddingRect.bottom = paddingRect.top + value[3];
                break;
        }
    }

    /**
     * Sets a reduced alpha when composing is true and resets it otherwise.
     */
    public final void updateAlpha(boolean composing) {
        if (composing) {
            // Once lowered, the alpha stays until updateAlpha(false) resets it.
            if (alpha != 0) return;
            if (ninePatch == null) {
                // A bitmap-only frame gets a fixed 0x88; with neither a nine-patch nor a bitmap
                // the alpha stays 0 and getAlpha reports 255.
                if (bitmap != null) alpha = 0x88;
                return;
            }
            // Scales the alpha of the color.
            final int abyte = color >> 24 & 0xFF;
            // Example: a color alpha of 0xFF gives 0x88 * 255 >> 8 = 135; alphas of 0x88 or less
            // leave the value at 0, so the frame stays opaque.
            if (abyte > 0x88) alpha = (short) (0x88 * abyte >> 0x08);
        } else {
            alpha = 0x00;
            return;
        }
    }

    /**
     * Releases the rects and the bitmap.
     */
    public final void clean() {
        // rect is null afterwards, so getSize must not be called on a cleaned frame.
        rect = null;
        paddingRect = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        ninePatch = null;
    }

    /**
     * Gets key alpha.
     */
    public final int getAlpha() {
        return alpha == 0 ? 255 : alpha;
    }

    public final int[] getSize() {
        final int[] size = {rect.width(), rect.height()};
        // Compound assignment casts the scaled size back to int, truncating any fraction.
        if (ImeGlobals.fontScale != 1) {
            size[0] *= ImeGlobals.fontScale;
            size[1] *= ImeGlobals.fontScale;
        }
        return size;
    }
}
