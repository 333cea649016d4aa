/*
 * Describes one downloadable file and bridges it to TaskManager, whose key is built from a task
 * kind byte plus this id. obtainTask reuses the task already under that key, or builds a
 * DownloadTask from url, localPath and size, tagged with this object. refreshState sets state to 1
 * when the local file is empty or absent and to 3 otherwise.
 */
package com.baidu;

import java.io.File;

public class FileTask {
    public int id = 0;
    public int size = 0;
    public byte state;
    public String name = null;
    public String localPath = null;
    public String url = null;
    public String extra = null;
    public int flags = 0;
    public Object attachment = null;

    public Task getTask(byte kind) {
        return TaskManager.getTask(TaskManager.makeKey(kind, this.id));
    }

    public void removeTask(byte kind) {
        TaskManager.cancelTask(TaskManager.makeKey(kind, this.id));
        refreshState();
    }

    public Task obtainTask(byte kind, Task.NotifyListener mobj) {
        DownloadTask ct = (DownloadTask) getTask(kind);
        if (ct == null) {
            ct = new DownloadTask();
            DownloadTask.TaskInfo info = new DownloadTask.TaskInfo(this.url, this.localPath, null, this.size);
            ct.setInfo(info, null);
            ct.setListener(mobj);
            ct.setTag(this);
            ct.setTaskKey(TaskManager.makeKey(kind, this.id));
        }
        return ct;
    }

    public void refreshState() {
        this.state = (byte) (((int) new File(this.localPath).length() == 0 ? 1 : 3));
    }
}
