/*
 * Adds version, etag, mimeType and loaded fields to FileTask.
 */
package com.baidu;

public class VersionedFileTask extends FileTask {
    public int version = 0;
    public String etag = null;
    public String mimeType = null;
    public boolean loaded = false;
}
