/*
 * Imports words from a file on a worker thread: execute() passes the path and taskType, narrowed
 * to a byte, to the core's importWords and sends its return value to the callback.
 */
package com.baidu;

import com.baidu.input.pub.ImeGlobals;

public final class FileDecodeTask extends BaseWorkerTask
{
    private String filePath;

    public FileDecodeTask(UiCallback2 uicallback, byte byte0, String s)
    {
        super(uicallback, byte0);
        filePath = s;
    }

    @Override
    protected final void execute()
    {
    	int k;
        k = ImeGlobals.core.importWords(filePath, (byte)taskType);
        callback.toUI(taskType, k);
    }
}
