/*
 * Base class with helpers that turn raw tag bytes into numbers, lists, colors and character codes.
 * Subclasses call them from their tag handlers. Every helper reads only the first length bytes,
 * and most skip bytes they don't recognise instead of failing.
 */
package com.baidu;

import java.util.ArrayList;
import java.util.List;

public abstract class ValueParser {
    /**
     * Digits accumulate into the current number, commas close it, and all other bytes are ignored.
     * Parsing stops once targetCount numbers are filled, and missing entries stay 0. For example,
     * "3,4" with a target of 4 gives {3,4,0,0}.
     */
    public static final int[] parseIntList(byte[] values, int size, int targetCount) {
        int[] results = new int[targetCount];
        int total = 0;
        int i = 0;
        int next = 0;
        int num = 0;
        while (true) {
            if (i >= size) {
                total = num;
                break;
            }
            byte b = values[i];
            if (b >= 48 && b <= 57 || b == 44) {
                if (b == 44) {
                    results[next] = num;
                    next++;
                    next = (byte) next;
                    if (next >= targetCount) {
                        break;
                    }
                    num = 0;
                } else {
                    num = (num * 10) + (b & 15);
                }
            }
            i++;
        }
        if (next < targetCount) {
            results[next] = total;
        }
        return results;
    }

    protected static final int[] parseSignedIntList(byte[] pairs, int length, int count) {
        int index = 0;
        int[] results = new int[count];
        int value = 0;
        boolean negative = false;
        int i = 0;
        while (i < length) {
            // A minus sign anywhere in a field makes the whole field negative when the next comma
            // or the end is reached. For example, "5,-2" gives {5,-2}. The result array must have
            // room for one more entry than the number of commas.
            if (pairs[i] == (byte) 45) {
                negative = true;
            }
            if (pairs[i] == (byte) 44) {
                if (negative) {
                    value = -value;
                    negative = false;
                }
                int index2 = index + 1;
                results[index] = value;
                index = index2;
                value = 0;
            } else if (((byte) 48) <= pairs[i] && pairs[i] <= ((byte) 57)) {
                value = ((value * 10) + pairs[i]) - 48;
            }
            i++;
        }
        if (negative) {
            value = -value;
        }
        results[index] = value;
        return results;
    }

    /**
     * Returns null for an empty string or when no words are found. A trailing word without a space
     * after it is still added.
     */
    public String[] splitWords(String str) {
        char[] content = str.toCharArray();
        int length = content.length;
        if (length <= 0) {
            return null;
        }
        List<String> items = new ArrayList();
        StringBuilder word = new StringBuilder();
        boolean lastSpace = true;
        int index = 0;
        while (index < length) {
            if (content[index] == ' ' && !lastSpace) {
                items.add(word.toString());
                word = new StringBuilder();
                lastSpace = true;
            } else {
                word.append(content[index]);
                lastSpace = false;
            }
            index = index + 1;
        }
        if (word.length() > 0) {
            items.add(word.toString());
        }
        int count = items.size();
        if (count <= 0) {
            return null;
        }
        String[] result = new String[count];
        int idx = 0;
        while (idx < count) {
            result[idx] = (String) items.get(idx);
            idx = (byte) (idx + 1);
        }
        return result;
    }

    protected final int parseInt(byte[] text, int length) {
        int value = 0;
        int i = 0;
        while (i < length) {
            if (text[i] >= 48 && text[i] <= 57) {
                value = (value * 10) + (text[i] & 15);
            }
            i = (byte) (i + 1);
        }
        return value;
    }

    /**
     * Letters A to F and a to f become 10 to 15 because the low nibble of the byte plus 9 is
     * taken, so 'B' gives 2+9=11. Parsing stops at the first byte that is not a hex digit.
     */
    protected final int parseHexColor(byte[] buf, int len) {
        int color = 0;
        int i = 0;
        while (i < len) {
            if (buf[i] >= (byte) 65 && buf[i] <= (byte) 70) {
                color = ((color << 4) + 9) + (buf[i] & 15);
            } else if (buf[i] >= (byte) 97 && buf[i] <= (byte) 102) {
                color = ((color << 4) + 9) + (buf[i] & 15);
            } else if (buf[i] < (byte) 48 || buf[i] > (byte) 57) {
                break;
            } else {
                color = (color << 4) + (buf[i] & 15);
            }
            i = (byte) (i + 1);
        }
        // Input of six bytes or fewer gets a fully opaque alpha, so "FF0000" gives 0xFFFF0000,
        // while eight bytes keep their own alpha.
        if (len <= 6) {
            return -16777216 | color;
        }
        return color;
    }

    // Returns the character code, a typed code (B/F prefix), 131072 for a 'Z' value or 65536 for multi-character text.
    protected final int parseCharOrType(byte[] text, int length) {
        if (text[0] == (byte) 90 && length > 2) {
            return 131072;
        }
        if (length == 1) {
            return text[0];
        }
        if (text[1] < (byte) 48 || text[1] > (byte) 57) {
            try {
                String name = new String(text, 0, length, "UTF-8");
                if (name.length() == 1) {
                    return name.charAt(0);
                }
                return 65536;
            } catch (Exception e) {
                return 0;
            }
        }
        // One or two digits after the prefix byte form the type, so "F12" gives 12|983040. A
        // prefix of 'B' instead combines the raw second byte with 720896.
        int type = text[1] & 15;
        if (length > 2 && text[2] >= (byte) 48 && text[2] <= (byte) 57) {
            type = (type * 10) + (text[2] & 15);
        }
        switch (text[0]) {
            case 66:
                return (text[1] & 255) | 720896;
            case 70:
                return type | 983040;
            default:
                return type;
        }
    }
}
