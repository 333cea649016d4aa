/*
 * Candidate bar with a side area and a key strip that can be dragged or slid quickly. A touch down
 * that hits the strip and leaves a touched index turns on fast mode. In fast mode, moves follow
 * updateSlide, and the release sets the page offset from the clamped scroll and reports action 20.
 * A touch in the side area turns on the cursor highlight instead.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.ImeGlobals;

/**
 * 直选串刷
 */
public final class SwipeCandidateLayout extends CandidateDrawer {

	public SwipeCandidateLayout(boolean flag) {
	}

	/**
	 * Returns 1 for the side area when it exists and holds items, 16 for a key hit, and 0
	 * otherwise. In page mode only the page key keeps a touched index.
	 */
	private final byte hitTestSwipe(int x, int y) {
		if (hasSideArea && (itemCount > 0) && sideRect.contains(x, y)) {
			return 1;
		}

		if (hitTestKey(x, y)) {
			if (pageMode == true) {
				if (pressedKey == pageKeyIndex) {
					handlePress(x);
				} else {
					touchedIndex = -1;
				}
			} else {
				setTouchRect();
			}
			return 16;
		}
		touchedIndex = -1;
		return 0;
	}

	@Override
	public final boolean handleTouchDown(int x, int y) {
		lastCount = x;
		fastMode = false;
		timers[1] = System.currentTimeMillis();
		touchedIndex = -1;
		highlightCursor = false;
		cursorActive = false;

		if (ImeGlobals.isDictLoaded && contentRect.contains(x, y)) {
			selectAt(x);
			if (selectedIndex >= 0 && selectedIndex < itemCount) {
				setSelectionState();
			} else {
				actionCode = 0;
			}
			cursorActive = true;
			return true;
		}

		actionCode = hitTestSwipe(x, y);
		if (actionCode != 0) {
			if (actionCode == 16) {
				if (touchedIndex >= 0) {
					fastMode = true;
				}
				startDrag();
			} else {
				highlightCursor = (actionCode == 1);
				actionCode = 0;
			}
			selectedIndex = -1;
			return true;
		}
		return false;
	}

	@Override
	public final boolean handleTouchMove(int x, int y) {
		// decideSwipe runs first, and fast mode then overrides its result with the slide update.
		if (cursorActive) {
			actionCode = decideSwipe(x);
		}

		if (fastMode) {
			actionCode = updateSlide();
		}

		// With nothing active but a candidate selected, the move cancels the selection and also
		// clears the pending input codes.
		if (actionCode == 0) {
			if (selectedIndex >= 0) {
				clearState(true, false);
				imeManager.clearInputCodes();
				moreFlag = true;
				return true;
			}
			actionCode = hitTestSwipe(x, y);
		}

		clearState(false, true);
		return true;
	}

	@Override
	public final byte getTouchAction(int keyCode) {
		return handleKeyCode(keyCode);
	}

	@Override
	public final boolean handleTouch(int x, int y, int dX) {
		highlightCursor = false;
		// A release after a content-area touch only clears the action code.
		if (cursorActive) {
			actionCode = 0;
			return true;
		}
		if (fastMode) {
			pageOffset = clampScroll(x - dX);
			touchedIndex = -1;
			actionCode = 20;
			touchedIndex = -1;
			return true;
		}

		actionCode = hitTestSwipe(x, y);
		if (actionCode != 0) {
			if (actionCode == 16) {
				endDrag();
			} else {
				highlightCursor = (actionCode == 1);
				actionCode = 0;
			}
			selectedIndex = -1;
		}
		return true;
	}

	@Override
	protected final void drawContent(Canvas canvas) {
		if (hasSideArea) {
			drawCursor(canvas);
		}
	}

	@Override
	protected final void layoutItems() {
		int dX = 0;
		int dY = 0;
		for (int i = 0; i < 16; i++) {
			if (items[i] == null || !items[i].isOccupted()) {
				noNextPage = true;
				break;
			}
			dY = layoutItem(dX, dY, items[i], 0, 0);
			if (dY < 0) {
				break;
			}
			dX += 5;
		}
	}

}
