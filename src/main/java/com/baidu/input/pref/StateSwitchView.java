/*
 * A clickable view that draws a row of state labels in equal-width cells, with a switch drawable
 * behind the current state's cell. Each click moves to the next state and wraps to 0 after the
 * last. onLayout computes one text cell (inside the view padding) and one drawable cell (inside
 * switchPadding), and onDraw shifts each by whole cell widths. The states must be set before a
 * layout with new bounds, because layout is skipped when there are none. Colour, size and typeface
 * are set as normal/selected pairs on two paints.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class StateSwitchView extends View implements View.OnClickListener {
  private Paint textPaint;
  private Paint selectedTextPaint;
  private Rect textRect;
  private Drawable switchDrawable;
  private Rect switchRect;
  private String[] states;
  private int state;
  private Rect drawingRect;
  private Rect contentRect;
  private Rect switchBounds;
  private Rect switchPadding;

  public StateSwitchView(Context context) {
    super(context);
    textPaint = new Paint();
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setAntiAlias(true);
    // Built as a copy of the base paint, so centre alignment and anti-aliasing carry over. The
    // setters then change only the property they are given.
    selectedTextPaint = new Paint(textPaint);
    textRect = new Rect();
    switchRect = new Rect();
    drawingRect = new Rect();
    contentRect = new Rect();
    switchBounds = new Rect();
    switchPadding = new Rect();
    setOnClickListener(this);
  }

  public final int getState() {
    return state;
  }

  public final void onClick(View v) {
    toggle();
  }

  protected final void onDraw(Canvas canvas) {
    if (states == null)
      return;
    getDrawingRect(drawingRect);
    if (switchDrawable != null) {
      switchRect.set(switchBounds);
      // The drawable moves one cell width per state. For example, with 100 px cells, state 2
      // shifts it 200 px to the right.
      switchRect.offset(state * switchBounds.width(), 0);
      switchDrawable.setBounds(switchRect);
      switchDrawable.draw(canvas);
    }

    textRect.set(contentRect);
    for (int i = 0; i < states.length; ++i) {
      Paint paint = i == state ? selectedTextPaint : textPaint;
      canvas.drawText(states[i], textRect.centerX(),
          textRect.centerY() + paint.getTextSize() / 3, paint);
      textRect.offset(textRect.width(), 0);
    }
  }

  protected final void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    // The rects are recomputed only when the bounds change.
    if (!changed || states == null || states.length == 0)
      return;
    int width = right - left;
    int innerWidth = width - getPaddingLeft() - getPaddingRight();
    int height = bottom - top;
    int innerHeight = height - getPaddingTop() - getPaddingBottom();
    // Integer division can leave spare pixels, and the next offset centres the cells over them.
    // For example, inner width 302 with 3 states gives 100 px cells and a 1 px offset.
    contentRect.set(0, 0, innerWidth / states.length, innerHeight);
    contentRect.offset((innerWidth - contentRect.width() * states.length) / 2,
        0);
    contentRect.offset(getPaddingLeft(), getPaddingTop());
    // The switch cells use the full view size minus switchPadding, not the view padding.
    width -= (switchPadding.left + switchPadding.right);
    height -= (switchPadding.top + switchPadding.bottom);
    switchBounds.set(0, 0, width / states.length, height);
    switchBounds.offset(
        (width - switchBounds.width() * states.length) / 2, 0);
    switchBounds.offset(switchPadding.left, switchPadding.top);
  }

  public final void setState(int index) {
    // Out-of-range indices, and any call before setStates, are ignored.
    if (states == null || index >= states.length || index < 0)
      return;
    state = index;
    // postInvalidate allows this to be called from a thread other than the UI thread.
    postInvalidate();
  }

  public void setStates(String[] stateText) {
    // Resets to the first state. Only a redraw is requested, so cell sizes stay as computed in the
    // last layout.
    state = 0;
    states = stateText;
    invalidate();
  }

  public void setSwitchDrawable(Drawable drawable, Rect position) {
    switchDrawable = drawable;
    // position holds left, top, right and bottom insets for the switch area. null means no inset.
    if (position != null)
      switchPadding.set(position);
    else
      switchPadding.set(0, 0, 0, 0);
    invalidate();
  }

  public void setTextColor(int normal, int selected) {
    textPaint.setColor(normal);
    selectedTextPaint.setColor(selected);
    invalidate();
  }

  public void setTextSize(float normal, float selected) {
    textPaint.setTextSize(normal);
    selectedTextPaint.setTextSize(selected);
    invalidate();
  }

  public void setTextType(Typeface normal, Typeface selected) {
    textPaint.setTypeface(normal);
    selectedTextPaint.setTypeface(selected);
    invalidate();
  }

  public final void toggle() {
    if (states == null || states.length == 0)
      return;
    // Wraps around. With 3 states the order is 0, 1, 2, 0.
    ++state;
    if (state >= states.length)
      state = 0;
    postInvalidate();
  }
}
