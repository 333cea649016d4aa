/*
 * Vertical container that lets the user pull its content past the top or bottom edge to reveal a
 * hint view, and reports a completed pull through a click listener. The construction type decides
 * which of the two hint views exist. dispatchTouchEvent passes finger positions to onDragMoved,
 * which starts a drag only when the content sits at the matching edge. applyDragOffset then turns
 * the pull distance into padding on the hint view, negative to hide part of it. setHintType
 * switches the hint between hidden, pull, release and loading looks. While loading, touches skip
 * the drag logic and the hint stays open until setLoadState(false).
 */
package com.baidu.input.layout.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input_by.R;

public class DraggableContainer extends LinearLayout {

  /**
   * The pull is capped at 80 and counts as a release once it passes 60, both scaled by
   * ImeGlobals.scaleX.
   */
  private static final int MAX_DRAG_OFFSET = (int) (80 * ImeGlobals.scaleX);
  private static final int HINT_THRESHOLD = (int) (60 * ImeGlobals.scaleX);

  private boolean dragging;
  private boolean draggingTop;
  private boolean dragTriggered;
  /**
   * -1 means no start point has been recorded for the current gesture.
   */
  private int lastTouchY = -1;

  private boolean loading;
  private boolean topDragEnabled;
  private boolean bottomDragEnabled;
  private int topViewHeight;
  private int bottomViewHeight;
  // bit 0x1 allows dragging at the top, bit 0x10 at the bottom
  private final int orientation;
  private OnClickListener dragListener;

  private FrameLayout contentFrame;
  private View content;
  private View topView;
  private View bottomView;

  private RotateAnimation flipUpAnimation;
  private RotateAnimation flipDownAnimation;

