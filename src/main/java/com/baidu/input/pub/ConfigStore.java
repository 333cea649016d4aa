/*
 * Keeps settings in a fixed-size byte array backed by a file, plus an optional 3072-byte secondary
 * block saved as record 2 through FileHelper. Callers read and write little-endian bytes, shorts
 * and longs at fixed offsets. Each write adds to a counter, and flush saves a block only when
 * forced or once its counter passes 128. The constructor loads either the 2900-byte main layout or
 * the 1024-byte compact layout, replacing a missing or wrong-sized file with a zeroed buffer. A
 * code stored at offset 0 decides whether updateVersionCode or resetToDefaults wipes and
 * reinitialises the data.
 */
package com.baidu.input.pub;

import android.content.Context;

import com.baidu.input.R;
import java.io.File;

public final class ConfigStore {
    /**
     * Main buffer, 2900 or 1024 bytes depending on the mode; an out-of-range offset throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] data;
    /**
     * Stays null until resetToDefaults loads or creates it; the secondary accessors assume it is
     * set.
     */
    private byte[] secondaryData;
    /**
     * Bytes changed since the last save of the main buffer; flush saves once this exceeds 128.
     */
    private short writeCount = 0;
    private short secondaryWriteCount;
    private String filePath;

    public ConfigStore(boolean compactMode) {
        if (!compactMode) {
            filePath = ImeGlobals.libDir + ResourceStrings2.fileNames[0];
            loadSettings();
        } else {
            filePath = ImeGlobals.libDir + ResourceStrings2.fileNames[50];
            loadCompactData();
        }
    }

    /**
     * Indices below 5 pass through unchanged and larger ones shift up by 7, so 4 maps to 4 and 5
     * to 12; no input yields 5 to 11.
     */
    public static final int remapIndex(int archIndex) {
        return archIndex >= 5 ? archIndex + 7 : archIndex;
    }

    private final void loadSettings() {
        data = FileHelper.readFile(filePath, false);
        boolean needReset = data == null;
        if (!needReset) {
            needReset = data.length != 2900;
        }
        // A fresh main buffer gets offset 22 set to 1 plus the defaults from initMainDefaults;
        // only its two writeByte calls are counted in writeCount.
        if (needReset) {
            data = new byte[2900];
            data[22] = 1;
            initMainDefaults();
        }
    }

    private final void loadCompactData() {
        data = FileHelper.readFile(filePath, false);
        boolean needReset = data == null;
        if (!needReset) {
            needReset = data.length != 1024;
        }
        if (needReset) {
            data = new byte[1024];
        }
    }

    public final void writeLong(short offset, long value) {
        for (short i = 0; i < 8; ++i) {
            // Least significant byte first: 258 is stored as 2, 1, then six zeros.
            data[offset + i] = (byte)(value & 255L);
            value >>= 8;
        }
        writeCount = (short)(writeCount + 8);
    }

    public final void flush(boolean forceAll) {
        // A forced save also resets the counter, so the next automatic save waits for another 129
        // counted bytes.
        if (forceAll || writeCount > 128) {
            writeCount = 0;
            FileHelper.writeFile(filePath, data);
        }
        if (secondaryData != null && (forceAll || secondaryWriteCount > 128)) {
            secondaryWriteCount = 0;
            FileHelper.writeRecord((byte)2, secondaryData);
        }
    }

    public final void writeByte(int pos, int value) {
        data[pos] = (byte)value;
        ++writeCount;
    }

    public final void writeShort(int pos, int value) {
        // Values outside 0 to 32000 are dropped without any write, so incrementShort stops at
        // 32000.
        if (value >= 0 && value <= 32000) {
            data[pos + 0] = (byte)value;
            data[pos + 1] = (byte)(value >> 8);
            writeCount = (short)(writeCount + 2);
        }
    }

    /**
     * Digits build a decimal number and each '.' multiplies it by 10, so "1.2.3" gives 1, 10, 102,
     * 1020, 10203; other characters are skipped. When the result differs from the long at offset
     * 0, the first 1024 bytes are zeroed and the new code is stored.
     */
    public final void updateVersionCode(String version) {
        int code = 0;
        int len = version.length();
        for (int i = 0; i < len; ++i) {
            int c = version.charAt(i);
            if (c >= 48 && c <= 57) {
                c -= 48;
                code = code * 10 + c;
            } else if (c == 46) {
                code *= 10;
            }
        }
        long last = readLong((byte)0);
        if (last != (long)code) {
            for (int i = 0; i < 1024; ++i) {
                data[i] = 0;
            }
            writeLong((byte)0, code);
        }

    }

