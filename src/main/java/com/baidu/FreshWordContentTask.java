package com.baidu;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * Fetches the fresh-word cell dictionary that goes with the fresh-word page: the page's version
 * is checked at uriTable[3], the dictionary comes from the entry after it. It is saved where the
 * other downloaded cells go (dataDir + fileNames[20]) and reported as request type 4 with
 * { "true", path } when saved, { "false", path } when the file could not be written, and null
 * when the download fails. The caller installs the file.
 */
public final class FreshWordContentTask extends FileDownloadRequest {

    public FreshWordContentTask(UiCallback callback) {
        super(callback, (byte) 4, ResourceStrings2.uriTable[4],
                ImeGlobals.dataDir + ResourceStrings2.fileNames[20], true, true);
    }
}
