/*
 * Lets the user take or pick a photo, crop a 5:3 region and save it as a PNG in the library
 * directory. onCreate checks the "key" extra and, for a "transfer" launch, starts the camera (type
 * 0) or an image picker; any other launch finishes. onActivityResult loads the returned image
 * through ImageSource, and loadSource decodes those bytes into the CropImageView and wires the
 * save and cancel buttons. saveCrop copies the selected rectangle, fits it to the output size with
 * scaleImage, writes the file on a background thread, then sets the result and finishes on the
 * main thread.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.baidu.MessageNotifyTask;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.theme.crop.CropImageView;
import com.baidu.util.ImageSource;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class ImeCropImageActivity extends Activity {
    /**
     * Crop frame ratio, fixed at 5:3 in loadSource.
     */
    private int aspectX;
    private int aspectY;
    private CropImageView cropView;
    private Bitmap sourceBitmap;
    /**
     * Set when saving starts and not cleared afterwards, so further taps on save are ignored.
     */
    public boolean isSaving;
    private int sampleSize;
    private Bitmap.CompressFormat outputFormat;
    /**
     * Output size set in loadSource: largeEdge wide and 0.6 of that high, the same 5:3 ratio as
     * the frame.
     */
    private int outWidth;
    private int outHeight;
    private Uri outputUri = null;
    private final Handler mHandler = new Handler();
    private ContentResolver mContentResolver;
    /**
     * True while the camera or picker started by onCreate is in front, so that first onStop does
     * not finish this activity.
     */
    public boolean fromTransfer;

    /**
     * An inSampleSize above 1 shrinks the decode by that factor, e.g. 2 gives half the width and
     * height; 1 or less decodes at full size. If decoding fails, sourceBitmap stays null and the
     * activity finishes.
     */
    private void loadSource(byte[] source, byte inSampleSize) {
        this.mContentResolver = getContentResolver();
        setContentView(R.layout.crop_image);
        ProgressDialog progress = ProgressDialog.show(this, null, this.getString(R.string.crop_loading), true, false);
        cropView = findViewById(R.id.crop_view);
        // largeEdge is 80% of the larger of ImeGlobals.keyPosX and keyPosY; e.g. 1000 gives 800,
        // so the output is 800 by 480.
        int largeEdge = (int) ((ImeGlobals.keyPosY > ImeGlobals.keyPosX ? ImeGlobals.keyPosY : ImeGlobals.keyPosX) * 0.8f);
        // The crop is written to ImeGlobals.libDir followed by entry 29 of
        // ResourceStrings2.fileNames.
        Uri outUri = Uri.parse("file://" + ImeGlobals.libDir + ResourceStrings2.fileNames[29]);
        this.aspectX = 5;
        this.aspectY = 3;
        this.outWidth = largeEdge;
        this.outHeight = (int) (largeEdge * 0.6f);
        this.sampleSize = inSampleSize;
        this.outputUri = outUri;
        if (this.outputUri != null) {
            this.outputFormat = Bitmap.CompressFormat.PNG;
        }
        BitmapFactory.Options decodeOption = null;
        if (this.sampleSize > 1) {
            decodeOption = new BitmapFactory.Options();
            decodeOption.inSampleSize = this.sampleSize;
        }
        if (source != null) {
            try {
                this.sourceBitmap = BitmapFactory.decodeByteArray(source, 0, source.length, decodeOption);
            } catch (Exception e) {
            }
        }
        if (this.sourceBitmap == null) {
            finish();
            return;
        }
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN.
        getWindow().addFlags(1024);
        this.cropView.setImageBitmapResetBase(this.sourceBitmap);
        // An image still at scale 1.0 is centred in both directions before the frame is placed.
        if (this.cropView.getScale() == 1.0f) {
            this.cropView.center(true, true);
        }
        this.cropView.toCrop(this.aspectX, this.aspectY, getResources().getDrawable(R.drawable.crop_handle_width), getResources().getDrawable(R.drawable.crop_handle_height));
        this.cropView.invalidate();
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            //取消按钮
            @Override
            public void onClick(View v) {
                ImeCropImageActivity.this.setResult(0);
                ImeCropImageActivity.this.finish();
            }
        });
        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            //保存图片按钮
            @Override
            public void onClick(View view) {
                ImeCropImageActivity.this.saveCrop();
            }
        });
        progress.dismiss();
    }

    /**
     * The cropped bitmap has the crop rectangle's exact size, and the source bitmap is recycled
     * right away, which is why isSaving must stop a second run.
     */
    private void saveCrop() {
        if (this.cropView == null) {
            return;
        }
        if (this.isSaving) {
            return;
        }
        this.isSaving = true;
        ProgressDialog savingDialog = ProgressDialog.show(this, null, "正在保存。。。", true, false);
        Rect bound = this.cropView.getCropRect();
        int width = bound.width();
        int height = bound.height();
        Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas cvs = new Canvas(croppedImage);
        Rect dstRect = new Rect(0, 0, width, height);
        cvs.drawBitmap(this.sourceBitmap, bound, dstRect, null);
        this.cropView.clear();
        this.sourceBitmap.recycle();
        // Scales and centre-crops to exactly outWidth by outHeight whenever both are non-zero, as
        // loadSource normally sets them.
        if (this.outWidth != 0 && this.outHeight != 0) {
            croppedImage = scaleImage(croppedImage, this.outWidth, this.outHeight);
        }
        // Shows the cropped result in the view while the file is written.
        this.cropView.setImageBitmapResetBase(croppedImage);
        this.cropView.center(true, true);
        final Bitmap finalBitmap = croppedImage;
        // Compression and file writing happen off the main thread; the dialog, view and bitmap are
        // touched again only in the Runnable posted to mHandler, which runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ImeCropImageActivity.this.outputUri == null) {
                    return;
                }
                try {
                    OutputStream outputStream = ImeCropImageActivity.this.mContentResolver.openOutputStream(ImeCropImageActivity.this.outputUri);
                    if (outputStream != null) {
                        // The format is PNG, which is lossless, so the quality argument 0 has no
                        // effect.
                        finalBitmap.compress(outputFormat, 0, outputStream);
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
                // Reports RESULT_OK (-1) with the output URI string as the intent action; this
                // runs even when writing threw an IOException.
                ImeCropImageActivity.this.setResult(-1, new Intent(outputUri.toString()));
                ImeCropImageActivity.this.mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        savingDialog.dismiss();
                        cropView.clear();
                        finalBitmap.recycle();
                        ImeCropImageActivity.this.finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK (-1), such as backing out of the camera, finishes this
        // activity.
        if (resultCode != -1) {
            finish();
            return;
        }
        String picFile;
        ImageSource imageSource;
        int result;
        switch (requestCode) {
            case 2:
            case 3:
                // Camera (2) and picker (3) results both go through ImageSource with the same
                // target file name.
                picFile = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[29];
                imageSource = new ImageSource(data, picFile);
                result = imageSource.loadImage(ResourceStrings2.fileNames[29], this);
                // -2 reports RESULT_CANCELED with the action "false" to the caller, and -1 shows a
                // message from ImeThemeActivity's string table. Any other value is reduced by one
                // and passed as the sample size, e.g. 3 becomes 2, a half-size decode.
                switch (result) {
                    case -2:
                    case -1:
                        if (result == -2) {
                            Intent intent = new Intent();
                            intent.setAction("false");
                            setResult(0, intent);
                        } else {
                            new MessageNotifyTask(this, ImeThemeActivity.themeParseStrings[24]).start();
                        }
                        finish();
                        break;
                    case 0:
                    default:
                        byte sampleSize = (byte) result;
                        byte[] bytes = imageSource.imageBytes;
                        loadSource(bytes, (byte) (sampleSize - 1));
                        break;
                }
                // Closed only after loadSource has decoded the bytes.
                imageSource.close();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFriend = getIntent().getIntExtra("key", 0) == 48424;
        if (!isFriend) {
            finish();
            return;
        }
        this.fromTransfer = false;
        // 1 is Window.FEATURE_NO_TITLE; it must be requested before a content view is set, and
        // loadSource sets that later.
        requestWindowFeature(1);
        Intent intent;
        if (getIntent().getBooleanExtra("transfer", false)) {
            this.fromTransfer = true;
            // Type 0 asks the camera to write its photo to the file named by the "output" string
            // extra; other types open a picker for any image type. If no activity can handle the
            // pick, the exception falls through to finish().
            if (getIntent().getIntExtra("type", 0) == 0) {
                String pictureName = getIntent().getStringExtra("output");
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", Uri.fromFile(new File(pictureName)));
                startActivityForResult(intent, 2);
                return;
            }
            try {
                intent = new Intent("android.intent.action.PICK");
                intent.setType("image/*");
                startActivityForResult(intent, 3);
                return;
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The first stop after launching the camera or picker only clears fromTransfer; any later
        // stop that is not already part of finishing closes the activity.
        if (!isFinishing()) {
            if (fromTransfer) {
                fromTransfer = false;
            } else {
                finish();
            }
        }
    }

    /**
     * Scales bm to cover desiredWidth by desiredHeight, matching the target height if the image is
     * wider than the target ratio and the width otherwise, then cuts out the centred region. A
     * scale from 0.9 to 1.0 is skipped. E.g. 1000 by 500 into 800 by 480 (ratio 2.0 against 1.67)
     * gives a scale of 0.96, so the image stays 1000 by 500 and the cut starts at x 100, y 10.
     */
    public Bitmap scaleImage(Bitmap bm, int desiredWidth, int desiredHeight) {
        float picWidth = bm.getWidth();
        float picHeight = bm.getHeight();
        float desiredRatio = desiredWidth / (float) desiredHeight;
        float picRatio = picWidth / picHeight;
        Matrix transform = new Matrix();
        float scaleRatio;
        if (picRatio > desiredRatio) {
            scaleRatio = desiredHeight / picHeight;
            if (scaleRatio < 0.9F || scaleRatio > 1.0F) {
                transform.setScale(scaleRatio, scaleRatio);
            } else {
                transform = null;
            }
        } else {
            scaleRatio = desiredWidth / picWidth;
            if (scaleRatio < 0.9F || scaleRatio > 1.0F) {
                transform.setScale(scaleRatio, scaleRatio);
            } else {
                transform = null;
            }
        }
        Bitmap bitmap = transform != null ? Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), transform, true) : bm;
        // Intermediate bitmaps other than the one returned are recycled, so callers must not use
        // bm afterwards unless it is the object returned.
        if (bitmap != bm) {
            bm.recycle();
        }
        int srcLeft = Math.max(0, bitmap.getWidth() - desiredWidth) / 2;
        int srcTop = Math.max(0, bitmap.getHeight() - desiredHeight) / 2;
        Bitmap croppedImage = Bitmap.createBitmap(bitmap, srcLeft, srcTop, desiredWidth, desiredHeight);
        if (croppedImage != bitmap) {
            bitmap.recycle();
        }
        return croppedImage;
    }
}
