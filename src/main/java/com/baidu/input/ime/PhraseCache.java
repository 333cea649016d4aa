/*
 * Keeps statistics for words the user picks, in two memory buffers loaded from and saved to one
 * file run through cipher AESDecrypt/AESEncrypt. The index buffer holds one entry per distinct
 * word, and the data buffer holds 9-byte timestamped records that point back to entries by number.
 * recordWord is the main path: it trims the word, checks it against hashes of the pks table, then
 * finds or adds an index entry. It raises that entry's count through updateFrequency and appends a
 * record. lastWord, lastResult and matchOffset carry state from one call to the next.
 * flushIfNeeded writes the file after 1024 recorded characters or when forced.
 */
package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 *  常用词属性
 */
public final class PhraseCache {
    /**
     * Byte 0 holds the entry count; each entry is a 4-byte big-endian hash, a length byte, that
     * many bytes of word, and a 12-byte data area read as six big-endian 16-bit values.
     */
    private byte[] indexBuffer = null;  // 检索表缓冲
    /**
     * Records of 9 bytes: entry number, seconds as four little-endian bytes, and layer as four
     * little-endian bytes.
     */
    private byte[] dataBuffer = null; // 数据缓冲

    private int indexLength = 0;    // 检索表缓冲已使用空间大小，Bytes
    private int dataLength = 0; //数据缓冲已使用空间大小，Bytes
    private char[] charBuffer = new char[ 64 ]; // 临时字符数组，用于写入词组
    private String lastWord; // 上次用户点击的词
    private int lastResult; // 保存recordWord函数返回的结果以使连续输入的同一词组不产生额外副作用
    /**
     * Index offset of the found or added entry's data area; updateFrequency reads its count there.
     */
    private int matchOffset; // 当前词条数据区位置，供updateFrequency使用，0表示无效
    private int dirtyBytes; // 记录当前写入了多少字数
    private Context mContext;
    private int[] wordHashes; // PKS表词组Hash
    private byte[] hashLengths; // PKS表词组长度

    /** 主要是一次性将词组存入内存, 转储时一次性写入磁盘 */
    public PhraseCache(Context context) {
        mContext = context;
        resetState();
        init();
        loadHashes();
    }

    /** 初始化索引和数据缓冲区 */
    private final void init() {
        // 先初始化索引区数据
        indexBuffer = new byte[18432];
        dataBuffer = new byte[92160];
        matchOffset = 0;
        dirtyBytes = 0;
        indexLength = 1; // 首字节保存词条数
        dataLength = 0;

        byte[] cacheData = FileHelper.readFile(ImeGlobals.libDir
                + ResourceStrings2.fileNames[35], false);
        if (cacheData == null) {
            return;
        }
        cacheData = ImeGlobals.cipher.AESDecrypt(cacheData);
        if (cacheData == null) {
            return;
        }
        // 将字节数组初始化成indexBuffer, dataBuffer数据
        try {
            // Walks the entries only to find where the index ends; an entry with n word bytes
            // takes 17 + n bytes.
            int tempIndex = cacheData[0] & 0xFF; // 词条数
            int index = 1;
            for (int i = 0; i < tempIndex; i++) {
                index += 4; //hash
                index += cacheData[index] & 0xFF; // 词组
                index ++; // 词组长度
                index += 12;  // 12字节数据区
            }
            indexLength = index;
            System.arraycopy(cacheData, 0, indexBuffer, 0, indexLength);
            int recordLength = cacheData.length - indexLength;
            if (recordLength < 9) {
                return;
            }
            // Trailing bytes that do not make a whole record are dropped; for example, 95 bytes
            // after the index keep 90, or ten records.
            dataLength = recordLength / 9 * 9;
            System.arraycopy(cacheData, indexLength, dataBuffer, 0,
                    dataLength);
        } catch (Exception e) {
            // A short or malformed file leaves an empty index and no records, though some bytes
            // may already have been copied into indexBuffer.
            indexLength = 1;
            dataLength = 0;
        }
    }

    /** 存储常用词文件 */
    private final void flush() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

        try {
            // The file layout is simply the index followed by the records, which is how init
            // splits it on load.
            baos.write(indexBuffer, 0, indexLength);
            baos.write(dataBuffer, 0, dataLength);
        } catch (Exception e) {
        }
        byte[] targetData = baos.toByteArray();

        try {
            baos.close();
        } catch (Exception e) {
        }

