/*
 * Holds the view mode, bounds rectangle and keyboard skin name of the theme bar, starting from the
 * current theme's bar values so attributes that are not read keep them. readAttribute fills these
 * from attribute lines, init loads the named KeyboardLayoutParser skin, and applyOrientation turns
 * the mode into the global skin type and tablet setting.
 */
package com.baidu;

import android.graphics.Rect;

import com.baidu.input.pub.ImeGlobals;

/**
 * Mode, bounds and keyboard skin of the current theme.
 */
public final class ViewConfig extends ValueParser {
    private String skinName;                // Name of the keyboard skin to load.
    public int mode = 0;
    public KeyboardLayoutParser skin;       // Keyboard skin loaded from skinName.
    public Rect bounds = new Rect();

    public ViewConfig() {
        // Copies settings from old config if any.
        ViewConfig bar;
        if (SkinTheme.current != null && (bar = SkinTheme.current.bar) != null) {
            mode = bar.mode;
            // The rectangle is copied so changes here leave the previous config's bounds alone.
            bounds = new Rect(bar.bounds);
            skinName = bar.skinName;
        }
    }

    public final void readAttribute(int field, byte[] buffer, int size) {
        switch (field) {
            case 4: mode = parseInt(buffer, size); break;
            case 16: {          // x, y, width, height.
                int[] array = parseIntList(buffer, size, 4);
                bounds.left = array[0];
                bounds.top = array[1];
                // Stored as x, y, width and height: "0,100,480,60" gives right 480 and bottom 160.
                bounds.right = array[0] + array[2];
                bounds.bottom = array[1] + array[3];
            }
            break;

            case 62: skinName = new String(buffer, 0, size); break;
        }
    }

    /**
     * Loads the skin named in the config.
     */
    public final void init() {
        if (skinName != null) {
            skin = KeyboardLayoutParser.load(skinName);
            // The skin is initialized right after loading; skin stays null when no name is known.
            skin.init();
        }
        if (bounds == null) {
            bounds = new Rect();
        }
    }

    /**
     * Stores the skin type and tablet flag of the current mode.
     * @return whether the skin type is other than 2.
     */
    public final boolean applyOrientation() {
        int orientation;
        boolean isTablet;
        // Odd modes 1 and 3 give skin type 1, even modes 2 and 4 give 2, modes 3 and 4 are
        // tablets, and any other mode gives 0; mode 4 therefore stores 2 with tablet set and
        // returns false.
        switch (mode) {
            case 1:
                orientation = 1;
                isTablet = false;
                break;
            case 2:
                orientation = 2;
                isTablet = false;
                break;
            case 3:
                orientation = 1;
                isTablet = true;
                break;
            case 4:
                orientation = 2;
                isTablet = true;
                break;
            default:
                orientation = 0;
                isTablet = false;
        }
        ImeGlobals.skinType = (byte) orientation;
        ImeGlobals.isTablet = isTablet;
        return orientation != 2;
    }
}
