/*
 * An ImageSpan that draws its drawable's bitmap with the top-left corner at the span's x position
 * and the line top. The size is taken from the drawable's bounds when the span is constructed.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class BitmapImageSpan extends ImageSpan {
  private Drawable drawable;
  private Rect sourceRect;
  private Rect destRect;
    
  public BitmapImageSpan(Drawable drawable, int verticalAlignment) {
    super(drawable, verticalAlignment);
    this.drawable = drawable;
    // The source rect is fixed here, so changing the drawable's bounds later does not change the
    // drawn size or which part of the bitmap is used.
    sourceRect = new Rect(0, 0, drawable.getBounds().width(), drawable.getBounds().height());
    destRect = new Rect();
  }
    
  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    destRect.set((int)x, top, (int)(x+sourceRect.width()), top+sourceRect.height());
    // The cast requires a BitmapDrawable, so any other drawable type throws ClassCastException on
    // the first draw.
    canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), sourceRect, destRect, paint);
  }
}
