/*
 * Holds one key or animation frame: size, pivot, bounds, timing, visibility flags, a key code and
 * optional condition pairs, all filled by readAttribute from attribute lines. init supplies zeroed
 * arrays for anything not read, while getConditionValue and isVisible evaluate the entry against
 * global flags in ImeGlobals.
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;

/**
 * Represents a key object in a keyboard layout object in an input skin.
 */
public final class KeyEntry extends ValueParser {
    // Pairs of a config flag index and the value used when that flag is set.
    private short[] conditionValues = null;
    /**
     * getConditionValue reads conditionValues without a null check, so callers test this flag
     * first.
     */
    public boolean hasConditions = false;

    public int[] size;            // [0]: width; [1]: height.
    public int[] pivot;           // [0]: x; [1]: y.
    public int[] bounds;
    public int alphaIndex;

    public int startTime, endTime;

    // Bit 1 and bit 2 select in which state the key is visible, see isVisible().
    public byte visibilityFlags = 1;

    public int key;

    /**
     * Parses numbers separated by '_' and '|' into conditionValues.
     * @param value_type text to parse
     * @param end length of the text
     */
    private final void parseConditions(byte[] value_type, int end) {
        // Counts the pairs.
        byte centery = 0;
        // One '_' marks one pair, so the array holds two shorts per '_'.
        for (int i = 0; i < end; i++) {
            if (value_type[i] == '_') centery++;
        }
        // Example: "3_7|5_9" has two '_', giving length 4, which fills to {3, 7, 5, 9}.
        conditionValues = new short[centery << 1];

        // Fills in the values.
        int index = 0;
        short temp = 0;
        for (int i = 0; i < end; i++) {
            // Bytes that are neither digits nor separators are skipped without ending the current
            // number.
            if (value_type[i] < '0' || value_type[i] > '9') {
                if (value_type[i] == '_') {
                    conditionValues[index] = temp;
                } else if (value_type[i] == '|') {
                    conditionValues[index] = temp;
                } else {
                    continue;
                }
                index++;
                temp = 0;
            } else {
                temp *= 10;
                // Masking an ASCII digit with 0xF yields its value, so '7' adds 7.
                temp += value_type[i] & 0xF;
            }
        }
        // The last number has no separator after it and is stored here; a trailing 0 needs no
        // store because the array starts zeroed.
        if (temp > 0) conditionValues[index] = temp;
    }

    public void readAttribute(int field_, byte[] buf, int size) {
        switch (field_) {
            case 11: this.size = parseSignedIntList(buf, size, 2); break;
            case 5: pivot = parseIntList(buf, size, 2); break;
            case 64: key = parseCharOrType(buf, size); break;
            case 6: startTime = parseInt(buf, size); break;
            case 7: endTime = parseInt(buf, size); break;
            case 42: bounds = parseSignedIntList(buf, size, 4); break;
            case 65: visibilityFlags = (byte) parseInt(buf, size); break;
            case 61: alphaIndex = parseInt(buf, size); break;
            // The flag is true after any parse, even when no '_' is found and the array is empty.
            case 45: parseConditions(buf, size); hasConditions = conditionValues != null; break;
        }
    }

    /**
     * Initializes fields with default values.
     */
    public final void init() {
        if (size == null) size = new int[2];
        if (pivot == null) pivot = new int[2];
        if (bounds == null) bounds = new int[4];
    }

    /**
     * Gets condition value according to current configurations.
     */
    public final short getConditionValue() {
        int s = conditionValues.length;
        // Two elements take a direct test; longer lists return the value of the first pair whose
        // flag is set, and 0 means no flag matched.
        if (s == 2) {
            if (ImeGlobals.configFlags[conditionValues[0]]) return conditionValues[1];
        } else {
            for (int i = 0; i < s; i += 2) {
                if (ImeGlobals.configFlags[conditionValues[i]]) return conditionValues[i + 1];
            }
        }
        return 0;
    }

    /**
     * Is the key visible with current info.
     */
    public final boolean isVisible() {
        // Bit 1 decides when neither isDictLoaded nor isVibrateOn is set, bit 2 otherwise; the
        // default of 1 shows the key only in the first state, and 3 shows it in both.
        return !(ImeGlobals.isDictLoaded || ImeGlobals.isVibrateOn) ? ((visibilityFlags & 1) > 0)
            : ((visibilityFlags & 2) > 0);
    }
}
