/*
 * Records typed text and events as one byte stream, divided into segments by start. Each segment
 * opens with a single 0 separator byte, written before its first data. A segment is kept only if
 * some appended text of two or more characters held a non-ASCII character. Otherwise start and an
 * unforced flushIfNeeded roll bufferLength back to savedLength. Once 2048 bytes remain, or on a
 * forced flush, saveBuffer passes the bytes through cipher.RSAEncrypt and appends them behind a
 * 4-byte length header. The file is recreated once it passes 25600 bytes.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ImeGlobals;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 输入记录缓冲
 */
public final class InputLogBuffer {
    private boolean started; // 输入信息记录状态标志
    private byte[] buffer; // saved buffer
    /**
     * Buffer offset where the current segment began, so its bytes can be discarded.
     */
    private int savedLength; // saved length
    private int bufferLength; // 数据长度 不能超过 4K
    /**
     * Cleared by start; decides whether the current segment survives.
     */
    private boolean hasNonAscii;
    /**
     * Set by start so that the 0 separator is written only once data actually arrives in the
     * segment.
     */
    private boolean pendingSeparator;

    public InputLogBuffer() {
        started = false;
        bufferLength = 0;
        savedLength = 0;
        buffer = new byte[4096];
    }

    private final void saveBuffer() {
        try {
            byte[] oldArray = new byte[bufferLength];
            System.arraycopy(buffer, 0, oldArray, 0, bufferLength);
            final byte[] targetArray = ImeGlobals.cipher.RSAEncrypt(oldArray);
            if (targetArray != null) {
                final int targetL = targetArray.length;
                if (targetL >= 128) {
                    File file = new File(ImeGlobals.libDir+ResourceStrings2.fileNames[38]);
                    if (file.exists()) {
                        // The file is deleted and recreated once it passes 25600 bytes, so old
                        // blocks are dropped before the next append.
                        if (file.length() > 25600) {
                            file.delete();
                            file.createNewFile();
                        }
                    } else {
                        file.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(targetL & 0xFF);
                    fos.write((targetL >> 8) & 0xFF);
                    fos.write(0);
                    fos.write(0);
                    fos.write(targetArray, 0, targetL);
                    fos.close();
                }
            }
        } catch (final Exception e) {
        }
        savedLength = bufferLength = 0;
    }

    /**
     * 向文本记录缓存中添加文本信息
     * @param text 要存入缓冲的文本
     */
    public final void append(final String text) {
        if (text == null) {
            return;
        }
        if (text.length() > 0) {
            try {
                // getBytes uses the platform default charset, so the stored byte count can differ
                // from text.length().
                byte[] temp = text.getBytes();
                int length = temp.length;
                // Strict less-than leaves room for the separator byte written below; text that
                // does not fit is dropped whole.
                if ((bufferLength + length) < 4096) {
                    if (pendingSeparator) {
                        pendingSeparator = false;
                        buffer[bufferLength++] = 0; // 分隔
                    }
                    System.arraycopy(temp, 0, buffer, bufferLength, length);
                    bufferLength += length;
                    // One-character text never marks the segment, so it is kept only by longer
                    // non-ASCII input.
                    if (!hasNonAscii && text.length() > 1) {
                        for (int i = 0; i < text.length(); i++) {
                            final char c = text.charAt(i);
                            if (c < 0 || c >= 128) {
                                hasNonAscii = true;
                                break;
                            }
                        }
                    }
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * 缓冲数据足够或强制时存储成文件
     * @param force 强制保存
     */
    public final void flushIfNeeded(boolean force) {
        // A forced flush saves everything, including a segment with no non-ASCII text; an unforced
        // one first drops such a segment, then saves only at 2048 bytes.
        if (!force) {
            if (!hasNonAscii) {
                // 没有非ASCII输入时丢弃本段记录
                bufferLength = savedLength;
            }
            if (bufferLength < 2048) {
                return;
            }
        }
        saveBuffer();
        started = false;
    }

    /**
     * 向文本记录缓存中添加用户信息
     * @param event 用户行为键码
     * @param data1 关联数据1
     * @param data2 关联数据2
     */
    public final void appendEvent(final int event, final int data1, final int data2) {
        if (event <= 0) {
            return;
        }
        // Only one byte is reserved here; text built below may still be rejected by append after
        // the separator has been written.
        if ((bufferLength + 1) > 4096) {
            return;
        }
        if (pendingSeparator) {
            pendingSeparator = false;
            buffer[bufferLength++] = 0;
        }

        String text = null;
        switch (event) {
            case 8:
                // For example, event 8 with data1 3 records the text {d:3}, and event 1 with 5 and
                // 7 records {a:5,7}.
                text = "{d:" + data1 + "}"; //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case 1:
                text = "{a:" + data1 + "," + data2 + "}"; //$NON-NLS-1$ //$NON-NLS-2$
                break;
            default:
                // 其它事件只记录键码
                buffer[bufferLength++] = (byte) event;
                return;
        }
        append(text);
    }

    /**
     * 开始缓冲文本记录信息，根据缓冲存储的数据空间决定存储状态
     */
    public final void start() {
        if (started) {
            if (!hasNonAscii) {
                // 没有非ASCII输入时丢弃本段记录
                bufferLength = savedLength;
            }
            if (bufferLength >= 2048) {
                saveBuffer();
            }
        }
        started = true;
        pendingSeparator = true;
        // Marks where the new segment begins, for a later rollback.
        savedLength = bufferLength;
        hasNonAscii = false;
    }
}
