/*
 * Draws and edits a fixed-aspect crop rectangle laid over a view, keeping it inside a bounds
 * rectangle. cropRect and boundsRect are in the same source coordinates, and getDisplayRect maps
 * them to screen pixels through the matrix from setMatrix plus the view's drawing origin. A caller
 * uses hitTest to turn a touch point into an edge code, sets the mode, then feeds screen deltas to
 * drag. drag routes them to moveRect or resizeRect, and both clamp to the bounds and invalidate
 * the view so that draw repaints the mask, border and handles.
 */
package com.baidu.input.theme.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CropOverlay {

	enum CropMode {
		None,
		Move,
		Grow,
	}
	
	View view;
	private float aspectRatio;
	/**
	 * Maps crop coordinates to screen; setMatrix copies values into it, so the caller's Matrix is
	 * not kept.
	 */
	private Matrix mMatrix = new Matrix();
	private CropMode mode;
	private RectF cropRect;
	private RectF boundsRect;
	private Drawable leftHandle;
	private Drawable bottomHandle;
	
	private final Paint maskPaint = new Paint();
	private final Paint borderPaint = new Paint();

	/**
	 * The passed RectF objects are held, not copied, so moves and resizes change the caller's crop
	 * rectangle directly. The aspect ratio is fixed here from the initial crop size.
	 */
	public CropOverlay(View view, RectF cropRectF, RectF boundRectF, Drawable drawableLeft, Drawable drawableBottom) {
		this.view = view;
		leftHandle = drawableLeft;
		bottomHandle = drawableBottom;
		cropRect = cropRectF;
		boundsRect = boundRectF;
		final float aspect = cropRect.width() / cropRect.height();
		aspectRatio = aspect;
		
		maskPaint.setARGB(125, 50, 50, 50);
		borderPaint.setStrokeWidth(3.0f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xffff8a00);
		mode = CropMode.None;
	}
	
	/**
	 * Screen deltas are scaled to crop units by the crop-to-display size ratio, e.g. crop width
	 * 100 shown 200 px wide turns dx 10 into 5. Nothing happens for the outside code or in None
	 * mode.
	 */
	void drag(int edge, float dx, float dy) {
		if (edge == 0x01)
			return;
		if (mode == CropMode.None)
			return;

		Rect r = getDisplayRect();
		float ex = dx * cropRect.width() / r.width();
		float ey = dy * cropRect.height() / r.height();
		if (edge == 0x20) 
			moveRect(ex, ey);
		else {
			// Only axes whose edge bits are set pass a delta. Left and top deltas are negated, so
			// dragging a left edge leftward (negative dx) grows the rectangle the same as dragging
			// the right edge rightward.
			resizeRect(((edge & (0x02 | 0x04)) == 0 ? 0 : ex) * (((edge & 0x02) != 0) ? -1 : 1)
					, ((edge & (0x08 | 0x10)) == 0 ? 0 : ey) * (((edge & 0x08) != 0) ? -1 : 1));
		}
	}

	/**
	 * Invalidates only on a real change, so repeated calls with the same mode cost no redraw.
	 */
	public void setMode(CropMode m) {
		if (m != mode) {
			mode = m;
			view.invalidate();
		}
	}
	
	protected void draw(Canvas canvas) {
		canvas.save();
		Rect rTemp = getDisplayRect();

		Rect r = new Rect();
		view.getDrawingRect(r);

		Rect rect = new Rect();
		// Top and bottom bands span the full view width, while left and right bands span only the
		// crop's height, so the four masks tile the area around the crop without overlapping.
		if (r.top < rTemp.top) {
			rect.set(r.left, r.top, r.right, rTemp.top);
			canvas.drawRect(rect, maskPaint);
		}
		if (r.bottom > rTemp.bottom) {
			rect.set(r.left, rTemp.bottom, r.right, r.bottom);
			canvas.drawRect(rect, maskPaint);
		}
		if (r.left < rTemp.left) {
			rect.set(r.left, rTemp.top, rTemp.left, rTemp.bottom);
			canvas.drawRect(rect, maskPaint);
		}
		if (r.right > rTemp.right) {
			rect.set(rTemp.right, rTemp.top, r.right, rTemp.bottom);
			canvas.drawRect(rect, maskPaint);
		}
		
		canvas.drawRect(rTemp, borderPaint);
		if (mode == CropMode.Grow) {
			int left = rTemp.left + 1;
			int right = rTemp.right + 1;
			int top = rTemp.top + 4;
			int bottom = rTemp.bottom + 3;
			
			// Each handle drawable is reused for two positions, so its bounds are reset before
			// each draw and end at the last position set.
			int leftWidth = leftHandle.getIntrinsicWidth() / 2;
			int leftHeight = leftHandle.getIntrinsicHeight() / 2;
			int bottomHeight = bottomHandle.getIntrinsicHeight() / 2;
			int bottomWidth = bottomHandle.getIntrinsicWidth() / 2;
			
			int middleX =  rTemp.left + (rTemp.right - rTemp.left)/2;
			int middleY = rTemp.top + (rTemp.bottom - rTemp.top)/2;
			
			leftHandle.setBounds(left - leftWidth, middleY - leftHeight , left + leftWidth, middleY + leftHeight);
			leftHandle.draw(canvas);
			leftHandle.setBounds(right - leftWidth, middleY - leftHeight , right + leftWidth, middleY + leftHeight);
			leftHandle.draw(canvas);
			
			bottomHandle.setBounds(middleX - bottomWidth, top - bottomHeight, middleX + bottomWidth, top + bottomHeight);
			bottomHandle.draw(canvas);
			bottomHandle.setBounds(middleX - bottomWidth, bottom - bottomHeight, middleX + bottomWidth, bottom + bottomHeight);
			bottomHandle.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * Returns source coordinates, not screen ones, truncated toward zero.
	 */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	public void setMatrix(Matrix m) {
		mMatrix.set(m);
	}

	// Returns 0x01 outside, edge flags (0x02 left, 0x04 right, 0x08 top, 0x10 bottom) near an edge, 0x20 inside
	public int hitTest(float x, float y) {
		Rect r = getDisplayRect();
        boolean verticalCheck = (y >= r.top - 20) && (y < r.bottom + 20);
        boolean horizCheck = (x >= r.left - 20) && (x < r.right + 20);
        
        if (!verticalCheck)
        	return 0x01;
        
        if (!horizCheck)
        	return 0x01;

        int retval = 0x01;
        // The 0x01 bit stays set in every edge result (left alone gives 0x03), so only the exact
        // value 0x01 means outside. Edges are tested within 20 px either side, and a corner sets
        // two edge bits.
        if (Math.abs(r.left - x) < 20 && verticalCheck)
            retval |= 0x02 | 0x01;
        if (Math.abs(r.right - x) < 20 && verticalCheck)
            retval |= 0x04;
        if (Math.abs(r.top - y) < 20 && horizCheck)
            retval |= 0x08;
        if (Math.abs(r.bottom - y) < 20 && horizCheck)
            retval |= 0x10;
        // The 0x20 inside code is returned only when no edge bit was set.
        if (retval == 0x01) {
            if (r.contains((int) x, (int) y))
                retval = 0x20;
        }
        return retval;
	}

	void moveRect(float dx, float dy) 
	{
        Rect before = getDisplayRect();

        // After the raw offset, the first clamp pushes right/down if the rectangle crosses the
        // left or top bound, and the second pushes left/up past the right or bottom bound.
        cropRect.offset(dx, dy);
        cropRect.offset(Math.max(0, boundsRect.left - cropRect.left), Math.max(0, boundsRect.top - cropRect.top));
        cropRect.offset(Math.min(0, boundsRect.right - cropRect.right), Math.min(0, boundsRect.bottom - cropRect.bottom));

        Rect after = getDisplayRect();
        // Old and new screen areas are joined and grown by 10 px so the border stroke and handles
        // at both positions get repainted.
        after.union(before);
        after.inset(-10, -10);

        view.invalidate(after);
	}

	void resizeRect(float dx, float dy) {
		// The aspect is kept by deriving one delta from the other, horizontal taking priority,
		// e.g. aspect 2 and dx 10 give dy 5.
		if (dx != 0)
			dy = dx / aspectRatio;
		else if (dy != 0)
			dx = dy * aspectRatio;
		
		// inset(-dx, -dy) grows each side by the delta, so total width grows by 2·dx; growth is
		// capped so the rectangle never exceeds the bounds size, keeping the aspect.
		if (dx > 0.0F && cropRect.width() + 2.0F * dx > boundsRect.width()) {
            dx = (boundsRect.width() - cropRect.width()) / 2.0F;
            dy = dx / aspectRatio;
        }
        if (dy > 0.0F && cropRect.height() + 2.0F * dy > boundsRect.height()) {
            dy = (boundsRect.height() - cropRect.height()) / 2.0F;
            dx = aspectRatio * dy;
        }

        RectF newRect = new RectF(cropRect);
        newRect.inset(-dx, -dy);
        final float MIN_DIMENSION = 25.0f;
        // Enforces at least 25 units wide and 25/aspect high, growing evenly about the centre.
        if (newRect.width() < MIN_DIMENSION) {
            newRect.inset(-(MIN_DIMENSION - newRect.width()) / 2, 0);
        }
        float heightCap = MIN_DIMENSION / aspectRatio;
        if (newRect.height() < heightCap) {
            newRect.inset(0, -(heightCap - newRect.height()) / 2);
        }

        // Only one side per axis can be out after the size caps, so one shift per axis puts the
        // rectangle back inside the bounds.
        if (newRect.left < boundsRect.left) {
            newRect.offset(boundsRect.left - newRect.left, 0);
        } else if (newRect.right > boundsRect.right) {
            newRect.offset(-(newRect.right - boundsRect.right), 0);
        }
        if (newRect.top < boundsRect.top) {
            newRect.offset(0, boundsRect.top - newRect.top);
        } else if (newRect.bottom > boundsRect.bottom) {
            newRect.offset(0, -(newRect.bottom - boundsRect.bottom));
        }
        cropRect.set(newRect);

        view.invalidate();
        
	}
	
	public Rect getDisplayRect() {
		// The drawing-rect offset accounts for view scrolling; truncation to int can shift edges
		// by under a pixel.
		RectF r = new RectF(cropRect);
		mMatrix.mapRect(r);
		Rect drawingRect = new Rect();
		view.getDrawingRect(drawingRect);
		r.offset(drawingRect.left, drawingRect.top);
		return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
	}
}
