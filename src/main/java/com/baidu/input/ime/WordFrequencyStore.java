/*
 * Keeps a count of how often each word was entered on each keyboard layer, in one fixed 8192-byte
 * table that is stored as a file. Each entry holds a length byte, a layer byte, the chars as
 * big-endian 16-bit values and a 2-byte big-endian count. The first zero length byte ends the
 * list. recordWord scans the entries in order and either raises a matching count or appends a new
 * entry with count 1. flushIfNeeded writes the whole table once 512 characters have been recorded
 * and then reloads it. exportWords turns the entries into text grouped by layer.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

/**
 *  用户输入的单词及频率顺序存储
 */
public final class WordFrequencyStore {
    private String filePath; // 指定文件路径
    private int updateCount; // 总共更新了多少数据
    private byte[] data; // 词频记录数据
    private char[] charBuffer;

    public WordFrequencyStore() {
        filePath = ImeGlobals.libDir + ResourceStrings2.fileNames[37];
        init();
    }

    private void init() {
        data = FileHelper.readFile(filePath, false);
        if (data != null) {
            // A file of any other size is discarded and a zeroed table is used.
            if (data.length != 8192) {
                data = null;
            }
        }
        if (data == null) {
            data = new byte[8192];
        }
        charBuffer = new char[16]; // 最多16个字符
        updateCount = 0;
    }

    /**
     * 对给定词频等级加1
     * @param word 要更新的词项
     * @param layer 词项在键盘中所在的层次，1~14
     */
    public final void recordWord(final String word, final byte layer) {
        if (data == null || charBuffer == null) {
            return; // 缓冲区不存在
        }
        if (word == null) {
            return; // 参数非法
        }
        if ((layer <= 0) || (layer > 14)) {
            return; // 参数非法
        }
        final int wordLength = word.length();
        // Longer words are rejected before getChars, which would overflow the 16-char buffer.
        if (wordLength > 16) {
            return; // 太长不予存储
        }
        word.getChars(0, wordLength, charBuffer, 0);
        boolean found = false;
        int index = 0;
        while (index < 8192 && index >= 0) {
            if (data[index] == 0) {
                // 未分配空间, 在此添加新词
                if ((index + (wordLength << 1) + 4) > 8192) {
                    return; // 装不下了
                }
                data[index++] = (byte) wordLength;
                data[index++] = layer;
                for (int i = 0; i < wordLength; ++i) {
                    data[index++] = (byte) (charBuffer[i] >> 8);
                    data[index++] = (byte) charBuffer[i];
                }
                data[index++] = 0;
                data[index] = 1;
                found = true;
            } else {
                byte wordLen = data[index++];
                byte wordLev = data[index++];
                final int charStart = index;
                // Length and layer must both match, so the same word on two layers keeps two
                // counts.
                found = wordLen == wordLength && wordLev == layer;
                for (int i = 0; i < wordLen && found; ++i) {
                    char c = (char)(((data[index++] & 0xFF) << 8)
                            | (data[index++] & 0xFF));
                    found = c == charBuffer[i];
                }
                if (found) {
                    int freq = ((data[index++] & 0xFF) << 8)
                            | (data[index] & 0xFF);
                    // Counts stop rising at 32000.
                    if (freq < 32000) { // 越界保护
                        freq++;
                    }
                    // index points at the low count byte, so it steps back to write the high byte
                    // and then forward again.
                    data[--index] = (byte) (freq >> 8);
                    data[++index] = (byte) freq;
                } else { // 跳过该词
                    // chars(2B*n)+freq(2B)
                    index = charStart + (wordLen << 1);
                    index += 2;
                }
            }
            if (found) {
                updateCount += wordLength;
                break;
            }
        }
    }

    /**
     * 存储词频文件
     * @param force 是否强制存储
     */
    public final void flushIfNeeded(boolean force) {
        // A forced call with nothing recorded writes nothing.
        if (force || updateCount >= 512) {
            if (updateCount > 0) {
                updateCount = 0;
                FileHelper.writeFile(filePath, data);
                // Reloading reads back the file just written, so a short or failed write leaves a
                // fresh zeroed table.
                init(); // 重新载入
            }
        }
    }

    /**
     * Export word data into String-Builders w.r.t. its layer type.
     * Each one in String-Builders is saved word like 'word freq'.
     * If there is no file, all entries are null.
     * @return array of String-Builder indexed by layer
     */
    public final StringBuilder[] exportWords() {
        // There are 18 slots, indexed directly by each entry's layer byte; each line is the word,
        // a tab, the count and a newline.
        StringBuilder[] words = new StringBuilder[18];
        byte[] linedData = FileHelper.readFile(filePath, false);
        // When the file cannot be read, every slot stays null.
        if (linedData == null) {
            return words;
        }
        for (int index = 0; index < 8192;) {
            if (data[index] == 0) {
                break;
            }
            byte wordLen = data[index++];
            byte layer = data[index++];
            if (words[layer] == null) {
                words[layer] = new StringBuilder();
            }
            for (int i = 0; i < wordLen; ++i) {
                char c = (char)(((data[index++] & 0xFF) << 8)
                        | (data[index++] & 0xFF));
                words[layer].append(c);
            }
            words[layer].append('\t');
            int freq = (((data[index++] & 0xFF) << 8)
                    | (data[index++] & 0xFF));
            words[layer].append(freq);
            words[layer].append('\n');
        }
        return words;
    }

    /**
     * 重置存储
     */
    public final void reset() {
        // Deleting the file and rerunning init leaves an empty table.
        FileHelper.delete(filePath);
        init();
    }
}