    /**
     * Parses version as updateVersionCode does. On a changed code it clears offsets 256 to 1924,
     * writes defaults, copies an asset, deletes listed files, stores the new code and saves; on an
     * unchanged code it only loads record 2 if not yet loaded. In both paths a secondary block
     * still missing afterwards is created empty.
     */
    public final void resetToDefaults(String version, Context context) {
        int code = 0;
        int len = version.length();
        for (int i = 0; i < len; ++i) {
            int c = version.charAt(i);
            if (c >= 48 && c <= 57) {
                c -= 48;
                code = code * 10 + c;
            } else if (c == 46) {
                code *= 10;
            }
        }
        long last = readLong((byte)0);
        if (last != (long)code) {
            for (int i = 256; i <= 1924; ++i) {
                data[i] = 0;
            }
            data[1800] = 1;
            data[1801] = 1;
            data[1891] = 5;
            data[1885] = 5;
            data[1886] = 5;
            data[1887] = 3;
            data[1889] = 5;
            data[1890] = 1;
            data[1834] = 1;
            writeShort(1892, 1440);
            data[1881] = 3;
            // Stores a time 1728000000 ms (20 days) before now.
            writeLong((short)1864, System.currentTimeMillis() - 1728000000L);
            data[1836] = 1;
            data[1835] = 3;
            data[1839] = 1;
            data[1880] = 1;
            data[1838] = 1;
            data[1704] = 1;
            byte[] asset = FileHelper.readAsset(context,
                    ResourceStrings2.fileNames[48]);
            // Count the leading 'f' bytes of the asset; eight of them skip the copy.
            int i = 0;
            if (asset != null) {
                while (i < 8 && asset[i] == 102) {
                    ++i;
                }
            }
            // Copying happens unless the asset begins with eight 'f' bytes; the asset is then
            // written under fileNames[28], and under its own name only if that file does not exist
            // yet.
            if (i != 8) {
                FileHelper.writeFile(ImeGlobals.libDir
                        + ResourceStrings2.fileNames[28], asset);
                String path = ImeGlobals.libDir + ResourceStrings2.fileNames[48];
                if (!new File(path).exists()) {
                    FileHelper.writeFile(path, asset);
                }
            }

            data[1811] = 1;
            data[1813] = 1;
            data[1814] = 1;
            data[1815] = 1;
            data[1808] = 30;
            data[1809] = 0;
            data[1806] = 30;
            data[1807] = 0;
            // Incremented rather than set, so this byte counts version changes and turns negative
            // after 127.
            ++data[2150];
            String[] fileList = context.getResources().getStringArray(R.array.config_asset_files);
            int cleanCount = fileList.length;
            // Offset 34 holds a time in seconds that is written only while it is zero; on that
            // first run every listed file is deleted, while later resets keep the last two entries
            // of the array.
            if (readLong((short)34) == 0L) {
                writeLong((byte)34, System.currentTimeMillis() / 1000L);
            } else {
                cleanCount -= 2;
            }

            for (int i2 = 0; i2 < cleanCount; ++i2) {
                context.deleteFile(fileList[i2]);
            }

            File svrFile = context
                    .getFileStreamPath(ResourceStrings2.fileNames[13]);
            if (svrFile != null && svrFile.exists()) {
                svrFile.delete();
            }

            // The code is written before the forced flush so it is saved with the defaults; if
            // secondaryData is still null here, only the main file is written.
            writeLong((byte)0, code);
            flush(true);
        } else if (secondaryData == null) {
            secondaryData = FileHelper.findRecord((byte)2);
        }

        if (secondaryData == null) {
            initSecondaryData();
        }

    }

    public final long readLong(short offset) {
        long result = 0L;
        for (short i = 0; i < 8; ++i) {
            // Inverse of writeLong: byte i contributes its value shifted left by 8 times i bits.
            result += (long)(data[offset + i] & 255) << ((int)i << 3);
        }
        return result;
    }

    public final void addToSecondaryShort(short index, int delta) {
        writeSecondaryShort(index, readSecondaryShort(index) + delta);
    }

    public final void incrementSecondaryShort(short pos) {
        writeSecondaryShort(pos, readSecondaryShort(pos) + 1);
    }

    public final void writeSecondaryShort(short pos, int value) {
        if (value >= 0 && value <= 32000) {
            secondaryData[pos + 0] = (byte)value;
            secondaryData[pos + 1] = (byte)(value >> 8);
            secondaryWriteCount = (short)(secondaryWriteCount + 2);
        }
    }

