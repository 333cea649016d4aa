/*
 * Draws the skin's cached bar bitmaps in a non-touchable, unanimated popup window placed against
 * an anchor view.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.SkinTheme;
import com.baidu.input.pub.ImeGlobals;

public final class ThemeOrnView extends View {

	private PopupWindow popup = null;
	private Paint paint;

	public ThemeOrnView(View view, int region) {
		super(view.getContext());
		paint = new Paint();
		if (popup == null) {
			popup = new PopupWindow(this);
			popup.setAnimationStyle(0);
			popup.setTouchable(false);
		}
	}

	public final void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.update(0, 0);
			popup.dismiss();
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (SkinTheme.barBitmap != null) {
			// Full opacity when configFlags[4] is set, otherwise half.
			paint.setAlpha(ImeGlobals.configFlags[4] ? 255 : 128);
			SkinTheme.drawCachedBuffers(canvas, paint);
		}
	}

	public final void update(View view, int region) {
		// Skips the update unless the anchor view has a window token and is shown.
		if (popup == null || view == null || view.getWindowToken() == null || !view.isShown()) {
			return;
		}
		int x = 0;
		// The negative offset lifts the popup by region plus candidateCount; for example, 50 and
		// 30 give -80.
		int y = 0 - region - ImeGlobals.candidateCount;
		if (!popup.isShowing()) {
			popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		}
		// After the popup is shown once, each call re-anchors it to the view at the column width,
		// with region as its height.
		popup.update(view, 0, y, ImeGlobals.colWidth, region);
		postInvalidate();
	}
}
