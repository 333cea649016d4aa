/*
 * Receives camera auto-focus completions and, once a handler has been set, posts message 6 to it
 * one second later; ScanHandler answers that message with another autoFocus call, so focusing
 * repeats until it is disabled.
 */
package com.baidu.input.multimedia.qrcode;

import android.hardware.Camera;
import android.os.Handler;

public final class AutoFocusNotifier implements Camera.AutoFocusCallback {
    /**
     * Null until setHandler runs, so a focus result arriving before that is dropped.
     */
    private Handler handler;
    
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    final public void onAutoFocus(boolean success, Camera camera) {
        // focus attempt finished: ask the handler to focus again later
        if (handler != null) handler.sendMessageDelayed(
            handler.obtainMessage(6), 1000);
    }
}