    public final int readSecondaryShort(short pos) {
        int low = secondaryData[pos + 0] & 255;
        int high = (secondaryData[pos + 1] & 255) << 8;
        return high | low;
    }

    public final void incrementEntry(byte group, int entryId) {
        if (group > 0 && group <= 14) {
            // Groups 1 to 14 each start a run of 88 bytes from offset 256, so group 2 entry 5
            // lands at 88 + 256 + 5 = 349; only the low 16 bits of entryId are used.
            incrementByteSaturating((group - 1) * 88 + 256
                    + (entryId & 65535));
        }
    }

    public final boolean readBoolean(int pos) {
        return data[pos] != 0;
    }

    public final byte readByte(int pos) {
        return data[pos];
    }

    public final void incrementShort(int pos) {
        writeShort(pos, readShort(pos) + 1);
    }

    public final int readShort(int pos) {
        int low = data[pos + 0] & 255;
        int high = (data[pos + 1] & 255) << 8;
        return high | low;
    }

    public final void incrementByteSaturating(int pos) {
        int b = data[pos] & 255;
        // Stops at 255 so the counter never wraps to 0; a byte already at 255 is not counted as a
        // write.
        if (b < 255) {
            ++b;
            data[pos] = (byte)b;
            ++writeCount;
        }
    }

    public final boolean decrementByte(int pos) {
        // Bytes are signed, so stored values 128 to 255 read as negative and are left unchanged
        // with false returned.
        if (data[pos] > 0) {
            --data[pos];
            ++writeCount;
            return true;
        }
        return false;
    }

    public final void writeBoolean(int pos, boolean value) {
        if (value) {
            data[pos] = 1;
        } else {
            data[pos] = 0;
        }
        ++writeCount;
    }

    public final void initMainDefaults() {
        if (ImeGlobals.isGestureEnabled) {
            data[128] = 17;
        } else {
            data[128] = 16;
        }

        // Of offsets 129 to 139, 131 and 137 get 1; 130, 132, 133, 136, 138 and 139 get 0; 129,
        // 134 and 135 get 17.
        for (int i = 129; i <= 139; ++i) {
            if (i != 130 && i != 132 && i != 133 && i != 136 && i != 138
                    && i != 139) {
                data[i] = (byte)(i != 131 && i != 137 ? 17 : 1);
            } else {
                data[i] = 0;
            }
        }

        data[26] = 1;
        data[27] = 2;
        writeByte(24, 111);
        writeByte(25, 15);
        float ratio;
        // Offsets 30 and 31 get the codes for keyPosY/keyPosX and its inverse, in an order that
        // isLocked swaps. A zero coordinate gives 0 (code 2) and infinity (code 6), and both zero
        // give NaN, which maps to 3.
        if (ImeGlobals.isLocked) {
            ratio = (float)ImeGlobals.keyPosY / (float)ImeGlobals.keyPosX;
            data[30] = toRatioCode(ratio);
            ratio = (float)ImeGlobals.keyPosX / (float)ImeGlobals.keyPosY;
            data[31] = toRatioCode(ratio);
        } else {
            ratio = (float)ImeGlobals.keyPosX / (float)ImeGlobals.keyPosY;
            data[30] = toRatioCode(ratio);
            ratio = (float)ImeGlobals.keyPosY / (float)ImeGlobals.keyPosX;
            data[31] = toRatioCode(ratio);
        }

        data[157] = 0;
        data[158] = 33;
        data[156] = 32;
        // Repeats the three bytes at 156 to 158 at offsets 160 and 164.
        System.arraycopy(data, 156, data, 160, 3);
        System.arraycopy(data, 156, data, 164, 3);

        for (int i = 0; i < 17; ++i) {
            data[180 + i] = 0;
        }

        for (int i = 0; i < 4; ++i) {
            data[68 + i] = 0;
        }

    }

    public final void initSecondaryData() {
        // Setting the counter to the block size makes the next flush save the new block even
        // without forceAll.
        secondaryWriteCount = 3072;
        secondaryData = new byte[3072];
    }

    /**
     * Thresholds step down: 1.75 or more gives 6, 1.64 gives 5, 1.58 gives 4; 0.625 or less gives
     * 2 and anything between gives 3. For example 1.6 gives 4 and 0.6 gives 2.
     */
    public final byte toRatioCode(float ratio) {
        if (ratio >= 1.75D) {
            return 6;
        }
        if (ratio >= 1.64D) {
            return 5;
        }
        if (ratio >= 1.58D) {
            return 4;
        }
        return (byte)(ratio <= 0.625D ? 2 : 3);
    }
}
