/*
 * Candidate list that ignores touch down, move and release, so selection happens only through
 * selectAt, which copies the hit item into the global candidate string.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.ImeGlobals;

public final class ListCandidateLayout extends CandidateDrawer {

	@Override
	public final boolean handleTouchDown(int x, int y) {
		return false;
	}

	@Override
	public final boolean handleTouchMove(int x, int y) {
		return false;
	}

	@Override
	public final byte getTouchAction(int keyCode) {
		return handleKeyCode(keyCode);
	}

	@Override
	public final boolean selectAt(int x) {
		// x is halved, multiplied by the skin width and shifted by 8 before the search; for
		// example, x 20 with width 3 gives 38. itemBounds holds 5 values per item, with left at
		// offset 0 and right at offset 1, and the first item that strictly contains x wins.
		int off = inputState.skin.getMetrics().width;
		x = (x >> 1) * off + 8;
		short i = 0;
		for (int pos = 0; i < itemCount; pos += 5) {
			if (itemBounds[pos + 0] < x && x < itemBounds[pos + 1] && i < itemCount) {
				contentDirty = true;
				ImeGlobals.candidateString.copy(items[i]);
				return true;
			}
			i++;
		}
		return false;
	}

	@Override
	public final boolean handleTouch(int x, int y, int dX) {
		return false;
	}

	@Override
	protected final void drawContent(Canvas canvas) {
		// no need draw arrow
	}

	@Override
	protected final void layoutItems() {
		short skin = (short) inputState.skin.getMetrics().width;
		int dX = 0;
		int dY = 0;
		// Lays out up to 16 items, each with the skin width as the last argument.
		for (int i = 0; i < 16; i++) {
			if (items[i] == null || !items[i].isOccupted()) {
				noNextPage = true;
				break;
			}
			dY = layoutItem(dX, dY, items[i], 0, skin);
			if (dY < 0) {
				break;
			}
			dX += 5;
		}
	}

	@Override
	protected final void updateLayout() {
		contentRect.set(viewRect);
		hasSideArea = false;
	}

}
