package com.baidu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.pub.ImeGlobals;

import java.io.UnsupportedEncodingException;

public final class KeyRegion extends ValueParser {
    public int[] keyCodes;
    public int flagsValue;
    public int mainImageId;
    public int[] keyStates;
    public Rect bounds = new Rect();
    public Rect defaultBounds = new Rect();
    public boolean hasDefault = false;
    public int shiftIndex;
    public int upperIndex;
    public int hintIndex;
    public int keyIndex;
    private String keyText;
    private String shiftText;
    private String upperText;
    public String hintText;
    public int bitmapIndexA;
    public int textIndex;
    public String tagName;
    public int labelIndex;
    private String labelText;
    public int codeValue;
    short heightLimit;
    private boolean hasExplicitBounds = false;
    private short[] codeTable = null;
    public boolean hasCodeTable = false;

    private final void parseCodeTable(byte[] key, int len) {
        short codeCount = (short) 0;
        for (int j = 0; j < len; j++) {
            if (key[j] == (byte) 95) {
                codeCount = (byte) (codeCount + 1);
            }
        }
        this.codeTable = new short[(codeCount << 1)];
        int slot = 0;
        short value = (short) 0;
        for (int j = 0; j < len; j++) {
            if (key[j] < 48 || key[j] > 57) {
                if (key[j] == 95) {
                    this.codeTable[slot] = value;
                    slot++;
                    value = (short) 0;
                } else if (key[j] == 124) {
                    this.codeTable[slot] = value;
                    slot++;
                    value = (short) 0;
                }
            } else {
                value = (short) ((short) (value * 10) + (key[j] & 15));
            }
        }
        if (value > (short) 0) {
            this.codeTable[slot] = value;
        }
    }

    public final int getIndexFor(byte type) {
        switch (type) {
            case 0:
                return this.textIndex;
            case 1:
                return this.shiftIndex;
            case 3:
                return this.upperIndex;
            case 4:
                return this.hintIndex;
            case 5:
                return this.textIndex;
            case 6:
                return this.codeValue;
            case 7:
                return this.labelIndex;
            default:
                return this.keyIndex;
        }
    }

    public final void drawKeys(Canvas canvas, Paint paint, Rect regionRect, int xOffset, byte skinStyle, int colorIndex) {
        int i;
        int yOffset = this.bounds.height() >> 2;
        if (this.keyCodes != null) {
            i = 0;
            while (i < 5) {
                if (this.keyCodes[i] == 0) {
                    return;
                }
                CharStyle cs = SkinTheme.skinManager.getEntry(this.keyCodes[i]);
                if (cs != null) {
                    layoutAt(regionRect, false, cs, this.keyStates[i]);
                    if (regionRect.width() > 0) {
                        regionRect.left += xOffset;
                        regionRect.right += xOffset;
                        boolean drawImages = !(skinStyle != (byte) 3 || (this.keyStates != null && this.keyStates[i] > 0 && this.keyStates[i] <= SkinTheme.colorCount && Math.abs(SkinTheme.scaledColors[(this.keyStates[i] << 1) + 1]) > yOffset));
                        if (drawImages) {
                            cs.drawContent(canvas, colorIndex, regionRect);
                        } else {
                            paint.setAlpha(255);
                            cs.drawWithState(canvas, paint, regionRect, false, (byte) 0);
                        }
                    }
                }
                i++;
            }
        }
    }

