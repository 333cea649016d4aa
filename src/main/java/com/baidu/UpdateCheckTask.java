package com.baidu;

import android.content.Context;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * Background check for notices and updates, started at most once every ten minutes by the
 * service and once by the settings screen. ImeGlobals.isInitializing stays set while the request
 * is out: the notice manager's callback clears it, and so does BaseWorkerTask when execute throws.
 */
public final class UpdateCheckTask extends BaseWorkerTask {
    private Context context;
    private boolean global;

    public UpdateCheckTask(Context context, boolean global) {
        super(null, 0);
        this.context = context.getApplicationContext();
        this.global = global;
    }

    @Override
    protected final void execute() {
        // The notice records live on the storage card. Without it no request is made, and the
        // flag is left clear so a later call can try again.
        DeviceEnv.initDirectories(context);
        if (!ImeGlobals.isInitDone) {
            return;
        }
        if (ImeGlobals.notiManager == null) {
            ImeGlobals.notiManager = new NotiManager(context);
        }
        ImeGlobals.isInitializing = true;
        ImeGlobals.notiManager.checkUpdate(ResourceStrings2.uriTable[8], global);
    }
}
