/*
 * Wraps one NetworkRequest as a notified task. bind() sets the request and a display name, and
 * start() connects it and posts the started notification. The reply arrives in toUI(), where any
 * non-empty result counts as success and is kept for getResults(). stop() aborts the request and
 * removes the notification.
 */
package com.baidu;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class SimpleNotifyTask extends Task
{

    private NetworkRequest request;
    private String name;
    private String[] results;

    public SimpleNotifyTask()
    {
        super();
    }

    /**
     * State 1 is an ongoing notification: auto-cancel flag 16 is cleared and ongoing flag 2 is
     * set. State 2 returns the current notification unchanged. On success with no status text null
     * is returned, so Task.updateNotification posts nothing.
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
            notification.flags |= 2;
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
            notification.contentView.setTextViewText(R.id.download_title, (new StringBuilder()).append(context.getString(R.string.download_running)).append(name).toString());
            return notification;

        case 3: // '\003'
            String s = super.statusText;
            if(isPaused())
            {
                if(s == null)
                    return null;
                notification1 = new Notification(R.drawable.ic_ime_logo, context.getString(R.string.download_done), System.currentTimeMillis());
            } else
            {
                notification1 = new Notification(android.R.drawable.stat_sys_download, context.getString(R.string.download_failed), System.currentTimeMillis());
                String s1 = context.getString(R.string.download_failed) + "," + context.getString(R.string.download_retry);
            }
            break;

        default:
            return notification;
        }
        notification1.flags |= 0x10;
        return notification1;
    }

    public void bind(NetworkRequest networkrequest, String s)
    {
        name = s != null ? s : "";
        request = networkrequest;
    }

    @Override
    public void start()
    {
        // Without a bound request start() does nothing and no notification appears.
        if(request == null)
        {
            return;
        } else
        {
            request.connect();
            onStarted();
            return;
        }
    }

    @Override
    protected void stop()
    {
        if(request != null)
            request.setAborted(true);
        detach();
    }

    @Override
    public void toUI(int i, String as[])
    {
        // Results are stored even on failure, so getResults() may return null or an empty array.
        results = as;
        boolean flag;
        if(as != null && as.length != 0)
            flag = true;
        else
            flag = false;
        onFinished(flag);
    }

    public String[] getResults()
    {
        return results;
    }
}
