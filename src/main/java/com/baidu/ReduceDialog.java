/*
 * Asks for confirmation, then calls PlUsWordReduce(10) and PlFlush on ImeGlobals.core and shows a
 * result message picked from the return value.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class ReduceDialog extends AbsInstallDialog {
    public ReduceDialog(Context context) {
        super(context);
        this.context = context;

        showAlert(ResourceStrings2.infoTexts[87],
                ResourceStrings2.infoTexts[88], null, R.string.btn_yes_ok, R.string.btn_no_cancel, 0);
    }

    @Override
    protected boolean isRetryAllowed(int option) {
        // Posts run to the handler instead of calling the engine directly, and returns false.
        handler.post(this);
        return false;
    }

    @Override
    public void run() {
        if (active) {
            int val = -1;

            // With no engine, val stays -1 and the failure text 93 is shown.
            if (ImeGlobals.core != null) {
                // Holding the lock on core keeps other engine calls that lock it from running
                // between the reduce and the flush.
                synchronized (ImeGlobals.core) {
                	val = ImeGlobals.core.PlUsWordReduce(10);
                	ImeGlobals.core.PlFlush();
                }
                
            }

            dismissProgress(false);

            // pick the message text for the reduce result
            if (val >= 0) {
            	// Non-negative results select info text 89, -10201 selects 90, and any other
            	// negative selects 93.
            	val = 89;
            }
            else if (val == -10201) {
            	val = 90;
            }
            else {
            
            	val = 93;
            }

            showAlert(ResourceStrings2.infoTexts[87],
                    ResourceStrings2.infoTexts[val], null, 0, 0, R.string.agrepass);

        }
    }
}
