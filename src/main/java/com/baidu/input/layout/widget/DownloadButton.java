/*
 * Custom view that draws one of three looks chosen by its state: an icon and label centred as a
 * pair, a grey disabled version of that pair, or a progress bar with a percentage. The text size
 * comes from the first styled attribute and fixes the sizes of the icon and label boxes. The icon
 * and label load lazily on the first draw and are dropped by every setState, so the next draw
 * loads the ones for the new state.
 */
package com.baidu.input.layout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.baidu.input_by.R;

public class DownloadButton extends View {

  // state: 0 = detail, 1 = apply (disabled), 2 = downloading

  private int state;
  private int progress;
  private Rect drawRect;
  private Rect iconRect;
  private Rect textRect;
  private Rect progressRect;
  private Drawable icon;
  private Drawable progressIcon;
  private Paint textPaint;
  private String label;

  public DownloadButton(final Context context, final AttributeSet attributes) {
    super(context, attributes);
    final TypedArray style = context.obtainStyledAttributes(attributes, R.styleable.DownloadButton);
    // Text size defaults to 14 dp. The icon is a square 6/7 of the text size and the label box is
    // 26/7 of it wide: with 28 px text, the icon is 24 and the label 104 by 28.
    final float textPx = style.getDimension(
        0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
            getResources().getDisplayMetrics()));
    style.recycle();
    drawRect = new Rect();
    iconRect = new Rect(0, 0, (int) (textPx * 6 / 7), (int) (textPx * 6 / 7));
    textRect = new Rect(0, 0, (int) (textPx * 26 / 7), (int) textPx);
    progressRect = new Rect();
    textPaint = new Paint();
    textPaint.setTextSize(textPx);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setAntiAlias(true);
    textPaint.setFilterBitmap(true);
    setState(0);
  }

  public final int getState() {
    return state;
  }

  @Override
  protected final void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    super.getDrawingRect(drawRect);
    // Icon and label sit side by side, centred as one group: with icon 24, label 104 and centre x
    // 100, the icon spans 36 to 60 and the label starts at 60.
    iconRect.offsetTo(
        drawRect.centerX() - (textRect.width() + iconRect.width()) / 2, 
        drawRect.centerY() - iconRect.height() / 2);
    textRect.offsetTo(
        drawRect.centerX() - (textRect.width() - iconRect.width()) / 2, 
        drawRect.centerY() - textRect.height() / 2);
    // The bar is inset one pixel at left and top and three at the bottom, and its right edge
    // scales with progress: with width 200 and progress 50, it ends at left + 99.
    progressRect.set(
        drawRect.left + 1, 
        drawRect.top + 1, 
        drawRect.left + drawRect.width() * progress / 100 - 1, 
        drawRect.bottom - 3);
    String drawText;
    float textX;
    Rect downloadRect;
    switch (state) {
      case 0:
      case 1:
        if (icon == null) {
          final int drawableId = state == 0
              ? R.drawable.emoji_download : R.drawable.emoji_apply;
          icon = getResources().getDrawable(drawableId);
        }
        icon.setFilterBitmap(true);
        icon.setBounds(iconRect);
        icon.draw(canvas);
        if (label == null) {
          final int drawableId = state == 0
              ? R.string.store_emoji_detail : R.string.store_emoji_apply;
          label = getResources().getString(drawableId);
        }
        textPaint.setColor(state == 0 ? 0xFFFFFFFF : 0xFF8C8C8C);
        drawText = label;
        textX = textRect.centerX();
        downloadRect = textRect;
        break;
      case 2:
        if (progressIcon == null) {
          progressIcon = getResources().getDrawable(R.drawable.emoji_progress);
        }
        progressIcon.setFilterBitmap(true);
        progressIcon.setBounds(progressRect);
        progressIcon.draw(canvas);
        textPaint.setColor(0xFF1B61A2);
        drawText = progress + "%";
        textX = drawRect.centerX();
        downloadRect = drawRect;
        break;
      default:
        return;
    }
    // The baseline sits a third of the text size below the box centre, so the text looks
    // vertically centred.
    canvas.drawText(drawText, textX, downloadRect.centerY() + textPaint.getTextSize() * 1 / 3,
        textPaint);
  }

  public final void setProgress(final int value) {
    // Redraws only when the value actually changes.
    if (progress != value) {
      progress = value;
      postInvalidate();
    }
  }

  public final void setState(final int value) {
    state = value;
    // Only the apply state disables clicks; each state change also resets progress to 0 and forces
    // the icon and label to reload.
    super.setEnabled(value != 1);
    icon = null;
    label = null;
    progress = 0;
    postInvalidate();
  }
}
