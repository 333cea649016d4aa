/*
 * Stores phrase lists for several type codes in one file. Each record is one type byte, a two-byte
 * big-endian length, and that many bytes of UTF-8 text with lines joined by "\n". The file is read
 * into the static data array once, on the first call to either method. getLines scans the records
 * for the first one matching the type and splits it into lines. save writes the new record first,
 * copies every record of another type after it, and then replaces both the cached array and the
 * file.
 */
package com.baidu.input.ime.editor;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/*
 * 保存短句本
 */
public final class PhraseStore {

    // 是否加载
    private static boolean loaded;
    // 数据
    private static byte[] data;

    /**
     * 根据类型代号返回字符串数组
     * 
     * @param type
     *            选择的类型代号
     * @return 字符串数组
     */
    public static String[] getLines(byte type) {
        if (!loaded) {
            loaded = true;
            data = FileHelper.readFile(ImeGlobals.libDir + ResourceStrings2.fileNames[30], false);
        }
        String str = null;
        if (data != null) {
            if (data.length == 0) {
                return null;
            }
            for (int i = 0; i < data.length; ) {
                byte t = data[i++];
                // Combines two unsigned bytes into the length, high byte first; for example, 0x01
                // and 0x2C give 300.
                int l = ((data[i++] & 0XFF) << 8) | (data[i++] & 0XFF);
                if (l < 0) {
                    break;
                }
                // Records of other types are skipped by jumping over their content.
                if (type != t) {
                    i += l;
                } else {
                    try {
                        // The first matching record wins; a decoding failure also stops the scan
                        // and leads to a null return.
                        str = new String(data, i, l, "UTF-8");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            if (str == null) {
                return null;
            }
            return str.split("\n");
        }
        return null;
    }

    /**
     * 保存到本地
     * 
     * @param type
     *            代号
     * @param words
     *            数据
     */
    public static void save(byte type, String words) {
        byte[] newData = null;
        byte[] bytes = null;
        int len = 0;
        // A null or empty argument leaves len at 0, so no new record is written and the existing
        // record for this type is removed.
        if (words != null && words.length() > 0) {
            try {
                bytes = words.getBytes("UTF-8");
                len = bytes.length;
            } catch (Exception e) {
            }
        }
        int newLen = 0;
        if (!loaded) {
            loaded = true;
            data = FileHelper.readFile(ImeGlobals.libDir + ResourceStrings2.fileNames[30], false);
        }
        newLen = data != null ? data.length : 0;
        // Leaves room for the three header bytes; when len is 0 they go unused and are trimmed off
        // below.
        newData = new byte[newLen + len + 3];
        int index = 0;
        if (len > 0) {
            newData[index++] = type;
            newData[index++] = (byte) (len >> 8);
            newData[index++] = (byte) len;
            System.arraycopy(bytes, 0, newData, index, len);
            index += len;
        }
        // 复制其他类型的记录（类型1字节 + 长度2字节 + 内容）
        for (int i = 0; i < newLen; ) {
            byte t = data[i++];
            // Leaves i on the low length byte, so the header can be copied from positions i-1 and
            // i before moving on.
            int l = data[i++] << 8 | (data[i] & 0xFF);
            if (type != t) {
                newData[index++] = t;
                newData[index++] = data[i - 1];
                newData[index++] = data[i++];
                System.arraycopy(data, i, newData, index, l);
                i += l;
                index += l;
            } else {
                // Steps past the low length byte, then the content, dropping the old record of the
                // same type.
                i++; // 跳过一个
                i += l;
            }
        }
        // Trims the buffer to the bytes written and replaces the cached array, so a later getLines
        // sees the new contents without reading the file again.
        data = new byte[index];
        System.arraycopy(newData, 0, data, 0, index);
        FileHelper.writeFile(ImeGlobals.libDir + ResourceStrings2.fileNames[30], data);
    }
}
