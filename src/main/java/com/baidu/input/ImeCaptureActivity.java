package com.baidu.input;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.input.multimedia.qrcode.ScanHandler;
import com.baidu.input.multimedia.qrcode.ViewfinderView;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * The QR code scanner, opened from the multimedia popup with "key" 48424, and again from the QR
 * result screen ("again" true) when the last scan found nothing. ScanHandler runs the camera:
 * CameraPreview shows the preview on the surface and FrameDecoder decodes frames until one gives
 * a text or the scan times out. Either way handleDecode passes the outcome to the QR result screen
 * (ImeMultiMediaActivity type 4) and this screen closes.
 */
public final class ImeCaptureActivity extends Activity
{
   private ScanHandler scanHandler;
   private SurfaceView surfaceView;
   private Rect scanRect;
   private boolean again;
   private boolean scanning;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (getIntent().getIntExtra("key", 0) != 48424)
      {
         finish();
         return;
      }
      again = getIntent().getBooleanExtra("again", false);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
         WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // The screen setup reads the string tables, which the scanner loads when it opens first, as
      // the multimedia screen does.
      ResourceStrings2.loadStringTables(this, false);
      DeviceEnv.applyScreenConfig(getResources());
      // The viewfinder draws its prompt from the multimedia string list, which the multimedia
      // screen loads once per process; the scanner may be the first to need it.
      if (ImeMultiMediaActivity.strings == null)
      {
         ImeMultiMediaActivity.strings = FileHelper.readStringList(this, "multimedia");
      }

      // FrameDecoder reads the middle three fifths of each frame, so the frame drawn for the user
      // is a square of three fifths of the shorter side, in the middle of the screen. The button
      // that leaves the scanner sits under it.
      int width = ImeGlobals.keyPosX;
      int height = ImeGlobals.keyPosY;
      int side = (width < height ? width : height) * 3 / 5;
      int left = (width - side) / 2;
      int top = (height - side) / 2;
      scanRect = new Rect(left, top, left + side, top + side);
      int buttonTop = scanRect.bottom + (int) (30 * ImeGlobals.scaleX);
      int buttonBottom = buttonTop + (int) (48 * ImeGlobals.scaleX);

      FrameLayout root = new FrameLayout(this);
      surfaceView = new SurfaceView(this);
      root.addView(surfaceView, new FrameLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ViewfinderView finder = new ViewfinderView(this, null);
      finder.setRect(scanRect, buttonTop, buttonBottom);
      root.addView(finder, new FrameLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      setContentView(root);

      scanHandler = new ScanHandler(this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if (scanHandler == null || scanning)
      {
         return;
      }
      scanning = scanHandler.startScanning(surfaceView.getHolder(), scanRect, this);
      // No camera to open: the result screen shows that nothing was read.
      if (!scanning)
      {
         handleDecode(null);
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The camera is not kept while another screen is in front; scanning starts over next time.
      if (scanning)
      {
         delBlank();
         finish();
      }
   }

   /**
    * Stops scanning: pending frames, the time limit and the camera are let go.
    */
   public final void delBlank()
   {
      if (scanHandler == null)
      {
         return;
      }
      scanning = false;
      scanHandler.removeMessages(3);
      scanHandler.clearPending();
      scanHandler.releaseCamera();
   }

   /**
    * result is the decoded text, or null when the scan found nothing in time. The result screen
    * tells a first empty scan ("init" true) from a repeated one.
    */
   public final void handleDecode(String result)
   {
      delBlank();
      Intent intent = new Intent();
      intent.setClass(this, ImeMultiMediaActivity.class);
      intent.putExtra("type", (byte) 4);
      if (result != null)
      {
         intent.putExtra("param", result.getBytes());
      }
      intent.putExtra("init", !again);
      intent.putExtra("orientation", getResources().getConfiguration().orientation);
      startActivity(intent);
      finish();
   }
}
