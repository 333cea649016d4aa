/*
 * Shows a bitmap under a crop rectangle that the user drags and resizes, zooming and panning the
 * image to keep that rectangle in view. Image placement is the product of two matrices: baseMatrix
 * fits the bitmap to the view and userMatrix holds zoom and pan. Every change re-sends that
 * product to the ImageView and to the CropOverlay so the two stay aligned. On touch release the
 * view animates toward a scale at which the crop box fills about 60 percent of the view. The
 * view's Context must be an ImeCropImageActivity, whose saving flag blocks touches.
 */
package com.baidu.input.theme.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.baidu.input.ImeCropImageActivity;

public class CropImageView extends ImageView {

    /**
     * Lets the owner dispose of a bitmap that setImageBitmap replaces.
     */
    public static interface BitmapRecycler {
        public void recycle(Bitmap b);
    }

    protected Bitmap sourceBitmap;
    protected Matrix baseMatrix = new Matrix();
    protected Matrix userMatrix = new Matrix();
    /**
     * Reused buffers: getImageViewMatrix and getValue overwrite them on each call, so their
     * results hold only until the next call.
     */
    private final Matrix tmpMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private CropOverlay cropBox;
    private BitmapRecycler recycler;

    float lastTouchX;
    float lastTouchY;
    /**
     * Hit code from the overlay at touch down; 1 means nothing was hit and later moves are
     * ignored.
     */
    int dragMode;
    protected Handler mHandler = new Handler();
    private Context mContext;

    /**
     * Run at the next layout, then cleared.
     */
    private Runnable pendingAction = null;

