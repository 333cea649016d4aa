/*
 * Candidate bar without page arrows, where any touch inside the view counts as area 4.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.ImeGlobals;

/**
 * 非翻页候选区
 */
public final class FixedCandidateLayout extends CandidateBase {

	public FixedCandidateLayout() {
		super();
		fixedLayout = true;
	}

	@Override
	protected final byte hitTest(int x, int y) {
		return viewRect.contains(x, y) ? (byte) 4 : 0;
	}

	@Override
	protected final void drawContent(Canvas canvas) {
		// no need draw arrow
	}

	@Override
	protected final void updateLayout() {
		fixedLayout = true;
		// Content is inset by a quarter of capsState on every side; for example, capsState 40
		// gives a 10 pixel inset.
		int p = ImeGlobals.capsState >> 2;
		contentRect.set(p, viewRect.top + p, ImeGlobals.keyPosX - p, viewRect.bottom - p);
		hasSideArea = false;
	}
}
