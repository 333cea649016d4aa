package com.baidu.input.multimedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.MediaUpload;
import com.baidu.UiCallback;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ImeGlobals;

import java.io.ByteArrayOutputStream;

/**
 * Shows a decoded image fitted and centered in the view, with a tap-to-rotate button in 90 degree
 * steps. It renders the result, optionally framed, for upload or sharing.
 */
public final class PickImageView extends View
implements UiCallback, MediaCallback {
	private boolean needsLayout = false;
	private Context mContext;
	private byte startType;
	private String imagePath;
	private Bitmap sourceBitmap;
	private Bitmap scaledBitmap;
	private boolean isPortraitLayout;
	private int uploadTargetId;
	private boolean showErrorDialog;

	// UI stuff.
	private Paint paint;
	private Bitmap rotateBitmap;
	private Bitmap rotateBitmapPressed;
	private Bitmap rotateBitmapNormal;
	private TextView statusText;
	private View retryView;
	private Matrix imageMatrix;
	private Rect rotateButtonRect;
	private Rect pressedRect;
	private MediaUpload uploader;
	private boolean rotateButtonPressed = false;
	/**
	 * Degrees clockwise applied to sourceBitmap, always a multiple of 90 below 360.
	 */
	private int rotation = 0;
	/**
	 * Size of the rotated bitmap after fitting it into the view, in pixels.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	public PickImageView(Context context, View contentView) {
		super(context);
		mContext = context;

		((TextView) contentView.findViewById(R.id.media_type))
				.setText(ImeMultiMediaActivity.strings[9]);
		statusText = (TextView) contentView.findViewById(R.id.tips);
		retryView = contentView.findViewById(R.id.rightbt);

		imagePath = ResourceStrings2.fileNames[39] + "ppc.jpg";
		imageMatrix = new Matrix();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		isPortraitLayout = (getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		rotateBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotate);
		rotateBitmapPressed = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotetaselectbg);
		rotateBitmapNormal = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotetaselect);
	}


	/**
	 * Checks if multi click is supported.
	 */
	@Override
	public boolean checkMultiClick() {
		return true;
	}

	/**
	 * Builds the intent that shares the saved image.
	 * @return Share intent.
	 */
	@Override
	public final Intent getMmIntent() {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		Uri image = Uri.parse("file://" + imagePath);
		intent.putExtra(Intent.EXTRA_STREAM, image);
		// The share counter depends on startType: 40 for type 1, 46 otherwise.
		ImeMultiMediaActivity.mmLog.incrementShort((startType == 1)
				? 40 : 46);
		return intent;
	}

	/**
	 * Checks if this view is last one.
	 * @return <code>true</code> if adjusted image has been decoded to memory;
	 * otherwise <code>false</code>.
	 */
	@Override
	public final boolean isLast() {
		// True once setResultData has decoded a bitmap.
		return sourceBitmap != null;
	}

	/**
	 * Handles cancel event.
	 * @return <code>true</code> always.
	 */
	@Override
	public final boolean onCancel() {
		return true;
	}

	@Override
	public void onCancelShare() {
	}
	
	/**
	 * Cancels uploading procedure.
	 */
	@Override
	public final void onCancelUpload() {
		// Aborting only flags the uploader. The activity is told the upload finished either way.
		if (uploader != null) {
			uploader.setAborted(true);
		}
		if (getContext() instanceof ImeMultiMediaActivity) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}

	/**
	 * Compresses current image.
	 * @param targetId Uploading view id.
	 * @param executeParam 1 uploads the image, 2 saves it for sharing.
	 * @param bIsFrame True if photo frame is been applied.
	 * @return The saved image path, or {@code null} when uploading or on
	 * failure.
	 */
	@Override
	public final String onCompelet(int targetId, byte executeParam,
			boolean bIsFrame) {
		String path = null;
		if (sourceBitmap != null) {
			uploadTargetId = targetId;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int w = displayWidth;
			int h = displayHeight;
			int leftFrameWidth = 0;
			int topFrameHeight = 0;
			int bottomFrameHeight = 0;
			// no frame on images narrower than the minimum width
			if (w < ((ImeMultiMediaActivity) mContext).getMinWidth()) {
				bIsFrame = false;
			}
			if (bIsFrame) {
				// Frame sizes scale with scaleX. For example, scaleX 2 gives 30 px sides and top
				// and a 120 px bottom.
				leftFrameWidth = (int) (15 * ImeGlobals.scaleX);
				topFrameHeight = (int) (15 * ImeGlobals.scaleX);
				bottomFrameHeight = (int) (60 * ImeGlobals.scaleX);
			}
			// The canvas is the fitted image plus the frame. With scaleX 1 and a frame, this is
			// (w+30) x (h+75).
			Bitmap temp = Bitmap.createBitmap(w + leftFrameWidth * 2, h
					+ topFrameHeight + bottomFrameHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			Matrix matrix = new Matrix(imageMatrix);
			// Undo the view-centering offset so the image starts at the frame's inner corner. With
			// getWidth() 480 and w 300, (480-300)>>1 = 90 is removed, and leftFrameWidth is added.
			matrix.postTranslate(leftFrameWidth
					- ((getWidth() > w) ? (getWidth() - w) >> 1 : 0),
					topFrameHeight
							- ((getHeight() > h) ? (getHeight() - h) >> 1 : 0));

			if (bIsFrame) {
				((ImeMultiMediaActivity) mContext)
						.drawFrameBg(canvas, temp.getWidth(),
								temp.getHeight(), leftFrameWidth,
								topFrameHeight, leftFrameWidth,
								bottomFrameHeight);
			}
			canvas.drawBitmap(sourceBitmap, matrix, null);

			if ((ImeGlobals.upgradeStatus != 3)
					&& !bIsFrame) {
				shrinkScaledBitmap();
			}
			if (startType == 1
					&& targetId != R.id.rightbt) {
				ImeMultiMediaActivity.mmLog.incrementShort(38);
			} else if (targetId != R.id.rightbt) {
				ImeMultiMediaActivity.mmLog.incrementShort(44);
			}

			// Mode 1 sends a JPEG at quality 60 and returns null. The outcome arrives later
			// through toUI.
			if (executeParam == 1) {
				temp.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				showErrorDialog = false;
				byte[] bytes = stream.toByteArray();
				uploader = new MediaUpload(this,
						((ImeMultiMediaActivity) getContext()),
						(byte) 16, bytes);
				if (MediaUpload.isContextMissing()) {
					MediaUpload.setContext(getContext());
				}
				uploader.connect();
				return null;
			}
			// Mode 2 writes PNG data to imagePath. The path is returned only if compressImg
			// reports success.
			if (executeParam == 2) {
				boolean flag = ImeMultiMediaActivity.compressImg(imagePath, temp,
						Bitmap.CompressFormat.PNG);
				if (flag) {
					path = imagePath;
				}
			}
		}
		return path;
	}
	
	/**
	 * Handles screen's orientation change, including landscape and portrait
	 * modes.
	 * @param conf New configuration.
	 */
	@Override
	public final void onConfigChanged(Configuration conf) {
		// A configuration change discards the user's rotation.
		rotation = 0;
		needsLayout = true;
	}

	/**
	 * Releases all resources in order to save memory.
	 */
	@Override
	public final void onDestory() {
		// The isRecycled checks keep a second onDestory call from recycling the same bitmap again.
		if (scaledBitmap != null && !scaledBitmap.isRecycled())
			scaledBitmap.recycle();
		if (sourceBitmap != null && !sourceBitmap.isRecycled())
			sourceBitmap.recycle();
		
		statusText = null;
		rotateButtonRect = null;
		pressedRect = null;
		paint = null;
		imageMatrix = null;
		uploader = null;
		System.gc();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (sourceBitmap != null) {
			// needsLayout covers config changes. The orientation check also catches a size flip
			// that arrives without a config callback.
			if (needsLayout) {
				calcDisplaySize(null, null);
				needsLayout = false;
			} else if (!isOrientationMatched()) {
				calcDisplaySize(null, null);
			}
			canvas.drawBitmap(sourceBitmap, imageMatrix, null);
		}

		drawRotateButton(canvas);
		// Dialogs are swapped in the draw pass. toUI only sets the flag and calls postInvalidate,
		// which can be called from any thread.
		if (showErrorDialog) {
			showErrorDialog = false;
			((Activity) getContext()).dismissDialog(3);
			((Activity) getContext()).showDialog(2);
		}
	}

	/**
	 * This function is not used in PickImageView, but it must be
	 * overrided because MediaCallback implement this method
	 */
	@Override
	public void onFinishPicPath() {
		
	}
	
	/**
	 * Handles touch events for rotating image.
	 * @param e Touch event.
	 * @return <code>true</code> always.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		int x = (int)e.getX();
		int y = (int)e.getY();

		boolean redraw = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (rotateButtonRect.contains(x, y)) {
					pressedRect = rotateButtonRect;
					rotateButtonPressed = true;
					redraw = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Rotation fires only if the finger goes down and up inside the same button rect.
				if ((pressedRect != null) && pressedRect.contains(x, y)) {
					rotateImage();
					redraw = true;
					rotateButtonPressed = false;
					pressedRect = null;
				}
				break;
			default:
				// Moving off the pressed button cancels the press, so a later ACTION_UP will not
				// rotate.
				if ((pressedRect != null) && !pressedRect.contains(x, y)) {
					redraw = true;
					rotateButtonPressed = false;
					pressedRect = null;
				}
				break;
		}
		if (rotateButtonRect != null && redraw) {
			invalidate(rotateButtonRect);
		}
		return true;
	}

	/**
	 * Decodes raw image bytes to screen bitmap, using the specified scale
	 * factor.
	 * @param data Raw image as byte array from capture.
	 * @param scale Scale factor.
	 */
	@Override
	public final void setResultData(byte[] data, byte scale) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize is set only for scales above 1. Lower values leave the decoder default.
			if (scale > 1) {
				options.inSampleSize = scale;
			}
			System.gc();
			sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			if (sourceBitmap != null) {
				calcDisplaySize(null,null);
				postInvalidate();
			}
			setViewState(retryView, true, false);
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			// Both failure paths disable retryView. Only OutOfMemoryError shows a toast.
			Toast.makeText(getContext(), ImeMultiMediaActivity.strings[11], Toast.LENGTH_SHORT).show();
		}
		// decoding failed
		setViewState(retryView, false, false);
	}

	/**
	 * Sets start type, such as ready to upload, to capture or to share.
	 * @param type Start type.
	 */
	@Override
	public final void setStartType(byte type) {
		startType = type;
		if (type == 1) {
			ImeMultiMediaActivity.mmLog.incrementShort(36);
			statusText.setText(ImeMultiMediaActivity.strings[1]);
		} else {
			ImeMultiMediaActivity.mmLog.incrementShort(42);
			statusText.setText(ImeMultiMediaActivity.strings[2]);
		}
	}

	/**
	 * Enables or disables a view and, if {@code transparent} is true, also
	 * sets the text color of a TextView.
	 * @param view Target view.
	 * @param enable Enables view if {@code true}.
	 * @param transparent Also updates the text color if {@code true}.
	 */
	public final void setViewState(View view, boolean enable,
			boolean transparent) {
		// The text color changes only when transparent is true. The enabled state is always
		// updated.
		view.setEnabled(enable);
		if (!transparent) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setTextColor(enable ? 0xFFFFFFFF
					: 0xFF66696B);
		}
	}

	/* (non-Javadoc)
	 * @see com.baidu.UiCallback
	 * @toUI(int, java.lang.String[])
	 */
	@Override
	public final void toUI(int status, String[] results) {
		// On success, either pass the result on or save the image and start
		// the share chooser.
		if (results != null && results.length > 1
				&& results[0].equals("true")) {
			if (uploadTargetId != R.id.rightbt) {
				((ImeMultiMediaActivity) getContext()).setUploadResult(
						(byte) 1, results,
						(byte) 41);
			} else {
				byte executeParam = 2;
				// When the chosen target is the confirm button, the image is re-rendered with a frame and
				// saved for sharing, not uploaded.
				String path = onCompelet(R.id.rightbt, executeParam, true);
				UploadTask shareTask = ((ImeMultiMediaActivity) getContext()).uploader;
				// Saving still happens, but the chooser is skipped once the share task is aborted.
				// No error is shown in that case.
				boolean aborted = ((shareTask != null) && shareTask.isCancelled());
				if ((path != null) && !aborted) {
					((ImeMultiMediaActivity) getContext())
							.startIntentChoose(results, null,
									(byte) 2, false);
				} else if (path == null) {
					showErrorDialog = true;
				}
			}
		} else {
			if (ImeGlobals.soundPlayer != null) {
				ImeGlobals.soundPlayer.logEvent(7);
			}
			showErrorDialog = true;
		}
		((Activity) getContext())
				.dismissDialog(3);
		if (showErrorDialog) {
			postInvalidate();
		}
		if (getContext() instanceof ImeMultiMediaActivity) {
			((ImeMultiMediaActivity) getContext()).setUploadFinish();
		}
	}

	private void calcDisplaySize(Integer reqWidth, Integer reqHeight) {
		if (sourceBitmap == null) {
			return;
		}
		int maxWidth = 0;
		int maxHeight = 0;
		if (reqWidth != null && reqHeight != null) {
			maxWidth = reqWidth;
			maxHeight = reqHeight;
		} else {
			maxWidth = getWidth();
			maxHeight = getHeight();
		}
		int displayWidth = 0;
		int displayHeight = 0;
        // If the rotation is a multiple of 180 degrees the bitmap keeps its
        // orientation; otherwise width and height are swapped.
		if (rotation % 180 == 0) {
			displayWidth = sourceBitmap.getWidth();
			displayHeight = sourceBitmap.getHeight();
		} else {
			displayWidth = sourceBitmap.getHeight();
			displayHeight = sourceBitmap.getWidth();
		}
		if (displayWidth <= maxWidth && displayHeight <= maxHeight) {
			// The rotated bitmap fits on the screen as it is.
			this.displayHeight = displayHeight;
			this.displayWidth = displayWidth;
		} else {
			// Fit the aspect ratio to the limiting side. For example, a 2000x1000 bitmap in a
			// 480x800 view has maxRatio 0.6 < imageRatio 2, so it becomes 480x240.
			float maxRatio = maxWidth / (float) maxHeight;
			float imageRatio = displayWidth / (float) displayHeight;
			if (maxRatio < imageRatio) {
				int fitHeight = (int) (maxWidth / imageRatio);
				if (fitHeight >= 1) {
					this.displayHeight = fitHeight;
					this.displayWidth = maxWidth;
				} else {
					this.displayHeight = 1;
					this.displayWidth = Math.max(1, (int) (displayWidth / (float) displayHeight));
				}
			} else {
				int fitWidth = (int) (maxHeight * imageRatio);
				if (fitWidth >= 1) {
					this.displayHeight = maxHeight;
					this.displayWidth = fitWidth;
				} else {
					this.displayHeight = Math.max(1, (int) (displayHeight / (float) displayWidth));
					this.displayWidth = 1;
				}
			}
		}
        computeImageMatrix(maxWidth, maxHeight);
	}

	private void computeImageMatrix(int maxWidth, int maxHeight) {
        imageMatrix = new Matrix();
        int width = 0;
        if (rotation % 180 == 0) {
            width = sourceBitmap.getWidth();
        } else {
            width = sourceBitmap.getHeight();
        }

        // Scale first, then rotate about the origin, then translate. After postRotate(90) the
        // image lies in x from -displayWidth to 0, so its offset adds displayWidth/2 instead of
        // subtracting it. With maxWidth 480 and displayWidth 300, case 0 shifts by 240-150=90, and
        // case 90 shifts by 240+150=390; both cover x 90..390.
        float scale = displayWidth / (float) width;
        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate(rotation);
        switch (rotation) {
            case 0:
                imageMatrix.postTranslate(maxWidth / 2 - displayWidth / 2,
                        maxHeight / 2 - displayHeight / 2);
                break;
            case 90:
                imageMatrix.postTranslate(maxWidth / 2 + displayWidth / 2,
                        maxHeight / 2 - displayHeight / 2);
                break;
            case 180:
                imageMatrix.postTranslate(maxWidth / 2 + displayWidth / 2,
                        maxHeight / 2 + displayHeight / 2);
                break;
            case 270:
                imageMatrix.postTranslate(maxWidth / 2 - displayWidth / 2,
                        maxHeight / 2 + displayHeight / 2);
                break;
        }
	}

	private void shrinkScaledBitmap() {
		if (scaledBitmap == null) {
			return;
		}
		int maxWidth = ImeGlobals.isFullKeyboard
				? 320
				: 480;
		int width = scaledBitmap.getWidth();
		if (width > maxWidth) {
			int height = scaledBitmap.getHeight();
			float r = maxWidth / (float) width;
			// Compound assignment truncates to int. For width 640 and maxWidth 480, r is 0.75 and
			// a 480 height becomes 360.
			width *= r;
			height *= r;
			if (height < 1) {
				height = 1;
			}
			scaledBitmap =
				Bitmap.createScaledBitmap(scaledBitmap, width, height, true);
		}
	}

	private void drawRotateButton(Canvas canvas) {
		// Offsets are given in thirds of a scaleX unit. With scaleX 3 they become 32, 28 and 20
		// px.
		int paddingTop = (int) (32 / 3.0 * ImeGlobals.scaleX);
		int paddingRight = (int) (28 / 3.0 * ImeGlobals.scaleX);
		int outOffet = (int) (20 / 3.0 * ImeGlobals.scaleX);
		Bitmap bp = rotateButtonPressed ? rotateBitmapPressed
				: rotateBitmapNormal;
		canvas.drawBitmap(rotateBitmap, getWidth() - rotateBitmap.getWidth()
				- paddingRight, paddingTop, paint);
		// The hit rect extends outOffet beyond the icon on every side, and it is rebuilt on each
		// draw.
		rotateButtonRect = new Rect(getWidth() - rotateBitmap.getWidth()
				- paddingRight - outOffet, paddingTop
				- outOffet, getWidth() - paddingRight + outOffet, paddingTop
				+ rotateBitmap.getHeight() + outOffet);
		canvas.drawBitmap(bp, rotateButtonRect.centerX() - bp.getWidth() / 2
				+ 1, rotateButtonRect.centerY() - bp.getHeight() / 2, paint);
	}

	private boolean isOrientationMatched() {
		// A square view counts as portrait.
		return (getWidth() <= getHeight()) == isPortraitLayout;
	}

	private void rotateImage() {
		if (sourceBitmap == null) {
			return;
		}
		// rotation stays in {0, 90, 180, 270}, which are exactly the cases computeImageMatrix
		// handles.
		rotation += 90;
		rotation %= 360;
		calcDisplaySize(null, null);
		invalidate();
	}
}
