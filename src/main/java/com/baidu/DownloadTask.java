/*
 * Downloads one file and shows its progress and outcome in a notification. setInfo() supplies the
 * URL, target path and an optional size and MD5. start() either finishes at once when a verified
 * copy exists or opens a FileDownloadRequest, whose reports come back through toUI(): code 40 for
 * progress and 73 for completion. Completion is checked against size and MD5. A resumable file
 * still short is retried through startDownload(), up to five attempts.
 */
package com.baidu;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.input.pub.ImeGlobals;

import java.io.File;

public class DownloadTask extends Task
{

    private String name;
    public static class TaskInfo
    {
        public String url;
        public String path;
        public String md5;
        public int size;

        public TaskInfo()
        {
            super();
        }

        public TaskInfo(String url, String path, String md5, int size)
        {
            super();
            this.url = url;
            this.path = path;
            this.md5 = md5;
            this.size = size;
        }
    }

    private TaskInfo info;
    /**
     * Percent already on disk when the current attempt began; progress reports are scaled into the
     * range above it.
     */
    private int startPercent;
    private FileDownloadRequest connection;
    private boolean ready;
    private boolean resumable;
    private int retryCount;
    private int lastPercent;
    /**
     * Set by stop(), so a completion that arrives afterwards deletes the file instead of
     * finishing.
     */
    private boolean cancelled;

    public DownloadTask()
    {
        super();
        lastPercent = 0;
        cancelled = false;
    }

    /**
     * State 1 builds an ongoing notification: flag 16 (auto-cancel) is cleared, flag 2 (ongoing)
     * is set, and the title is followed by the task name. State 2 redraws only after progress
     * grows by at least 2 points since the last redraw. State 3 builds a dismissable done or
     * failed notification. isPaused() returns the flag given to onFinished, so true means success.
     */
    @Override
    protected Notification buildNotification(Context context, int i, Notification notification)
    {
        Notification notification1;
        switch(i)
        {
        case 1: // '\001'
            if(notification == null)
                notification = new Notification(android.R.drawable.stat_sys_download, context.getString(R.string.download_running), System.currentTimeMillis());
            notification.flags &= -17;
            notification.flags = 2 | notification.flags;
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
            notification.contentView.setTextViewText(R.id.download_title, (new StringBuilder()).append(context.getString(R.string.download_running)).append(name).toString());
            return notification;

        case 2: // '\002'
            if(notification != null) 
            {
                if(super.getProgress() - lastPercent < 2)
                    return notification;
                lastPercent = super.getProgress();
                notification.contentView.setTextViewText(R.id.download_percent, (new StringBuilder()).append(lastPercent).append("%").toString());
                notification.contentView.setProgressBar(R.id.download_progress, 100, lastPercent, false);
                return notification;
            }
            return notification;

        case 3: // '\003'
            String s = super.statusText;
            if(isPaused())
            {
                notification1 = new Notification(R.drawable.ic_ime_logo, context.getString(R.string.download_done), System.currentTimeMillis());
                if(s == null)
                {
                    String s1 = context.getString(R.string.input_type_installed_suffix);
                }
            } else
            {
                notification1 = new Notification(android.R.drawable.stat_sys_download, context.getString(R.string.download_failed), System.currentTimeMillis());
                if(s == null)
                {
                    String s2 = context.getString(R.string.download_failed) + "," + context.getString(R.string.download_retry);
                }
            }
            break;

        default:
            return notification;
        }
        notification1.flags |= 0x10;
        return notification1;
    }

    /**
     * ready needs a URL and a path. resumable also needs a positive size and an MD5, since
     * resuming compares file length with size and then checks the hash.
     */
    public void setInfo(TaskInfo taskinfo, String s)
    {
        name = s != null ? s : "";
        info = taskinfo;
        ready = info != null && info.url != null && info.path != null;
        resumable = ready && info.size > 0 && info.md5 != null;
    }

    /**
     * A null file fails and a null hash passes without reading the file. Otherwise the core writes
     * the MD5 into 32 bytes while holding a lock on the shared core, and hexEquals compares it
     * with the string.
     */
    public boolean verifyFile(File file, String s)
    {
        boolean flag1;
        if(file == null)
        {
            flag1 = false;
        } else
        {
            if(s == null)
                return true;
            byte abyte0[] = new byte[32];
            synchronized(ImeGlobals.core)
            {
                ImeGlobals.core.PlCheckFileMD5(file.getAbsolutePath(), abyte0);
            }
            boolean flag = AbsInstallDialog.hexEquals(abyte0, s);
            return flag;
        }
        return flag1;
    }

    public boolean isReady()
    {
        return ready;
    }

    public String getPath()
    {
        String s;
        if(info == null)
            s = null;
        else
            s = info.path;
        return s;
    }

    @Override
    protected void start()
    {
        if(!ready)
            return;
        if(resumable)
        {
            File file = new File(info.path);
            // A complete, verified file from an earlier run finishes the task with no network
            // call.
            if(file.length() == (long)info.size && verifyFile(file, info.md5))
            {
                onFinished(true);
                return;
            }
            // A file at or past the size that failed verification can't be resumed, so it is
            // deleted; a shorter one is kept and continued.
            if(file.length() >= (long)info.size)
                file.delete();
        }
        retryCount = 0;
        cancelled = false;
        startDownload();
        onStarted();
        updateProgress(startPercent);
        return;  
    }

    @Override
    protected void stop()
    {
        cancelled = true;
        if(connection != null)
            connection.setAborted(true);
        detach();
    }

    @Override
    public void toUI(int i, String as[])
    {
        File file;
        float f1;
        float f2;
        if(as == null || as.length == 0)
        {
            onFinished(false);
            return;

        }
        switch(i)
        {
        default:
            return;

        // A "-1" on a resumable download discards the partial file and starts over. Otherwise the
        // percent is scaled into what remains above startPercent: start 40 and report 50 give 40 +
        // 60*50/100 = 70.
        case 40: // '('
            if(resumable && "-1".equals(as[0]))
            {
                File file1 = new File(info.path);
                file1.delete();
            } else
            {
                f1 = 100 - startPercent;
                f2 = Float.parseFloat(as[0]);
                updateProgress(startPercent + (int)((f1 * f2) / 100F));
                return;
            }
            startDownload();
            return;

        case 73: // 'I'
            file = new File(as[1]);
            break;
        }
        if(cancelled)
        {
            file.delete();
            return;
        }
        // Continuing a short file counts as another attempt toward the limit of five.
        if(resumable && file.length() < (long)info.size)
        {
            startDownload();
            return;
        }
        boolean flag1;
        if((info.size == 0 || file.length() == (long)info.size) && verifyFile(file, info.md5))
            flag1 = true;
        else
            flag1 = false;
        onFinished(flag1);
    }

    /**
     * After five attempts the task fails. A resumable download starts its progress from the bytes
     * on disk, so 300 of 1000 bytes gives 30. The request gets 73, the code toUI() treats as
     * completion.
     */
    public void startDownload()
    {
        if(retryCount >= 5)
        {
            onFinished(false);
            return;
        }
        if(resumable)
            startPercent = (int)((new File(info.path)).length() * 100L / (long)info.size);
        else
            startPercent = 0;
        retryCount = retryCount + 1;
        connection = new FileDownloadRequest(this, (byte)73, info.url, info.path, false, !resumable);
        connection.setProgressEnabled(true);
        connection.connect();
    }
}