  public DraggableContainer(final Context context, final int type) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    final LayoutInflater inflater = LayoutInflater.from(context);
    orientation = type;
    // Hint views are inflated only here, so setTopDragEnable and setBottomDragEnable can switch an
    // edge on later only if its bit is set in this type.
    topDragEnabled = (orientation & 1) != 0;
    bottomDragEnabled = (orientation & 0x10) != 0;
    if (topDragEnabled) {
      topView = (LinearLayout) inflater.inflate(R.layout.result_drag_top, null);
      // The ids 1 and 2 let the drag listener tell which edge was pulled, since it receives this
      // view.
      topView.setId(1);
      topViewHeight = measureHeight(topView);
      addView(topView, new LinearLayout.LayoutParams(-2, -2, 0));
    }
    contentFrame = new FrameLayout(context);
    addView(contentFrame, new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    if (bottomDragEnabled) {
      bottomView = (LinearLayout) inflater.inflate(R.layout.result_drag_layout, null);
      bottomView.setId(2);
      bottomViewHeight = measureHeight(bottomView);
      addView(bottomView, new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
    }
    // Both flips turn the arrow icon 180 degrees about its own centre in 250 ms and keep the final
    // angle.
    flipUpAnimation = new RotateAnimation(
        0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
    flipUpAnimation.setInterpolator(new LinearInterpolator());
    flipUpAnimation.setDuration(250L);
    flipUpAnimation.setFillAfter(true);
    flipDownAnimation = new RotateAnimation(
        -180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
    flipDownAnimation.setInterpolator(new LinearInterpolator());
    flipDownAnimation.setDuration(250L);
    flipDownAnimation.setFillAfter(true);
    // Starts collapsed: with loading false and no drag, applyDragOffset hides the hint view.
    setLoadState(false);
  }

  private int measureHeight(final View view) {
    // Missing layout params count as match-parent width and wrap-content height. Measuring against
    // a zero, unspecified parent spec gives the view's natural height.
    final ViewGroup.LayoutParams params = view.getLayoutParams();
    final int width = params != null ? params.width : -1;
    final int height = params != null ? params.height : -2;
    view.measure(
        ViewGroup.getChildMeasureSpec(0, 0, width), 
        ViewGroup.getChildMeasureSpec(0, 0, height));
    return view.getMeasuredHeight();
  }

  private void onDragMoved(final int touchY) {
    final int viewHeight = contentFrame.getHeight();
    final int scrollY = content == null ? 0 : content.getScrollY();
    final int scrollHeight = content == null ? 0 : content.getHeight();
    // A top pull is possible only when the content is not scrolled down. A bottom pull is possible
    // only when its scroll plus the frame height reaches the content height.
    final boolean isDragTop = topDragEnabled && scrollY <= 0;
    final boolean isDragDown = bottomDragEnabled && scrollY + viewHeight >= scrollHeight;

    if (!isDragTop && !isDragDown) {
      return;
    }
    // The first eligible move only records the start point. lastTouchY is not updated afterwards,
    // so each later offset is measured from that point until resetDrag.
    if (lastTouchY < 0) {
      lastTouchY = touchY;
      return;
    }
    // the pull distance follows the finger at a third of its movement
    final int offset = (touchY - lastTouchY) / 3;
    // A drag starts only when the finger moves away from a free edge: down at the top or up at the
    // bottom. When both edges qualify, a downward move picks the top.
    if (!dragging && (isDragTop && offset > 0 || isDragDown && offset < 0)) {
      dragging = true;
      draggingTop = isDragTop && offset > 0;
      setHintType(1);
    }
    if (dragging) {
      // Moving back past the start point clamps the offset to 0 instead of switching direction.
      applyDragOffset(Math.max(0, draggingTop ? offset : -offset));
    }
  }

  private void applyDragOffset(final int value) {
    final View bindView = draggingTop ? topView : bottomView;
    if (bindView == null) {
      return;
    }
    final int bindHeight = draggingTop ? topViewHeight : bottomViewHeight;
    // While loading with no content, the hint view takes the spare height instead of the content
    // frame.
    if (loading && content == null) {
      ((LinearLayout.LayoutParams) contentFrame.getLayoutParams()).weight = 0;
      ((LinearLayout.LayoutParams) bindView.getLayoutParams()).weight = 1;
    }
    else {
      ((LinearLayout.LayoutParams) contentFrame.getLayoutParams()).weight = 1;
      ((LinearLayout.LayoutParams) bindView.getLayoutParams()).weight = 0;
    }
    int offset = value;
    if (loading) {
      offset = bindHeight;
    }
    else if (dragging) {
      if (offset >= MAX_DRAG_OFFSET) {
        offset = MAX_DRAG_OFFSET;
      }
    }
    else {
      setHintType(0);
      offset = 0;
    }

    int paddingTop;
    int paddingBottom;
    // With a hint height of 50, an offset of 70 adds 10 padding on each side. An offset of 20 on a
    // top pull gives top padding -30, so only the lowest 20 px show, and 0 hides the view fully.
    if (offset > bindHeight) {
      paddingTop = (offset - bindHeight) / 2;
      paddingBottom = (offset - bindHeight) / 2;
    }
    else if (draggingTop) {
      paddingTop = offset - bindHeight;
      paddingBottom = 0;
    }
    else {
      paddingTop = 0;
      paddingBottom = offset - bindHeight;
    }
    // Padding is set only when it differs, so a layout pass is not requested on every move.
    if (paddingTop != bindView.getPaddingTop() || paddingBottom != bindView.getPaddingBottom()) {
      bindView.setPadding(0, paddingTop, 0, paddingBottom);
    }
    // Switches the hint to the release look once per gesture; resetDrag clears the flag.
    if (!dragTriggered && offset > HINT_THRESHOLD) {
      dragTriggered = true;
      setHintType(2);
    }
  }

  private void setHintType(final int type) {
    final View bindView = draggingTop ? topView : bottomView;
    if (bindView == null) {
      return;
    }
    final TextView targetView = (TextView) bindView.findViewById(R.id.result_drag_text);
    final ImageView iconView = (ImageView) bindView.findViewById(R.id.result_drag_icon);
    final ProgressBar imageView = (ProgressBar) bindView.findViewById(R.id.result_drag_progress);
    // Case 0 hides every part, and case 1 shows the pull text, flipping the icon back only if it
    // was already visible. Case 2 shows the release text and flips the icon. Case 3 shows the
    // progress bar with the loading text.
    switch (type) {
      case 0:
        imageView.setVisibility(GONE);
        targetView.setVisibility(GONE);
        iconView.setVisibility(GONE);
        iconView.setAnimation(draggingTop ? flipDownAnimation : flipUpAnimation);
        break;
      case 1:
        imageView.setVisibility(GONE);
        targetView.setVisibility(VISIBLE);
        targetView.setText(R.string.result_drag_down);
        if (iconView.getVisibility() == VISIBLE) {
          iconView.startAnimation(draggingTop ? flipDownAnimation : flipUpAnimation);
        }
        iconView.setVisibility(VISIBLE);
        break;
      case 2:
        imageView.setVisibility(GONE);
        targetView.setVisibility(VISIBLE);
        targetView.setText(R.string.result_drag_up);
        iconView.setVisibility(VISIBLE);
        iconView.startAnimation(draggingTop ? flipUpAnimation : flipDownAnimation);
        break;
      case 3:
        imageView.setVisibility(VISIBLE);
        targetView.setVisibility(VISIBLE);
        targetView.setText(R.string.result_drag_loading);
        iconView.setVisibility(GONE);
        iconView.clearAnimation();
        break;
      default:
        break;
    }
  }

  private void resetDrag() {
    lastTouchY = -1;
    dragging = false;
    dragTriggered = false;
    // dragging is cleared first, so applyDragOffset takes its reset branch and collapses the hint.
    applyDragOffset(0);
  }

  @Override
  public boolean dispatchTouchEvent(final MotionEvent event) {
    // While loading, touches go straight to the children without moving the hint.
    if (!loading) {
      if (event.getAction() != MotionEvent.ACTION_UP
          && event.getAction() != MotionEvent.ACTION_CANCEL) {
        onDragMoved((int) event.getY());
      }
      else {
        // Only a lifted finger past the threshold reports; a cancel only resets. The listener
        // receives the pulled hint view, with id 1 for top and 2 for bottom.
        if (event.getAction() == MotionEvent.ACTION_UP && dragTriggered && dragListener != null) {
          dragListener.onClick(draggingTop ? topView : bottomView);
        }
        resetDrag();
      }
    }
    super.dispatchTouchEvent(event);
    // Returns true for every event, so this view keeps the whole gesture whatever its children
    // return.
    return true;
  }

  public void setBottomDragEnable(final boolean enable) {
    bottomDragEnabled = enable && (orientation & 0x10) != 0;
  }

  /**
   * onDragMoved checks content for its scroll position; before any content is set, both edges
   * count as reached.
   */
  public void setContent(final View view) {
    contentFrame.removeAllViews();
    contentFrame.addView(view);
    content = view;
  }

  public void setDragListener(final OnClickListener listener) {
    dragListener = listener;
  }

  public void setLoadState(final boolean value) {
    // The hint shows at the top when top pulling is enabled, otherwise at the bottom.
    setLoadState(value, topDragEnabled);
  }

  public void setLoadState(final boolean value, final boolean dragTop) {
    loading = value;
    draggingTop = dragTop;
    // While loading, the offset is held at the full hint height, so the hint stays open with zero
    // padding until loading ends.
    applyDragOffset(0);
    if (value) {
      setHintType(3);
    }
  }

  public void setTopDragEnable(final boolean enable) {
    topDragEnabled = enable && (orientation & 1) != 0;
  }
}