    public final void drawMain(Canvas canvas, Paint paint, boolean pressed, int xOffset, Rect regionRect, boolean skipSubKeys) {
        int i;
        CharStyle cs = SkinTheme.skinManager.getEntry(this.mainImageId);
        if (cs != null) {
            regionRect.set(this.bounds);
            regionRect.left += xOffset;
            regionRect.right += xOffset;
            cs.drawWithState(canvas, paint, regionRect, pressed, !pressed && SkinTheme.skinStyle != 0 ? (byte) 1 : (byte) 0);
        }
        if (!skipSubKeys) {
            if (this.keyCodes != null) {
                i = 0;
                while (i < 5) {
                    if (this.keyCodes[i] == 0) {
                        return;
                    }
                    CharStyle cs2 = SkinTheme.skinManager.getEntry(this.keyCodes[i]);
                    if (cs2 != null) {
                        layoutAt(regionRect, pressed, cs2, this.keyStates[i]);
                        if (regionRect.width() > 0) {
                            regionRect.left += xOffset;
                            regionRect.right += xOffset;
                            paint.setAlpha(255);
                            cs2.drawWithState(canvas, paint, regionRect, pressed, (byte) (SkinTheme.skinStyle == 0 ? 2 : 3));
                        }
                    }
                    i++;
                }
            }
        }
    }

    public final void layoutAt(Rect result, boolean isMain, CharStyle subKey, int offsetIndex) {
        if (this.keyCodes != null) {
            int[] resSize;
            if (subKey.text != null) {
                resSize = new int[]{1, subKey.textSize};
            } else {
                DrawFrame subRes;
                if (isMain) {
                    subRes = SkinTheme.skinManager.getSlotValue(subKey.pressedBitmapId);
                } else {
                    subRes = SkinTheme.skinManager.getSlotValue(subKey.bitmapId);
                }
                if (subRes == null) {
                    result.set(0, 0, 0, 0);
                    return;
                }
                resSize = subRes.getSize();
            }
            result.left = this.bounds.centerX() - (resSize[0] >> 1);
            result.top = this.bounds.centerY() - (resSize[1] >> 1);
            if (offsetIndex > 0 && offsetIndex <= SkinTheme.colorCount) {
                result.left += SkinTheme.scaledColors[offsetIndex << 1];
                result.top += SkinTheme.scaledColors[(offsetIndex << 1) + 1];
            }
            result.right = result.left + resSize[0];
            result.bottom = result.top + resSize[1];
        }
    }

    public final void copyFrom(KeyRegion other) {
        this.bounds.set(other.bounds);
        this.heightLimit = other.heightLimit;
    }

