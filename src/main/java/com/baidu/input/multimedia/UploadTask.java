/*
 * Runs, on a new thread, the step after an upload attempt. On failure it notifies the listener,
 * records result 2 with the stored result type on the activity and dismisses dialog 7. On success
 * it reports completion for the right button. cancel only sets a flag read through isCancelled,
 * and a successful run clears it.
 */
package com.baidu.input.multimedia;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;

public class UploadTask implements Runnable {
    private MediaCallback listener;
    private ImeMultiMediaActivity activity;
    private boolean successful;
    private byte resultType;
    private boolean cancelled = false;
    
    public UploadTask(ImeMultiMediaActivity activity, MediaCallback listener, boolean successful, byte resultType){
        this.activity = activity;
        this.listener = listener;
        this.successful = successful;
        this.resultType = resultType;
    }

    public void run() {
        if ( !successful ) {
            listener.onFinishPicPath();
            activity.setUploadResult((byte) 2, null, resultType);
            activity.dismissDialog(7);
        } else {
            cancelled = false;
            listener.onCompelet(R.id.rightbt, (byte)1, false);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call starts a new thread on this same instance, so run executes once per call.
     */
    public void start() {
        Thread t = new Thread(this);
        t.start();
    }

}
