/*
 * Shared touch handling and sizing for candidate bars; subclasses supply hitTest. A touch in the
 * content area while the dictionary is loaded selects the candidate under x. Otherwise hitTest
 * returns 0 for nothing, 16 to start or end a drag, or another area code, which is held in
 * pendingAction2 until clearState resets it.
 */
package com.baidu.input.ime.cand;

import android.graphics.Rect;

import com.baidu.SkinTheme;
import com.baidu.ViewConfig;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;

public abstract class CandidateBase extends CandidateDrawer {

	/**
	 * Area code from the last hitTest other than 0 or 16, kept so subclasses can draw that area as
	 * pressed.
	 */
	protected byte pendingAction2;
	protected boolean fixedLayout;
	
	protected int handleWidth;

	protected CandidateBase() {
		visible = false;
	}

	@Override
	public final void bindData(ViewConfig config) {
		// The style id stays 0 when no config is given; otherwise it comes from the skin metrics.
		short styleId = 0;
		inputState = new ViewConfig();
		inputState.mode = 4;
		inputState.bounds = new Rect();
		if (config != null) {
			inputState.bounds.set(config.bounds);
			inputState.skin = config.skin;
			styleId = config.skin.getMetrics().marginLeft;
		}
		backgroundStyle = SkinTheme.skinManager.getEntry(styleId);
		// Text size is the candidate setting scaled by the vertical screen scale, and item padding
		// adds the layout type to that size.
		textSize = (short) (ImeSettings.candidateSize * ImeGlobals.scaleY);
		if (config != null) {
			loadStyles();
		}
		itemPadding = (short) (textSize + ImeGlobals.layoutType);
	}

	@Override
	public final boolean handleTouchDown(int x, int y) {
		lastCount = x;
		timers[1] = System.currentTimeMillis();
		pendingAction2 = 0;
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
		actionCode = hitTest(x, y);
		if (actionCode != 0) {
			if (actionCode == 16) {
				startDrag();
			} else {
				pendingAction2 = actionCode;
				actionCode = 0;
			}
			selectedIndex = -1;
			return true;
		}
		return false;
	}

	@Override
	public final boolean handleTouchMove(int x, int y) {
		if (cursorActive) {
			actionCode = decideSwipe(x);
		}
		if (actionCode == 0) {
			if (selectedIndex >= 0) {
				clearState(true, false);
				moreFlag = true;
				return true;
			}
			actionCode = hitTest(x, y);
		}
		clearState(false, true);
		return true;
	}

	protected abstract byte hitTest(int x, int y);

	@Override
	public final boolean layoutWindow(int skin) {
		ImeGlobals.skinType = 2;
		ImeGlobals.isTablet = true;
		// The window spans the key width and is tall enough for the text plus capsState, with its
		// top at y = skin. For example, skin 100, capsState 20 and textSize 30 give top 100 and
		// bottom 150.
		int h = ImeGlobals.capsState + textSize;
		viewRect.left = 0;
		viewRect.top = skin;
		viewRect.right = ImeGlobals.keyPosX;
		viewRect.bottom = skin + h;
		return true;
	}

	@Override
	public final byte getTouchAction(int keyCode) {
		return handleKeyCode(keyCode);
	}

	@Override
	public final void clearState(boolean forceDirty, boolean repaint) {
		super.clearState(forceDirty, repaint);
		pendingAction2 = 0;
	}

	/**
	 * Mirrors handleTouchDown; code 16 ends the drag here.
	 */
	@Override
	public final boolean handleTouch(int x, int y, int dX) {
		pendingAction2 = 0;
		if (cursorActive) {
			actionCode = handleScroll(x - dX);
		} else {
			actionCode = hitTest(x, y);
			if (actionCode != 0) {
				if (actionCode == 16) {
					endDrag();
				} else {
					pendingAction2 = actionCode;
					actionCode = 0;
				}
				selectedIndex = -1;
			}
		}
		return true;
	}

	@Override
	protected final void layoutItems() {
		int dX = 0;
		int dY = 0;
		// Lays out at most 10 items, with dX stepping by 5 per item. It stops at the first empty
		// slot, which marks that there is no next page, or when layoutItem returns a negative
		// value.
		for (int i = 0; i < 10; i++) {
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