    public CropImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
        mContext = context;
    }

    /**
     * Scale is the smaller of the width and height fits, capped at 3, and the image is centered.
     * Example: a 540x480 bitmap in a 1080x1920 view gives scale 2 and a shift of (0, 480). Before
     * layout the view size is 0, so onLayout refits.
     */
    private void fitBitmap(final Bitmap bmp, final Matrix mtx) {
        float vw = getWidth();
        float vh = getHeight();
        float w = bmp.getWidth();
        float h = bmp.getHeight();
        mtx.reset();
        float p = 3f;
        float s = Math.min(Math.min(vw / w, p), Math.min(vh / h, p));
        mtx.postScale(s, s);
        mtx.postTranslate((vw - w * s) / 2f, (vh - h * s) / 2f);
    }

    /**
     * Make sure the crop area is inside of the image view bounds.
     */
    private void keepCropInside(final CropOverlay cropBox) {
        // Shift that brings the crop's display rect back inside the view: a left or top overflow
        // gives a positive shift, otherwise a right or bottom overflow gives a negative one.
        // Example: r.left = -20 with getLeft() = 0 pans right by 20, moving image and overlay
        // together.
        Rect r = cropBox.getDisplayRect();
        int dl = Math.max(0, getLeft() - r.left);
        int dr = Math.min(0, getRight() - r.right);
        int dt = Math.max(0, getTop() - r.top);
        int db = Math.min(0, getBottom() - r.bottom);
        dl = dl == 0 ? dr : dl;
        dt = dt == 0 ? db : dt;
        if (dl != 0 || dt != 0)
            panBy(dl, dt);
    }

    /**
     * Targets a scale at which the crop box fills 60 percent of the view in its tighter dimension,
     * never below 1 and relative to the current user scale. It animates only when that differs by
     * more than 10 percent. Example: a 300x200 box in a 1000x1000 view at scale 1 gives min(2, 3)
     * = 2, a 50 percent difference, so it zooms to 2 over 300 ms.
     */
    private void zoomToCropBox() {
        if (cropBox == null)
            return;
        Rect r = cropBox.getDisplayRect();
        float w = r.width();
        float h = r.height();
        float vw = getWidth();
        float vh = getHeight();
        float s = getScale();
        float s2 = Math.max(1, Math.min(vw / w * .6f, vh / h * .6f) * s);
        float dif = s2 > s ? s2 - s : s - s2;
        if (dif / s2 > 0.1) {
            // The crop center is in bitmap coordinates and is mapped to screen coordinates to
            // serve as the zoom pivot.
            float[] p = new float[] { cropBox.getCropRect().centerX(),
                    cropBox.getCropRect().centerY(), };
            getImageMatrix().mapPoints(p);
            zoomTo(s2, p[0], p[1], 300f);
        }
        // Called right away and again when the animation ends.
        keepCropInside(cropBox);
    }

    /**
     * Pans so the mapped bitmap is centered along an axis when smaller than the view, or has any
     * gap at an edge closed when larger. Example: an 800-high image in a 1000-high view with top
     * 50 gets deltaY = 100 - 50 = 50.
     */
    public void center(final boolean horizontal, final boolean vertical) {
        if (sourceBitmap == null)
            return;
        Matrix m = getImageViewMatrix();
        float deltaX = 0, deltaY = 0;
        RectF r = new RectF(0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight());
        m.mapRect(r);
        float height = r.height();
        float width = r.width();
        if (vertical) {
            int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - r.top;
            } else if (r.top > 0) {
                deltaY = -r.top;
            } else if (r.bottom < viewHeight) {
                deltaY = getHeight() - r.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - r.left;
            } else if (r.left > 0) {
                deltaX = -r.left;
            } else if (r.right < viewWidth) {
                deltaX = viewWidth - r.right;
            }
        }
        postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Clear the bitmap resource.
     */
    public void clear() {
        // A null bitmap resets the base matrix; dropping cropBox makes touches return false and
        // drawing skip the overlay.
        this.setImageBitmapResetBase(null);
        cropBox = null;
    }

    public Rect getCropRect() {
        return cropBox != null ? cropBox.getCropRect() : null;
    }

    /**
     * Base first, then user, so zoom and pan act in view coordinates on the fitted image; returns
     * the shared tmpMatrix.
     */
    protected Matrix getImageViewMatrix() {
        tmpMatrix.set(baseMatrix);
        tmpMatrix.postConcat(userMatrix);
        return tmpMatrix;
    }

    /**
     * Reads only the x scale of userMatrix, so 1 means no user zoom whatever the base fit.
     */
    public float getScale() {
        return getScale(userMatrix);
    }

    protected float getScale(final Matrix m) {
        return getValue(m, Matrix.MSCALE_X);
    }

    protected float getValue(final Matrix m, final int whichValue) {
        m.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    /**
     * Returns 1 with no bitmap; otherwise four times the larger of the bitmap's width and height,
     * each divided by the view width, so 2000x1000 in a 500-wide view gives 16.
     */
    protected float maxZoom() {
        if (sourceBitmap == null)
            return 1f;
        float max = Math.max((float) sourceBitmap.getWidth() / (float) getWidth(),
                (float) sourceBitmap.getHeight() / (float) getWidth()) * 4;
        return max;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (cropBox != null) {
            cropBox.draw(canvas);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back while zoomed resets the zoom and consumes the key instead of letting it through.
        if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1) {
            zoomTo(1); // zoom to original
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(final boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cleared before running, so the action runs only once even if it triggers another layout.
        if (pendingAction != null) {
            final Runnable pending = pendingAction;
            pendingAction = null;
            pending.run();
        }
        if (sourceBitmap != null) {
            // Refits because the view size is known only at layout, then re-syncs the overlay and
            // zooms to it.
            fitBitmap(sourceBitmap, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
        if (sourceBitmap != null && cropBox != null) {
            cropBox.setMatrix(getImageViewMatrix());
            zoomToCropBox();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches are dropped while the host activity is saving or when there is no crop box.
        ImeCropImageActivity act = (ImeCropImageActivity) mContext;
        if(act.isSaving){
           return false;
        }
        if (cropBox == null) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Hit code 1 starts no drag; 32 moves the whole box and any other code resizes it.
            int m = cropBox.hitTest(event.getX(), event.getY());
            dragMode = m;
            if (m != 1) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                cropBox.setMode(m == 32 ? CropOverlay.CropMode.Move
                        : CropOverlay.CropMode.Grow);
            }
            break;
        case MotionEvent.ACTION_UP:
            // On release the view zooms toward the crop box and the overlay leaves its drag mode.
            zoomToCropBox();
            cropBox.setMode(CropOverlay.CropMode.None);
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragMode == 1)
                break;
            float x = event.getX();
            float y = event.getY();
            // Deltas are taken from the previous event, so each move applies only the new motion.
            float dx = x - lastTouchX;
            float dy = y - lastTouchY;
            cropBox.drag(dragMode, dx, dy);
            lastTouchX = x;
            lastTouchY = y;
            keepCropInside(cropBox);
            break;
        }
        
        // Centering runs after a release, and during a move only at user scale 1; other events
        // return without it.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            break;
        case MotionEvent.ACTION_MOVE:
            if (getScale() == 1f) {
                break;
            }
            return true;
        default:
            return true;
        }
        center(true, true);
        return true;
    }

    protected void panBy(final float dx, final float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Every pan updates the overlay matrix so the crop box stays on the same image area.
     */
    protected void postTranslate(final float dx, final float dy) {
        userMatrix.postTranslate(dx, dy);
        if (cropBox != null)
            cropBox.setMatrix(getImageViewMatrix());
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        // The old bitmap goes to the recycler only after the view has switched to the new one, and
        // never when it is the same bitmap.
        Bitmap old = sourceBitmap;
        if(null != old && old != bitmap && null != recycler)
            recycler.recycle(old);
        sourceBitmap = bitmap;
    }

    /**
     * Refits the base matrix and drops all user zoom and pan.
     */
    public void setImageBitmapResetBase(final Bitmap bitmap) {
        if (bitmap != null) {
            fitBitmap(bitmap, baseMatrix);
        } else {
            baseMatrix.reset();
        }
        setImageBitmap(bitmap);
        userMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    public void setRecycler(BitmapRecycler r) {
        recycler = r;
    }

    /**
     * Places an initial crop box centered on the bitmap, 3/5 of the shorter side along its long
     * edge, with width to height set by ratioH to ratioW; a zero ratio gives a square. Example: a
     * 1000x800 bitmap at 16:9 gets a 480x270 box at (260, 265), and 9:16 gives 270x480. Integer
     * division truncates.
     */
    public void toCrop(final int ratioH, final int ratioW,
            final Drawable top, final Drawable tail) {
        if (sourceBitmap == null)
            return;
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        int l = Math.min(w, h);
        int wdt = l * 3/5;
        int hight;
        if (ratioH == 0 || ratioW == 0) {
            hight = wdt;
        } else {
            if (ratioH > ratioW) {
                hight = wdt * ratioW / ratioH;
            } else {
                hight = wdt;
                wdt = hight * ratioH / ratioW;
            }
        }
        l = (w - wdt) / 2;
        int t = (h - hight) / 2;
        RectF boundsRect = new RectF(0, 0, w, h);
        RectF cropRect = new RectF(l, t, l + wdt, t + hight);
        cropBox = new CropOverlay(this, cropRect, boundsRect, top, tail);
        cropBox.setMatrix(getImageViewMatrix());
    }

    /**
     * Zooms about the view center.
     */
    protected void zoomTo(final float scale) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        zoomTo(scale, cx, cy);
    }

    protected void zoomTo(float scale, final float centerX,
            final float centerY) {
        float oldScale = getScale();
        // The scale is absolute: the user matrix is multiplied by its ratio to the current scale,
        // so going from 2 to 3 multiplies by 1.5. cropBox must be set, since its matrix is updated
        // unconditionally.
        float deltaScale = scale / oldScale;
        userMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        cropBox.setMatrix(getImageViewMatrix());
        center(true, true);
    }

    protected void zoomTo(final float scale, final float centerX,
            final float centerY, final float durationMs) {
        // Linear animation: each frame posted to the handler sets the scale reached after the
        // elapsed time, clamped to durationMs so the last frame lands exactly on scale. Example:
        // going from 1 to 2 over 300 ms gives 1.5 at 150 ms.
        final float incrementPerMs = (scale - getScale()) / durationMs;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                float currentMs = Math.min(durationMs, now - startTime);
                float target = oldScale + (incrementPerMs * currentMs);
                zoomTo(target, centerX, centerY);
                if (currentMs < durationMs) {
                    mHandler.post(this);
                } else {
                    keepCropInside(cropBox);
                }
            }
        });
    }
}
