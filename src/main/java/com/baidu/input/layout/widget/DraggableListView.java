/*
 * Adds pull-to-load behaviour to a ListView. A hint row is placed as a header and/or a footer,
 * chosen by bits of the orientation argument, and grows through padding as the user drags past the
 * top or bottom. onTouchEvent feeds each move to onDragMove, which records a start point, picks
 * the edge and passes a damped distance to updateHintPadding. updateHintPadding sizes the hint and
 * switches its text and arrow through setHintType. On ACTION_UP past the threshold, the
 * OnClickListener receives the header or footer view and resetDrag collapses the hint. While
 * setLoadState has set loading, drags are ignored and the hint shows its progress state.
 */
package com.baidu.input.layout.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public final class DraggableListView extends ListView {
	/**
	 * Caps the hint height during a drag; updateHintPadding clamps the damped offset to this
	 * value.
	 */
	private static final int maxDragDistance = (int) (80 * ImeGlobals.scaleX); // 拖拽的最大距离
	/**
	 * When the hint height passes this value, releaseReady is set and the hint switches to type 2.
	 */
	private static final int releaseThreshold = (int) (60 * ImeGlobals.scaleX); // 松手生效的阈值

	private int dragStartY = -1; // 开始拖拽时的坐标位置
	private boolean topDragging; // 是否是下拉
	private boolean dragActive; // 有效的动作（下拉在最上或上拉在最下）
	private boolean releaseReady; // 松手生效的标记
	private boolean loading; // 加载状态，true时不响应拖拽

	/**
	 * Bit 0x1 enables the header and bit 0x10 the footer; the setters can only re-enable a side
	 * whose bit was set here.
	 */
	private int orientation;
	private boolean topDragEnabled; // header
	private View headerView;
	private int headerHeight;
	private boolean bottomDragEnabled; // footer
	private View footerView;
	private int footerHeight;

	private RotateAnimation rotateUpAnimation;
	private RotateAnimation rotateDownAnimation;
	private OnClickListener dragListener;

	public DraggableListView(Context context, int orientation) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		this.orientation = orientation;
		topDragEnabled = (orientation & 1) != 0;
		bottomDragEnabled = (orientation & 0x10) != 0;
		if (topDragEnabled) {
			headerView = (LinearLayout) inflater.inflate(R.layout.pulldown_footer, null);
			headerView.setId(1);
			// The natural height is measured before the view is added because updateHintPadding
			// uses it to hide or centre the hint.
			headerHeight = measureViewHeight(headerView);
			addHeaderView(headerView, null, false);
		}
		if (bottomDragEnabled) {
			footerView = (LinearLayout) inflater.inflate(R.layout.pulldown_footer, null);
			footerView.setId(2);
			footerHeight = measureViewHeight(footerView);
			addFooterView(footerView, null, false);
		}

		rotateUpAnimation = new RotateAnimation((float) 0.0, (float) -180.0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation((float) -180.0, (float) 0.0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(250);
		rotateDownAnimation.setFillAfter(true);
		// With loading false and no active drag, updateHintPadding(0) sets hint type 0 and a top
		// or bottom padding of minus the hint height, so the hint starts hidden.
		setLoadState(false);
	}

	private int measureViewHeight(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width = params != null ? params.width : ViewGroup.LayoutParams.FILL_PARENT;
		int height = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		view.measure(ViewGroup.getChildMeasureSpec(0, 0, width),
				ViewGroup.getChildMeasureSpec(0, 0, height));
		return view.getMeasuredHeight();
	}

	private void onDragMove(int curY) {
		// ListView counts header and footer in getCount, so position 1 is the first data row and
		// getCount() - 2 is the last.
		boolean atTop = topDragEnabled && getFirstVisiblePosition() <= 1;
		boolean atBottom = bottomDragEnabled && getLastVisiblePosition() >= getCount() - 2;
		if (!atTop && !atBottom) return;

		if (dragStartY < 0) {
			// 首次记录起点坐标
			dragStartY = curY;
		} else {
			// Dividing by 3 damps the finger, so a 240 px drag gives an offset of 80.
			int offset = (curY - dragStartY) / 3; // 衰减拖拽的距离
			// 在顶部下拉或在底部上拉，认为是有效动作
			if (!dragActive && ((atTop && offset > 0) || (atBottom && offset < 0))) {
				dragActive = true;
				topDragging = atTop && offset > 0;
				setHintType(1);
			}

			if (dragActive) {
				updateHintPadding(Math.abs(offset));
				// Keeps the growing header or footer scrolled into view while it stretches.
				setSelection(topDragging ? 0 : getCount() - 1);
			}
		}
	}

	private void updateHintPadding(int offset) {
		View dragView = topDragging ? headerView : footerView;
		int top;
		int bottom;
		int selfHeight = topDragging ? headerHeight : footerHeight;
		int height;
		if (loading) {
			height = selfHeight;
		} else if (dragActive) {
			height = offset < maxDragDistance ? offset : maxDragDistance;
		} else {
			setHintType(0);
			height = 0;
		}
		// Taller than itself: the extra space is split evenly, e.g. height 70 with selfHeight 50
		// gives 10 top and 10 bottom. Shorter: a negative padding hides part, e.g. header height
		// 20 gives top -30, so only its lower 20 px show.
		if (height > selfHeight) {
			top = bottom = (height - selfHeight) / 2; // 中间显示
		} else {
			bottom = topDragging ? 0 : height - selfHeight; // 顶部或底部显示
			top = topDragging ? height - selfHeight : 0;
		}

		// Sets padding only when it changes, which avoids a relayout on every move.
		if (top != dragView.getPaddingTop() || bottom != dragView.getPaddingBottom()) {
			dragView.setPadding(0, top, 0, bottom);
		}

		// Fires once per gesture; resetDrag clears the flag.
		if (!releaseReady && height > releaseThreshold) {
			releaseReady = true;
			setHintType(2);
		}
	}

	private void setHintType(int type) {
		View dragView = topDragging ? headerView : footerView;
		TextView hintText = (TextView) dragView.findViewById(R.id.drag_hint);
		ImageView hintArrow = (ImageView) dragView.findViewById(R.id.drag_arrow);
		ProgressBar hintProgress = (ProgressBar) dragView.findViewById(R.id.drag_load);

		// 普通:0, 可加载:1, 松开加载:2, 加载中:3
		switch (type) {
		case 0:
			hintProgress.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			hintArrow.setVisibility(View.GONE);
			hintArrow.setAnimation(topDragging ? rotateDownAnimation : rotateUpAnimation);
			break;
		case 1:
			hintProgress.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.drag_to_load);
			// The arrow rotates back only when it was already showing, as when the drag falls back
			// below the threshold.
			if (hintArrow.getVisibility() == View.VISIBLE) {
				hintArrow.startAnimation(topDragging ? rotateDownAnimation : rotateUpAnimation);
			}
			hintArrow.setVisibility(View.VISIBLE);
			break;
		case 2:
			hintProgress.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.release_to_load);
			hintArrow.setVisibility(View.VISIBLE);
			// fillAfter keeps the arrow turned at -180 degrees until the reverse animation runs.
			hintArrow.startAnimation(topDragging ? rotateUpAnimation : rotateDownAnimation);
			break;
		case 3:
			hintProgress.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.drag_loading);
			hintArrow.setVisibility(View.GONE);
			hintArrow.clearAnimation();
			break;
		default:
		}
	}

	private void resetDrag() {
		dragStartY = -1;
		dragActive = false;
		releaseReady = false;
		// With dragActive cleared, this sets hint type 0 and height 0, unless loading keeps the
		// hint at full height.
		updateHintPadding(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 加载时不处理拖拽
		if (!loading) {
			// Every action other than ACTION_UP and ACTION_CANCEL feeds the drag tracking.
			int action = ev.getAction();
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
				int curY = (int) ev.getY();
				onDragMove(curY);
			} else {
				// Only a real release fires the listener; ACTION_CANCEL just resets the drag.
				if (action == MotionEvent.ACTION_UP && releaseReady && dragListener != null) {
					dragListener.onClick(topDragging ? headerView : footerView);
				}
				resetDrag();
			}
		}
		// The event still reaches ListView, so normal scrolling goes on alongside the drag
		// tracking.
		return super.onTouchEvent(ev);
	}

	public void setBottomDragEnable(boolean enabled) {
		bottomDragEnabled = enabled && (orientation & 0x10) != 0;
	}

	public void setDragListener(OnClickListener listener) {
		dragListener = listener;
	}

	public void setLoadState(boolean loading) {
		setLoadState(loading, topDragEnabled);
	}

	public void setLoadState(boolean loading, boolean showTop) {
		this.loading = loading;
		// Overwrites topDragging so that the header or footer chosen by showTop is the one resized
		// and relabelled.
		topDragging = showTop;
		updateHintPadding(0);
		// Runs after the padding update, so the hint is at its full height when the progress state
		// shows.
		if (loading) setHintType(3);
	}

	public void setTopDragEnable(boolean enabled) {
		topDragEnabled = enabled && (orientation & 1) != 0;
	}
}