        if (targetData != null) {
            targetData = ImeGlobals.cipher.AESEncrypt(targetData);
            FileHelper.writeFile(ImeGlobals.libDir
                    + ResourceStrings2.fileNames[35], targetData);
        }
        dirtyBytes = 0;
    }

    /** 将PKS表读入内存 用来查找用户点击的词是否在PKS表中*/
    private void loadHashes() {
        // 将PKS表读入内存
        String[] pks = FileHelper.readCharTable(mContext, "pks");
        if (pks != null && pks.length > 0) {
            int count = pks.length;
            wordHashes = new int[count];
            hashLengths = new byte[count];
            for (int i = 0; i < count; i++) {
                wordHashes[i] = pks[i].hashCode();
                hashLengths[i] = (byte) pks[i].length();
                pks[i] = null;
            }
        }
    }

    /** Clean状态标志 */
    private void resetState() {
        this.lastWord = ""; //$NON-NLS-1$
        this.lastResult = -1;
        matchOffset = 0;  // 无效偏移置0
    }

    /**
     * 取得指定词条序号的记录数据
     * @param canId 词条序号
     * @param count 最多取得的记录数量，不超过512
     * @return 每条记录8字节，成功返回记录数据；没有匹配记录返回空
     */
    public final byte[] getRecords(int canId, int count) {
        if (canId < 0 || count <= 0) {
            return null;
        }
        if (count > 512) {
            count = 512;
        }
        byte[] stubData = new byte[count * 8];
        int index = 0;
        int stubCount = 0;
        for (int i = 0; i < dataLength; i += 9) {
            // Only the low byte of the entry number is compared, matching the single byte
            // appendRecord stores.
            if ((short) (dataBuffer[i] & 0xFF) == canId) {
                // The entry-number byte is skipped, so each returned 8 bytes are the timestamp and
                // layer.
                System.arraycopy(dataBuffer, i + 1, stubData, index, 8);
                index += 8;
                count--;
                stubCount++;
                if (count == 0) {
                    break;
                }
            }
        }
        if (stubCount == 0) {
            return null;
        }
        // 合并数据
        byte[] candData = new byte[stubCount * 8];
        System.arraycopy(stubData, 0, candData, 0, candData.length);
        return candData;
    }

    /**
     * 在索引表中查找给定Hash的词条
     * @param hash Hash码
     * @param pos 存放该词条数据区中的六个16位值
     * @return 词条序号，未找到返回-1
     */
    public final int lookupIndex(int hash, int[] pos) {
        byte h3 = (byte) (hash >> 24);
        byte h2 = (byte) (hash >> 16);
        byte h1 = (byte) (hash >> 8);
        byte h0 = (byte) hash;
        short index = -1; // 词条序号
        int offset = 1; // 跳过头上的词条计数
        while (offset < indexLength) {
            index++;
            if (h3 == indexBuffer[offset] && h2 == indexBuffer[offset + 1]
                    && h1 == indexBuffer[offset + 2]
                    && indexBuffer[offset + 3] == h0) {
                // 找到了
                offset += 4; // hash
                // The length byte is read signed; word lengths here stay at or below 64.
                int dataOffset = offset + indexBuffer[offset] + 1; // 跳过长度和词组
                // 由于固定为六个值，作一循环处理
                for (int j = 0; j < 6 * 2; j += 2) {
                    // pos must hold at least six ints; each value is two index bytes, high byte
                    // first.
                    pos[j >> 1] = ((indexBuffer[dataOffset] & 0xFF) << 8)
                            | (indexBuffer[dataOffset + 1] & 0xFF);
                    dataOffset += 2;
                }
                return index;
            }
            offset += 4; // hash
            offset += indexBuffer[offset] + 1 + 12; // 跳过长度、词组和数据区
        }
        return -1;
    }

    /**
     * 更新常用词保存
     * @param cand 用户在候选区中点击的候选词汇
     * @return 如果是PKS范围内的，返回PKS表中的序号加1；如果非PKS范围内的，返回0；词组无效返回-2
     */
    public final int recordWord(String cand) {
        if (cand == null) {
            matchOffset = 0; // 设为无效
            return -2; // 重来
        }
        cand = cand.trim(); // 刨去填充的空格
        if (cand.length() == 0 || cand.length() > 64) {
            matchOffset = 0; // 设为无效
            return -2; // 重来
        }
        int hash = cand.hashCode();
        // A word with the same hash as the last recorded one returns the cached result, so picking
        // the same word twice in a row is counted once.
        if (hash == lastWord.hashCode()) {
            return lastResult; // 直接返回原状态
        }
        // 在PKS表格里查找这个词组
        boolean isPKS = false;
        if (wordHashes != null && hashLengths != null) {
            for (int i = 0; i < wordHashes.length; ++i) {
                // A match needs both the hash and the length to agree, since only those two are
                // kept from the pks table.
                if (hash == wordHashes[i] && cand.length() == hashLengths[i]) {
                    isPKS = true;
                    lastResult = i + 1; // 偏移，避免为零
                    break;
                }
            }
        }
        if (!isPKS) {
            lastResult = 0;
        }
        lastWord = cand; // 更新最后一次统计的
        int utc = (int) (System.currentTimeMillis() / 1000); // 当前秒数，从1970算起
        // 更新dirtyBytes
        dirtyBytes += cand.length();

        boolean found = false;
        int offset;
        int index = -1; // 词条序号

        byte h3 = (byte) (hash >> 24);
        byte h2 = (byte) (hash >> 16);
        byte h1 = (byte) (hash >> 8);
        byte h0 = (byte) hash;

        offset = 1; // 首字节为词条数
        while (offset < indexLength) {
            index++;
            index = (short) index;
            if (h3 == indexBuffer[offset] && h2 == indexBuffer[offset + 1]
                    && h1 == indexBuffer[offset + 2]
                    && indexBuffer[offset + 3] == h0) {
                // 找到了，跳到数据区
                offset += 4; // hash
                offset += indexBuffer[offset] + 1;
                found = true;
                break;
            } else {
                // 换到下一个词项
                offset += 4; // hash
                offset += indexBuffer[offset] + 1 + 12; // 跳过长度、词组和数据区
            }
        }

        if (found) {
            matchOffset = offset; // 词频存储位置
            short freq = (short) updateFrequency((byte) 0, cand);
            // Once the count passes 512, or updateFrequency returns -1 at its cap, the count is
            // still saved but no record is appended.
            if (index == -1 || freq <= 0 || freq > 512) {
                return lastResult;
            }
        } else {
            // 添加新词
            if ((indexBuffer[0] & 0xFF) >= 255) { // 直接返回
                return lastResult;
            }
            // For example, a two-character word needs 4 + 1 + 2 + 12 = 19 bytes of index space.
            if (indexLength + (cand.length() + 4 + 1 + 12) >= 18432) {
                // 添加四个字节的Hash，一字节的词组长度，再加上单词长度及12字节数据区的空间
                return lastResult; // 没空间了不处理了
            }
            indexBuffer[0]++;
            indexBuffer[indexLength++] = h3;
            indexBuffer[indexLength++] = h2;
            indexBuffer[indexLength++] = h1;
            indexBuffer[indexLength++] = h0;
            offset = indexLength++;
            indexBuffer[offset] = (byte) cand.length();
            // 具体将数据放入Buffer里为了供搜索后返回使用
            Arrays.fill(charBuffer, (char)0);
            cand.getChars(0, cand.length(), charBuffer, 0);
            for (int j = 0; j < cand.length(); j++) {
                // Only the low 8 bits of each char are kept; lookups rely on the hash, not on
                // these bytes.
                indexBuffer[indexLength++] = (byte) charBuffer[j];
            }
            matchOffset = indexLength; // 词频存储位置
            // 将数据区填零
            for (int j = 0; j < 12; j++) {
                indexBuffer[indexLength++] = 0;
            }
            // 刚添加时，频率为一
            indexBuffer[matchOffset + 1] = 1;
            // The loop left index at the last existing entry, so adding one gives the new entry's
            // number, 0 for an empty table.
            index = (short) (index + 1);
            if (index == -1) {
                return lastResult;
            }
        }
        appendRecord((short) index, utc, 0);
        return lastResult;
    }

    /**
     * 增加频率值
     * @param offset 从词条数据区起始位置后移多少
     * @param cand 要检测的候选词，以确保查找无误
     * @return 增加后新的频率值，查找失败或已达到上限则传回-1
     */
    public final int updateFrequency(byte offset, String cand) {
        if (matchOffset == 0 || lastWord == null) { // 当前没选中该词
            return -1;
        }
        // recordWord sets lastWord before calling this, so its own calls pass this check.
        if (cand.hashCode() != lastWord.hashCode()) {
            return -1;
        }
        int pos = matchOffset + offset;
        int freq = ((indexBuffer[pos] & 0xFF) << 8)
                | (indexBuffer[pos + 1] & 0xFF);
        freq++;
        // The count stops at 32499; a call that would reach 32500 leaves it unchanged and returns
        // -1.
        if (freq >= 32500) {
            freq = -1;
        } else {
            indexBuffer[pos] = (byte) (freq >> 8);
            indexBuffer[pos + 1] = (byte) freq;
        }
        return freq;
    }

    /**
     * 增加一个记录
     * @param word 词组下标
     * @param utc UTC时间，当前时间
     * @param layer 层数
     */
    private final void appendRecord(final short word, final long utc,
            final long layer) {
        // 添加记录
        if (dataLength + 9 > 92160) {
            return;
        }
        // Entry numbers stay below 255, so one byte holds them.
        dataBuffer[dataLength++] = (byte) word;
        // 4 Bytes.
        dataBuffer[dataLength++] = (byte) utc;
        dataBuffer[dataLength++] = (byte) (utc >> 8);
        dataBuffer[dataLength++] = (byte) (utc >> 16);
        dataBuffer[dataLength++] = (byte) (utc >> 24);
        // 4 Bytes.
        dataBuffer[dataLength++] = (byte) layer;
        dataBuffer[dataLength++] = (byte) (layer >> 8);
        dataBuffer[dataLength++] = (byte) (layer >> 16);
        dataBuffer[dataLength++] = (byte) (layer >> 24);
    }

    public final void flushIfNeeded(boolean force) {
        if (force || dirtyBytes >= 1024) {
            flush();
        }
    }

    /** 存储信息被重置时Clean使用 */
    public final void clear() {
        dirtyBytes = 0;
        // Only memory is reset; the file keeps its old contents until the next flush overwrites
        // it.
        indexBuffer[0] = 0;
        indexLength = 1; // 首字节为词条数
        dataLength = 0;
        resetState();
    }

    public final int getLastResult() {
        return lastResult;
    }

}
