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

    @Override
    protected Notification buildNotification(Context context, int i, Notification notification)
    {
        Notification notification1;
        switch(i)
        {
        case 1: // '\001'
            if(notification == null)
                notification = new Notification(android.R.drawable.stat_sys_download, context.getString(0x7f0c00fe), System.currentTimeMillis());
            notification.flags &= -17;
            notification.flags |= 2;
            notification.contentView = new RemoteViews(context.getPackageName(), 0x7f0a0070);
            notification.contentView.setTextViewText(0x7f08015b, (new StringBuilder()).append(context.getString(0x7f0c00fe)).append(name).toString());
            return notification;

        case 3: // '\003'
            String s = super.statusText;
            if(isPaused())
            {
                if(s == null)
                    return null;
                notification1 = new Notification(0x7f070149, context.getString(0x7f0c00ce), System.currentTimeMillis());
            } else
            {
                notification1 = new Notification(android.R.drawable.stat_sys_download, context.getString(0x7f0c010a), System.currentTimeMillis());
                String s1 = context.getString(0x7f0c010a) + "," + context.getString(0x7f0c0107);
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
