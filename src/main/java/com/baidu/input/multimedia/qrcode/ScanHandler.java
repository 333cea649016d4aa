/*
 * Runs one scan session through this handler's message queue. startScanning opens the camera,
 * attaches the preview surface callback and the FrameDecoder, requests a single preview frame and
 * sets a 30-second timeout. Message codes tie the classes together: 0 carries decoded text to the
 * capture activity, 1 and 2 ask for another frame, and 3 is the timeout. Codes 4 and 6 start and
 * repeat auto-focus through AutoFocusNotifier, and 5 stops focusing and releases the camera. Once
 * the camera is released it is null, and frame requests do nothing.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.baidu.input.ImeCaptureActivity;
import com.baidu.input.pub.ImeGlobals;

public final class ScanHandler extends Handler {
    private final int scanTimeout = 30000;
    private Camera camera;
    private boolean autoFocusEnabled;
    private FrameDecoder previewCallback;
    private SurfaceHolder surfaceHolder;
    private ImeCaptureActivity captureActivity;
    private CameraPreview surfaceCallback;
    private AutoFocusNotifier autoFocusNotifier;

    public ScanHandler(ImeCaptureActivity context)
    {
        super();
        camera = null;
        autoFocusEnabled = false;
        previewCallback = null;
        surfaceCallback = null;
        surfaceHolder = null;
        captureActivity = null;
        autoFocusNotifier = null;
        captureActivity = context;
        autoFocusNotifier = new AutoFocusNotifier();
    }

    /**
     * Reuses a camera that is already open. Returns false when opening throws or yields null, and
     * in that case no callbacks are registered and no timeout is queued.
     */
    public final boolean startScanning(SurfaceHolder holder, Rect rect, Activity activity)
    {
        try
        {
            if(camera == null)
                camera = Camera.open();
        }
        catch(Exception e)
        {
            return false;
        }
        if(camera == null)
        {
            return false;
        }
        else
        {
            surfaceCallback = new CameraPreview(this, camera, activity);
            previewCallback = new FrameDecoder(this, camera, rect);
            surfaceHolder = holder;
            surfaceHolder.addCallback(surfaceCallback);
            // A one-shot callback delivers a single frame, so each further frame must be requested
            // again through message 1 or 2.
            camera.setOneShotPreviewCallback(previewCallback);
            // scan timeout
            sendMessageDelayed(obtainMessage(3), scanTimeout);
            return true;
        }
    }

    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
        // While the camera is still held, the activity receives a null result; after release, the
        // activity is finished instead.
        case 3: // scan timeout
            if(camera != null)
            {
                if(ImeGlobals.soundPlayer != null)
                    ImeGlobals.soundPlayer.logEvent(17);
                captureActivity.handleDecode(null);
            } else
            {
                captureActivity.finish();
            }
            break;

        case 4: // start auto focus
            autoFocusEnabled = true;
            autoFocusNotifier.setHandler(this);
            // autoFocusEnabled was set just above, so this check always passes here.
            if(autoFocusEnabled)
                camera.autoFocus(autoFocusNotifier);
            break;

        case 6: // focus again
            if(autoFocusEnabled)
                camera.autoFocus(autoFocusNotifier);
            break;

        case 5: // stop auto focus
            // Clearing the flag before release means a message 6 still in the queue will not call
            // autoFocus on the released camera.
            autoFocusEnabled = false;
            releaseCamera();
            break;
        case 1: // frame not decoded
        case 2:
            requestPreviewFrame();
            break;
        case 0: // frame decoded
            String result = (String)message.obj;
            captureActivity.handleDecode(result);
            break;
        }
    }

    public final void requestPreviewFrame()
    {
        if(camera == null)
        {
            return;
        } else
        {
            camera.setOneShotPreviewCallback(previewCallback);
            return;
        }
    }

    /**
     * Removes queued decode results and retries, then empties the decoder's buffer so a frame
     * already in flight returns without decoding. The timeout message 3 stays queued.
     */
    public final void clearPending()
    {
        removeMessages(0);
        removeMessages(1);
        if(previewCallback != null)
        {
            previewCallback.clean();
            previewCallback = null;
        }
    }


    /**
     * Stops the preview and detaches the callbacks before release. Afterwards requestPreviewFrame
     * does nothing and the timeout finishes the activity.
     */
    public final void releaseCamera()
    {
        if(camera != null)
        {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.setErrorCallback(null);
            camera.release();
            camera = null;
        }
    }

}
