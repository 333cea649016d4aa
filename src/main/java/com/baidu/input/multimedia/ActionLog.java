/*
 * Keeps a file-backed log of up to 500 timestamped event codes in a 2505-byte buffer, using one of
 * two files chosen by the style. init must run first: until it loads or creates the buffer,
 * logEvent and flush do nothing and getData returns null. logEvent appends records in memory, and
 * flush writes the whole buffer once 32 events are pending or when forced. reset zeroes the count
 * in memory only, so later events overwrite records from the first slot.
 */
package com.baidu.input.multimedia;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class ActionLog {
    private String filePath;
    private int count;
    private byte[] data;
    private int unsavedCount;

    public ActionLog(byte style) {
        // Style 1 selects one file-name entry; every other value selects the other.
        this.filePath = (ImeGlobals.libDir + (style == 1 ? ResourceStrings2.fileNames[41] : ResourceStrings2.fileNames[42]));
    }

    public final void flush(boolean endl) {
        if (this.data == null) {
            return;
        }
        // Unforced writes are batched: nothing is written until 32 events have accumulated since
        // the last write.
        if ((!endl) && (this.unsavedCount < 32)) {
            return;
        }
        if (this.unsavedCount > 0) {
            this.unsavedCount = 0;
            // The count is stored big-endian in bytes 0 and 1, e.g. 300 gives data[0]=1 and
            // data[1]=44.
            this.data[1] = ((byte)(this.count & 0xFF));
            this.data[0] = ((byte)(this.count >> 8 & 0xFF));
            FileHelper.writeFile(this.filePath, this.data);
        }
    }

    public final void logEvent(int event) {
        if (this.data == null) {
            return;
        }
        this.unsavedCount += 1;
        this.count += 1;
        // The count keeps growing past 500 so the header reports every event, but only the first
        // 500 records are kept.
        if (this.count > 500) {
            return;
        }
        // Record n fills bytes 5n to 5n+4, so record 1 starts at 5 and record 500 ends at 2504,
        // the last byte; bytes 2 to 4 hold no record.
        int index = this.count * 5;
        // Seconds since the epoch, written low byte first into the four bytes after the event
        // code.
        long time = System.currentTimeMillis() / 1000L;
        this.data[index] = ((byte)event);
        this.data[(index + 1)] = ((byte)(int)(time & 0xFF));
        this.data[(index + 2)] = ((byte)(int)(time >> 8 & 0xFF));
        this.data[(index + 3)] = ((byte)(int)(time >> 16 & 0xFF));
        this.data[(index + 4)] = ((byte)(int)(time >> 24 & 0xFF));
    }

    public final byte[] getData() {
        if ((this.count == 0) || (this.data == null)) {
            return null;
        }
        // Only the first 500 entries are stored in the buffer
        int dataLen = Math.min(this.count, 500) * 5;
        byte[] ret = new byte[dataLen];
        System.arraycopy(this.data, 5, ret, 0, dataLen);
        return ret;
    }

    public final void init() {
        if (this.data != null) {
            return;
        }
        this.data = FileHelper.readFile(this.filePath, false);
        // A missing file or one of any other size is replaced by a zeroed buffer, whose header
        // then reads as count 0 below.
        if ((this.data == null) || (this.data.length != 2505)) {
            this.data = new byte[2505];
            this.count = 0;
        }
        this.count = ((this.data[0] & 0xFF) << 8 | this.data[1] & 0xFF);
        this.unsavedCount = 0;
    }

    public final void reset() {
        this.unsavedCount = 0;
        this.count = 0;
        this.data[0] = 0;
        this.data[1] = 0;
    }
}
