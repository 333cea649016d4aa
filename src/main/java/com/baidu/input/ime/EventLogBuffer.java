/*
 * Collects user-action records in a 4096-byte memory buffer and writes them to a file in blocks.
 * appendTriple, appendTimestamp and appendBytes each add one small tagged record. start and
 * flushIfNeeded decide when to save: once the buffer holds 2048 bytes, or at once when forced.
 * saveBuffer passes the used bytes to cipher.RSAEncrypt and appends the result to the file behind
 * a 4-byte length header. The file is deleted and recreated once it passes 15360 bytes. readBuffer
 * forces a save first, so the whole file it returns includes everything buffered so far.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ImeGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 用户行为记录缓冲
 */
public final class EventLogBuffer {
    /**
     * Set by start and cleared by every flushIfNeeded call that saves; start only saves early when
     * a session is already running.
     */
    private boolean started;
    private byte[] buffer; // saved buffer
    /**
     * Count of valid bytes in buffer; each append checks it against the 4096-byte capacity and
     * silently drops a record that would not fit rather than flushing.
     */
    private int bufferLength; // buffer 数据长度 不能超过 4K
    private String filePath; // 最终存储路径

    public EventLogBuffer() {
        started = false;
        bufferLength = 0;
        buffer = new byte[4096];
        filePath = ImeGlobals.libDir + ResourceStrings2.fileNames[44];
    }

    private final void saveBuffer() {
        try {
            byte[] oldArray = new byte[bufferLength];
            System.arraycopy(buffer, 0, oldArray, 0, bufferLength);
            // Only the used prefix is copied, because RSAEncrypt takes a whole array and the tail
            // of buffer holds stale bytes.
            final byte[] targetArray = ImeGlobals.cipher.RSAEncrypt(oldArray);
            if (targetArray != null) {
                final int targetL = targetArray.length;
                // Results shorter than 128 bytes are not written, but bufferLength is still reset
                // below, so those records are dropped.
                if (targetL >= 128) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        if (file.length() > 15360) {
                            // rebuild file.
                            file.delete();
                            file.createNewFile();
                        }
                    } else {
                        file.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(file, true);
                    // Header is the length as a little-endian 32-bit value with only the low 16
                    // bits set; for example, targetL 256 writes 0x00, 0x01, 0, 0.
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
        // Reached after a write and also after any swallowed exception, so a failed save discards
        // the buffered records.
        bufferLength = 0;
    }

    /**
     * 转换三个整型数值成用户行动键码
     * @param value 用户行为键码
     * @param d1 关联数据1
     * @param d2 关联数据2
     */
    public final void appendTriple(byte value, final byte d1, final byte d2) {
        // Java bytes above 127 are negative, so such codes are rejected as well; the record is
        // stored as d1, value, d2.
        if (value <= 0 || d1 <= 0) {
            return;
        }
        if ((bufferLength + 3) > 4096) {
            return;
        }
        buffer[bufferLength++] = d1;
        buffer[bufferLength++] = value;
        buffer[bufferLength++] = d2;
    }

    /**
     * 转换时间数值成用户行动键码
     * @param value 用户行为键码
     * @param utc 表示UTC时间的长整型数值
     */
    public final void appendTimestamp(byte value, final long utc) {
        if (value <= 0) {
            return;
        }
        if ((bufferLength + 3 + 4) > 4096) {
            return;
        }
        // Fixed layout: tag 0x0a, key code, payload length 4, then the seconds as four
        // little-endian bytes.
        buffer[bufferLength++] = 0x0a;
        buffer[bufferLength++] = value;
        buffer[bufferLength++] = 4;
        // 将utc转换为秒
        int hhmmss = (int) (utc / 1000);
        buffer[bufferLength++] = (byte) (hhmmss & 0xFF);
        buffer[bufferLength++] = (byte) ((hhmmss >> 8) & 0xFF);
        buffer[bufferLength++] = (byte) ((hhmmss >> 16) & 0xFF);
        buffer[bufferLength++] = (byte) ((hhmmss >> 24) & 0xFF);
    }

    /**
     * 转换若干字节数值成用户行动键码
     * @param value 用户行为键码
     * @param data 包含行为描述的字节数组数据
     */
    public final void appendBytes(byte value, final byte[] data) {
        if (value <= 0) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        // 类型 + 键码 + 数据 + 长度
        if ((bufferLength + 2 + data.length + 1) > 4096) {
            return;
        }
        // Layout is tag 5, key code, one length byte, then the data; the space check counts these
        // three header bytes plus the data.
        buffer[bufferLength++] = 5; // fixed.
        buffer[bufferLength++] = value;
        buffer[bufferLength++] = (byte) data.length;
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;
    }

    /**
     * 判断内存中存在的用户行为记录数据是否能存储成文件
     * @param force 是否为强制存储
     */
    public final void flushIfNeeded(boolean force) {
        // A forced call saves even an empty buffer and ends the current session.
        if (force || bufferLength >= 2048) {
            saveBuffer();
            started = false;
        }
    }

    /**
     * 返回用户行为记录信息文件数据
     * @return 若无文件或读取错误，将返回空对象指针
     */
    public byte[] readBuffer() {
        // 强制存储缓冲区中的数据
        flushIfNeeded(true);
        byte[] assorted = null;
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fin;
            try {
                fin = new FileInputStream(file);
                // available() is taken as the file size; the method returns null when the file is
                // missing, empty or unreadable, and it does not remove the file after reading.
                int length = fin.available();
                if (length > 0) {
                    assorted = new byte[length];
                    fin.read(assorted);
                }
                fin.close();
            } catch (final Exception e) {
            }
        }
        return assorted;
    }

    /**
     * 开始记录用户行为信息
     */
    public final void start() {
        // Only a session already in progress saves early; the first start after a save just marks
        // the session as running.
        if (started) {
            if (bufferLength >= 2048) {
                saveBuffer();
            }
        }
        started = true;
    }
}
