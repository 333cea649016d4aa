/*
 * Candidate bar with a left and a right arrow handle beside the content, each as wide as the
 * content is tall. hitTest reports 2 for the left handle, 3 for the right one and 4 for the
 * content, but only while showIndex is set. drawContent paints the pressed handle's arrow in the
 * style's background color.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.CharStyle;
import com.baidu.SkinTheme;
import com.baidu.input.pub.ImeGlobals;

/**
 * 翻页候选区
 */
public final class PagedCandidateLayout extends CandidateBase {
	public PagedCandidateLayout() {
		super();
		fixedLayout = false;
	}

	private final void drawArrow(Canvas canvas, int dir, int x, int y) {
		int h = 10;
		int flag = y + 1;
		byte xx;
		// Draws ten vertical lines, each one pixel longer at both ends than the last and shifted
		// by dir, so the tip sits at the start x. dir 1 gives a left-pointing arrow and dir -1 a
		// right-pointing one.
		for (xx = 0; xx < h; x += dir, y--, flag++, xx++) {
			canvas.drawLine(x, y, x, flag, paint);
		}
	}

	@Override
	protected final byte hitTest(int x, int y) {
		if (showIndex && viewRect.contains(x, y)) {
			if (x < contentRect.left) {
				return 2;
			}
			if (contentRect.right < x) {
				return 3;
			}
			return 4;
		}
		return 0;
	}

	@Override
	protected final void drawContent(Canvas canvas) {
		if (showIndex == false) {
			return;
		}
		tempRect.set(contentRect);
		int y = tempRect.centerY();
		int h = 10;           // height of arrow
		int skinR = tempRect.height();

		short indexStyle = inputState.skin.getMetrics().marginTop;
		CharStyle style = SkinTheme.skinManager.getEntry(indexStyle);

		if (pendingAction2 == 2) {
			paint.setColor(style.backgroundColor);
		} else {
			paint.setColor(style.textColor);
			// Alpha is set after setColor, so an arrow with no page in its direction is drawn at
			// half opacity.
			if (noPrevPage) {
				paint.setAlpha(128);
			}
		}
		drawArrow(canvas, 1, viewRect.left + ((skinR - h) >> 1), y);

		if (pendingAction2 == 3) {
			paint.setColor(style.backgroundColor);
		} else {
			paint.setColor(style.textColor);
			if (noNextPage) {
				paint.setAlpha(128);
			}
		}
		drawArrow(canvas, -1, viewRect.right - ((skinR - h) >> 1), y);
	}

	@Override
	protected final void updateLayout() {
		int y = ImeGlobals.capsState >> 2;
		contentRect.set(y, viewRect.top + y, ImeGlobals.keyPosX - y, viewRect.bottom - y);
		// Each handle is as wide as the content is tall, and that width is taken off both sides of
		// the content.
		handleWidth = contentRect.height(); // width of left and right padding
		contentRect.left += handleWidth;
		contentRect.right -= handleWidth;
		hasSideArea = false;
	}

}