    public final void applyTag(int tag, byte[] data, int length) {
        switch (tag) {
            case 6:
                this.mainImageId = parseInt(data, length);
                return;
            case 7:
                this.keyCodes = parseIntList(data, length, 5);
                return;
            case 9:
                this.keyIndex = parseCharOrType(data, length);
                if (this.keyIndex == 65536 || this.keyIndex == 131072) {
                    try {
                        this.keyIndex += 2;
                        this.keyText = new String(data, 0, length, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                return;
            case 16:
                int[] values = parseIntList(data, length, 4);
                this.bounds.left = values[0];
                this.bounds.top = values[1];
                this.bounds.right = values[0] + values[2];
                this.bounds.bottom = values[1] + values[3];
                if (!this.hasExplicitBounds) {
                    this.defaultBounds.set(this.bounds);
                }
                this.heightLimit = (short) this.bounds.height();
                return;
            case 17:
            case 68:
                this.textIndex = parseCharOrType(data, length);
                if (this.textIndex == 65536 || this.textIndex == 131072) {
                    try {
                        this.textIndex += 0;
                        this.labelText = new String(data, 0, length, "UTF-8");
                        break;
                    } catch (UnsupportedEncodingException e2) {
                        break;
                    }
                }
                break;
            case 18:
                this.hintIndex = parseCharOrType(data, length);
                if (this.hintIndex == 65536 || this.hintIndex == 131072) {
                    try {
                        this.hintIndex += 4;
                        this.hintText = new String(data, 0, length, "UTF-8");
                        break;
                    } catch (Exception e3) {
                        break;
                    }
                }
                break;
            case 19:
                this.shiftIndex = parseCharOrType(data, length);
                if (this.shiftIndex == 65536 || this.shiftIndex == 131072) {
                    try {
                        this.shiftIndex++;
                        this.shiftText = new String(data, 0, length, "UTF-8");
                        break;
                    } catch (UnsupportedEncodingException e4) {
                        break;
                    }
                }
                break;
            case 20:
                this.upperIndex = parseCharOrType(data, length);
                if (this.upperIndex == 65536 || this.upperIndex == 131072) {
                    try {
                        this.upperIndex += 3;
                        this.upperText = new String(data, 0, length, "UTF-8");
                        break;
                    } catch (UnsupportedEncodingException e5) {
                        break;
                    }
                }
                break;
            case 21:
                this.flagsValue = parseCharOrType(data, length);
                return;
            case 22:
            case 66:
                this.codeValue = parseCharOrType(data, length);
                return;
            case 24:
                this.keyStates = parseIntList(data, length, 5);
                return;
            case 26:
                this.hasExplicitBounds = true;
                int[] defValues = parseIntList(data, length, 4);
                this.defaultBounds.left = defValues[0];
                this.defaultBounds.top = defValues[1];
                this.defaultBounds.right = defValues[0] + defValues[2];
                this.defaultBounds.bottom = defValues[1] + defValues[3];
                return;
            case 45:
                parseCodeTable(data, length);
                this.hasCodeTable = this.codeTable != null;
                return;
            case 67:
                this.labelIndex = parseCharOrType(data, length);
                return;
            case 93:
                this.tagName = new String(data, 0, length);
                this.codeValue = 983162;
                return;
            default:
                return;
        }
        this.hasDefault = true;
    }

    // Slots 0-4 hold digits, 5-9 lowercase letters, 10-14 other characters;
    // slot 15 counts all entries, slots 16-18 count each group.
    public final char[] buildCharSet(boolean uppercaseOnly) {
        char[] result = new char[20];
        for (int i = 0; i < 5; i++) {
            int code = getIndexFor((byte) i);
            if (code != 0 && (code & 983040) == 0) {
                if (code >= 48 && code <= 57) {
                    for (int j = 0; j < 5; j++) {
                        if (result[j] == '\u0000') {
                            result[j] = (char) code;
                            result[15] = (char) (result[15] + 1);
                            result[16] = (char) (result[16] + 1);
                            break;
                        }
                        if (result[j] == code) {
                            break;
                        }
                    }
                } else if (code >= 97 && code <= 122) {
                    if (uppercaseOnly) {
                        for (int j = 5; j < 10; j++) {
                            if (result[j] == '\u0000') {
                                result[j] = (char) code;
                                result[17] = (char) (result[17] + 1);
                                result[15] = (char) (result[15] + 1);
                                break;
                            }
                            if (result[j] == code) {
                                break;
                            }
                        }
                    }
                } else if (code < 65 || code > 90) {
                    for (int j = 10; j < 15; j++) {
                        if (result[j] == '\u0000') {
                            result[j] = (char) code;
                            result[15] = (char) (result[15] + 1);
                            result[18] = (char) (result[18] + 1);
                            break;
                        }
                        if (result[j] == code) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public final String getText(int index) {
        switch (index) {
            case 0:
                return this.labelText;
            case 1:
                return this.shiftText;
            case 3:
                return this.upperText;
            case 4:
                return this.hintText;
            default:
                return this.keyText;
        }
    }

    public final int getHeight() {
        if (this.heightLimit < this.bounds.height()) {
            return this.heightLimit;
        }
        return this.bounds.height();
    }

    public final void init(boolean dropKeyText) {
        if (this.keyCodes != null && this.keyStates == null) {
            this.keyStates = new int[5];
        }
        if (this.keyIndex == 0 && !this.hasDefault) {
            this.defaultBounds.set(0, 0, 0, 0);
        }
    }

    public final short resolveCode() {
        int len = this.codeTable.length;
        if (len == 2) {
            if (this.codeTable[0] < 48 && ImeGlobals.configFlags[this.codeTable[0]]) {
                return this.codeTable[1];
            }
            return (short) 0;
        }
        int cursor = 0;
        while (cursor < len) {
            if (this.codeTable[cursor] < 48 && ImeGlobals.configFlags[this.codeTable[cursor]]) {
                return this.codeTable[cursor + 1];
            }
            cursor += 2;
        }
        return (short) 0;
    }
}
