/*
 * Downloads a URL in one of two ways and reports success and the file path to the callback under
 * the request's own type. In resumable mode it streams straight into filePath; otherwise it
 * buffers in memory and writes the bytes to downloadPath afterwards. In resumable mode, getHeaders
 * asks for a byte range starting at the current file length, so NetworkRequest appends to the
 * existing file.
 */
package com.baidu;

import com.baidu.input.pub.FileHelper;

import java.io.File;

/**
 * 文件下载请求：保存至指定文件名<br/>
 */
public class FileDownloadRequest extends NetworkRequest {
    private boolean resumable; // 是否需要支持断点续传
    protected String[] results = new String[2];
    private String downloadPath = null;

    public FileDownloadRequest(UiCallback callback, byte op, String url, String path, boolean longConnect,
            boolean cancompress) {
        super(callback);
        requestType = op;
        requestUrl = url;
        if (!cancompress) {
            this.filePath = path;
        } else {
            downloadPath = path;
        }
        resumable = !cancompress;
        useLongTimeout = longConnect;
    }

    @Override
    protected void handleResponse(final byte[] b) {
        results[0] = "true";
        if (downloadPath != null) {
            boolean writeSucceeded = FileHelper.writeFile(downloadPath, b);
            if (!writeSucceeded) {
                results[0] = "false";
                FileHelper.delete(downloadPath);
            }
            results[1] = downloadPath;
        } else {
            results[1] = filePath;
        }
        listener.toUI(requestType, results);
    }

    @Override
    protected String[][] getHeaders() {
        // Type 74 never sends a range header, so it always starts from byte 0, even in resumable
        // mode.
        if (requestType == 74) {
            return null;
        }
        String[][] headers = null;
        if (resumable) { // 需要支持断点续传支持
            File localFile = new File(filePath);
            final int HEADER_ARRAY_SIZE = 2;
            headers = new String[1][HEADER_ARRAY_SIZE];
            headers[0][0] = "RANGE";
            headers[0][1] = "bytes=" + localFile.length() + "-";
        }
        return headers;
    }
}
