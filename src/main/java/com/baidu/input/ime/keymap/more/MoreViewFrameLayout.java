/*
 * Frame that hosts MoreCandidateWordView as popup content, plus a sublist view in the emoji case.
 * Touches the frame does not consume go back through sendTouchEvent. draw does nothing when no
 * view is attached, or while holdState flag bit value 2 is set, the same bit that stops onPaint.
 */
package com.baidu.input.ime.keymap.more;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.input.pub.ImeGlobals;

public final class MoreViewFrameLayout extends FrameLayout {
	private MoreCandidateWordView moreView;

	public MoreViewFrameLayout(Context context) {
		super(context);
	}
	
	public final void onDismiss() {
		moreView = null;
		removeAllViews();
	}
	
	public final void addMoreView(MoreCandidateWordView view) {
		// A view that already has a parent is neither added again nor stored as moreView.
		if (view.getParent() == null) {
			moreView = view;
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ImeGlobals.colWidth, ImeGlobals.rowHeight,
					Gravity.LEFT);
			lp.setMargins(0, ImeGlobals.popupX, 0, 0);
			addView(view, lp);
		}
	}
	
	public final void addEmojiList(View list) {
		if (list.getParent() == null) {
			LayoutParams lp = new LayoutParams(ImeGlobals.colWidth,
					ImeGlobals.popupHeight, Gravity.LEFT);
			lp.setMargins(0, 0, 0, 0);
			addView(list, lp);
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean handleTouch = super.onTouchEvent(event);
		
		if (!handleTouch && moreView != null) {
			moreView.sendTouchEvent(event);
		}

		return handleTouch;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		if (moreView == null)
			return;
		
		if ((moreView.holdState.getFlags() & 2) != 0)
			return;
		
		// REPLACE drops any clip set by the parent, so drawing covers exactly colWidth by
		// popupHeight.
		canvas.clipRect(0, 0, ImeGlobals.colWidth, ImeGlobals.popupHeight, Region.Op.REPLACE);
		super.draw(canvas);
	}
}
