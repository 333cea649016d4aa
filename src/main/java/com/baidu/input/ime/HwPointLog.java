/*
 * Collects encoded handwriting-point bytes from handWritingCore in a 4096-byte memory buffer and
 * appends them to a file in blocks. append encodes the points behind a candidate id, and
 * appendErrorPoint adds an error marker. flushIfNeeded saves once 128 bytes are buffered, or
 * whenever it is forced and the buffer is not empty. Each saved block is passed through
 * cipher.RSAEncrypt and written behind a 4-byte little-endian length header. Writes stop once the
 * file would pass 20480 bytes.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ImeGlobals;

import java.io.File;
import java.io.FileOutputStream;

/**
 *  手写点数据记录器
 */
public final class HwPointLog {
    private byte[] buffer; // saved buffer
    private String filePath; // 最终存储路径
    private int bufferLength; // 数据长度 不能超过 4K

    public HwPointLog() {
        bufferLength = 0;
        buffer = new byte[4096];
        filePath = ImeGlobals.libDir + ResourceStrings2.fileNames[36];
    }

    private final void saveBuffer() {
        File file = new File(filePath);
        try {
            if (file.exists()) {
                // The limit is checked against the unencrypted length, and returning here also
                // skips the reset at the end, so the points stay buffered and later appends are
                // dropped once 4096 bytes fill.
                if (file.length() + bufferLength > 20 * 1024) {
                    return;
                }
            } else {
                file.createNewFile();
            }

            byte[] targetArray = new byte[bufferLength];
            System.arraycopy(buffer, 0, targetArray, 0, bufferLength);
            targetArray = ImeGlobals.cipher.RSAEncrypt(targetArray);
            if (targetArray != null) {
                int targetL = targetArray.length;
                // Encrypted results shorter than 128 bytes are not written, yet the buffer is
                // still cleared.
                if (targetL >= 128) {
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(targetL & 0xFF);
                    fos.write((targetL >> 8) & 0xFF);
                    fos.write(0);
                    fos.write(0);
                    fos.write(targetArray, 0, targetL);
                    fos.close();
                }
            }
        } catch (Exception e) {
        }
        bufferLength = 0;
    }

    /**
     * 更新手写点数据
     * @param pk 候选词id
     */
    public final void append(int pk) {
        if (ImeGlobals.handWritingCore == null) {
            return;
        }
        if (pk < 0) {
            return;
        }
        // The encoded bytes are copied in whole or not at all; a null result or a full buffer
        // drops this candidate's points.
        byte[] km = ImeGlobals.handWritingCore.HWEncodePointByCandId(pk);
        if (km != null) {
            int kl = km.length;
            if ((bufferLength + kl) <= 4096) {
                System.arraycopy(km, 0, buffer, bufferLength, kl);
                bufferLength += kl;
            }
        }
    }

    public final void flushIfNeeded(boolean force) {
        // The inner check keeps a forced flush from writing anything when nothing has been
        // collected.
        if (force || bufferLength >= 128) {
            if (bufferLength > 0) {
                saveBuffer();
            }
        }
    }

    /**
     * 添加一个错误点信息
     */
    public final void appendErrorPoint() {
        if (ImeGlobals.handWritingCore == null) {
            return;
        }
        byte[] km = ImeGlobals.handWritingCore.HWEncodePointErr();
        if (km != null) {
            int kl = km.length;
            if ((bufferLength + kl) <= 4096) {
                System.arraycopy(km, 0, buffer, bufferLength, kl);
                bufferLength += kl;
            }
        }
    }
}
