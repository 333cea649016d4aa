/*
 * Drives a camera preview from SurfaceHolder callbacks. surfaceCreated binds the camera to the
 * surface, and surfaceChanged records the surface size and posts a delayed message (what 2) to the
 * internal handler. That handler re-posts itself every 50 ms until the static previewReady flag is
 * set by a successful bind. It then picks a preview size, focus mode and display orientation,
 * starts the preview and sends message 4 to the caller's handler. surfaceDestroyed clears the flag
 * and sends message 5.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public final class CameraPreview implements SurfaceHolder.Callback {
	/**
	 * Static, so it is shared by every instance; it becomes true only after setPreviewDisplay
	 * succeeds and false when the surface is destroyed.
	 */
	private static boolean previewReady;
	int surfaceWidth;
	int surfaceHeight;
	private Handler handler;
	private Camera camera;
	private Activity activity;
	int format;
	
	public CameraPreview(Handler handler, Camera camera, Activity activity){
		this.activity=activity;
		this.camera=camera;
		this.handler=handler;
	}

	/**
	 * what 1 binds the holder carried in msg.obj; what 2 starts the preview once bound, otherwise
	 * it polls again 50 ms later.
	 */
	private Handler previewHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				bindPreviewDisplay((SurfaceHolder) msg.obj);
			}else{
				if(msg.what==2){
					if(previewReady){
						configureAndStartPreview();
					}else{
						// Display not bound yet, check again shortly
						Message msg1=new Message();
						msg1.what=2;
						sendMessageDelayed(msg1, 50);
					}
				}
			}
			super.handleMessage(msg);
		}
	};
	private void sendPreviewMessage(byte what,int delay,SurfaceHolder holder){
		Message msg=new Message();
		if(holder!=null){
			msg.obj=holder;
		}
		msg.what=what;
		previewHandler.sendMessageDelayed(msg, delay);		
	}
	/**
	 * On IOException the camera is released and nulled, and previewReady keeps its previous value.
	 */
	private void bindPreviewDisplay(SurfaceHolder holder){
		try{
			camera.setPreviewDisplay(holder);
			previewReady=true;
		}catch(IOException ioe){
			camera.release();
			camera=null;
		}
	}
	/**
	 * Only rotations 0 and 90 are handled, mapping to 90 and 0 degrees; other rotations leave the
	 * display orientation as it was.
	 */
	private void applyOrientationLegacy(int rotation) {
		switch(rotation){
			case Surface.ROTATION_0:
				if(Build.VERSION.SDK_INT>=8){
					camera.setDisplayOrientation(90);
				}
				break;
			case Surface.ROTATION_90:
				if(Build.VERSION.SDK_INT>=8){
					camera.setDisplayOrientation(0);
				}
		}		
	}
	/**
	 * Combines the sensor orientation of camera 0 with the screen rotation in degrees.
	 */
	private void applyOrientation(int rotation){
		Camera.CameraInfo info=new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);

		int degrees=0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees=0;break;
			case Surface.ROTATION_90: degrees=90;break;
			case Surface.ROTATION_180: degrees=180;break;
			case Surface.ROTATION_270: degrees=270;break;
		}
		int result;
		if(info.facing==1){
			// Front camera: compensate for the mirrored preview
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}else{
			// Example: a back sensor at 90 with ROTATION_90 gives (90-90+360)%360=0; adding 360
			// keeps the result non-negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		
		// Any exception is caught, so setParameters and startPreview still run.
		try{
			camera.setDisplayOrientation(result);
		}catch(Exception e){
	
		}
	}
	private void configureAndStartPreview(){
		float bl;
		// bl is the short side over the long side, so orientation does not matter; 720x1280 gives
		// 0.5625.
		if(surfaceWidth>surfaceHeight){
			bl=(float)surfaceHeight/surfaceWidth;
		}else{
			bl=(float)surfaceWidth/surfaceHeight;
		}
		Camera.Parameters myParam=camera.getParameters();
		
		if(Build.VERSION.SDK_INT>=5){
			// Pick the supported preview size whose aspect ratio is closest to the surface
			List<Size> list=myParam.getSupportedPreviewSizes();
			Size best=null;
			// The smallest ratio difference wins; because the comparison is strict, ties keep the
			// earlier list entry. Example: against 0.5625, 1280x720 (diff 0) beats 640x480 (0.75,
			// diff 0.1875).
			float differ=1.0f;
			if(list!=null){
				for(int a=0;a<list.size();a++){
					Size sz=list.get(a);
					if(sz==null){
						continue;
					}
					float f=0.0f;
					if(sz.width>sz.height){
						f=(float)sz.height/sz.width;
					}else{
						f=(float)sz.width/sz.height;
					}
					f=Math.abs(f-bl);
					if(f<differ){
						differ=f;
						best=sz;
					}
				}
			}
			
			if(best!=null){
				myParam.setPreviewSize(best.width, best.height);
			}else{
				// Fallback passes the longer surface side as the preview width.
				if(surfaceWidth>surfaceHeight){
					myParam.setPreviewSize(surfaceWidth, surfaceHeight);
				}else{
					myParam.setPreviewSize(surfaceHeight, surfaceWidth);
				}
			}
			
			if(Build.VERSION.SDK_INT>=5){
				if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)){
					myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
		}	

		// Orientation is set before setParameters and startPreview, and the caller is told through
		// message 4 only after the preview has started.
		if(Build.VERSION.SDK_INT>=8){
			int mrotation=activity.getWindowManager().getDefaultDisplay().getRotation();
			if(Build.VERSION.SDK_INT>=9){
				applyOrientation(mrotation);
			}else{
				applyOrientationLegacy(mrotation);
			}
		}
		camera.setParameters(myParam);
		camera.startPreview();
		this.handler.obtainMessage(4).sendToTarget();
	}
	public final void surfaceChanged(SurfaceHolder holder, int pformat,int width, int height){
		format=pformat;
		surfaceWidth=width;
		surfaceHeight=height;
		// Delays the first readiness check by 350 ms after the size is recorded.
		sendPreviewMessage((byte)2, 350, null);
	}
	public final void surfaceCreated(SurfaceHolder holder){
		bindPreviewDisplay(holder);	
	}
	public final void surfaceDestroyed(SurfaceHolder holder){
		previewReady=false;
		handler.obtainMessage(5).sendToTarget();
	}
}
