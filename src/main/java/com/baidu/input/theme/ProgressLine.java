/*
 * Shows a 0 to 100 percent bar: a frame drawable as the background and a nine-patch fill stretched
 * across the inner area in proportion to the progress.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.input.R;

public class ProgressLine extends View {

	private int progress;
	private Rect progressRect;
	private NinePatch ninePatch;

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.progress_line_frame);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.progress_line_fill);
		ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(),
				null);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (progressRect == null) {
			// Built on the first draw, once getHeight is known, and inset by one pixel on each
			// side.
			progressRect = new Rect(1, 1, 1, getHeight() - 1);
		}
		// With a width of 202 and progress 50, right = 200 * 50 / 100 + 1 = 101, which gives a
		// fill 100 px wide.
		progressRect.right = (getWidth() - 2) * progress / 100 + 1;
		// The fill is drawn only once it is larger than the nine-patch's own size in both
		// directions, so low values show just the frame.
		if (progressRect.width() > ninePatch.getWidth()
				&& progressRect.height() > ninePatch.getHeight()) {
			ninePatch.draw(canvas, progressRect);
		}
	}

	public void setProgress(int progress) {
		// Out-of-range values are ignored and the previous progress stays.
		if (progress >= 0 && progress <= 100) {
			this.progress = progress;
			postInvalidate();
		}
	}

}
