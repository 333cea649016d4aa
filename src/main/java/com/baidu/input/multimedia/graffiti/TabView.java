/*
 * Draws a two-half tab strip with a label in each half, a centered divider arrow, and a thin
 * indicator under the selected label. A tap that goes down and up in the unselected half calls
 * GrafView.clickTab1 or clickTab2. updateArrow either places the indicator or starts a slide.
 * onDraw then moves the slide one step per frame, invalidating only the area the indicator left
 * and entered. The geometry is created lazily on the first draw.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public class TabView extends View {
  private Paint paint;
  private Rect tabBounds;
  private Rect leftRect;
  private Rect rightRect;
  private int textSize;
  private GrafView grafView;
  private Bitmap arrowBitmap;
  private Rect indicatorRect;
  private int left = -1;
  private boolean animating = false;
  private byte touchState = 0;
  private boolean leftSelected = true;
  /**
   * Static, so every instance shares the step set by the first view drawn.
   */
  private static int arrowStep;
  private boolean arrowGoesRight = true;
  
  public TabView(Context context) {
    this(context, null);
  }
  
  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    paint = new Paint();
    paint.setColor(-1);
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(-12566464);
  }
  
  /**
   * The argument is ignored. The height comes from the paint's current text size as descent minus
   * top, rounded up, plus 2.
   */
  private int measureTextHeight(float textSize) {
    Paint.FontMetrics metrics = paint.getFontMetrics();
    return (int) Math.ceil(metrics.descent - metrics.top) + 2;
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    if (leftRect == null || rightRect == null) {
      leftRect = new Rect(0, 0, getWidth() / 2, getHeight());
      rightRect = new Rect(getWidth() / 2, 0, getWidth(), getHeight());
      textSize = (int) (16 * ImeGlobals.scaleX);
      paint.setTextSize(textSize);
    }
    
    if(arrowStep == 0)
    {
      // An eighth of half the width. The slide between the two quarter points covers half the
      // width, so it takes 8 steps; a 480-pixel strip gives 30-pixel steps over 240 pixels.
      arrowStep = (getWidth()/2)/8;
    }
    
    super.onDraw(canvas);
    
    if (tabBounds == null)
      tabBounds = new Rect(0, 0,
          getWidth(),
          getHeight()
      );
    
    this.setBackgroundResource(R.drawable.graffiti_top_bg_unfocus);
    
    if (arrowBitmap == null) {
      arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toptab_arrow);
      Bitmap oldArrow = arrowBitmap;
      arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, 
          arrowBitmap.getWidth(),
          (int) (tabBounds.height() - 5 * ImeGlobals.scaleX), 
          true);
      // createScaledBitmap can return the same instance when the size already matches, and
      // recycling it would break the arrow.
      if (arrowBitmap != oldArrow)
        oldArrow.recycle();
    }
    int x = tabBounds.left + tabBounds.width() / 2 - arrowBitmap.getWidth() / 2;
    int y = tabBounds.centerY() - arrowBitmap.getHeight() / 2;
    canvas.drawBitmap(arrowBitmap, x, y, null);
    
    int baseLine = getHeight() / 2 + measureTextHeight(textSize) / 4;
    canvas.drawText(ImeMultiMediaActivity.strings[66], getWidth() / 4f, baseLine, 
        paint);
    
    canvas.drawText(ImeMultiMediaActivity.strings[67], getWidth() * 3 / 4f, baseLine, 
        paint);
    
    if (indicatorRect == null) {
      // Only the size is used: a third of the strip's width and 2 scaled pixels high.
      indicatorRect = new Rect(0, 0, tabBounds.width() / 3, (int)(2 * ImeGlobals.scaleX));
    }
    
    drawIndicator(canvas);
  }
  
  private void drawIndicator(Canvas canvas) {
    // -1 means not positioned yet. It starts centered under the left label.
    if (left == -1)
      left = getWidth() / 4 - indicatorRect.width() / 2;
    
    int oldColor = paint.getColor();
    paint.setColor(-12545832);
    canvas.drawRect(left, 
        tabBounds.bottom - indicatorRect.height() - 1, 
        left + indicatorRect.width(), 
        tabBounds.bottom - 1, 
        paint
    );
    paint.setColor(oldColor);
    
    // The indicator is drawn at its current position first, then moved one step. The union of the
    // old and new rects is invalidated so the next frame continues the slide.
    if (animating) {
      int _left = left;
      Rect oldRect = new Rect(_left, tabBounds.bottom - indicatorRect.height(), left + indicatorRect.width(), tabBounds.bottom);
      
      int target;
      // When arrowGoesRight is false, the indicator moves right. With a width of 480 and an
      // indicator of 160, it goes from 40 to 280 in 30-pixel steps. The step that reaches or
      // passes 280 snaps to 280.
      if (!arrowGoesRight) {
        target = getWidth() * 3 / 4 - indicatorRect.width() / 2;
        left += arrowStep;
        if (left < target) {
          invalidateRect(oldRect, left);
          return;
        }
        else if (left - arrowStep < target) {
          left = target;
          invalidateRect(oldRect, left);
          return;
        }
      } else {
        target = getWidth() / 4 - indicatorRect.width() / 2;
        left -= arrowStep;
        if (left > target) {
          invalidateRect(oldRect, left);
          return;
        }
        else if (left + arrowStep > target) {
          left = target;
          invalidateRect(oldRect, left);
          return;
        }
      }
      // Reached on the frame after the snap. It ends the slide without another invalidate.
      left = target;
      animating = false;
    }
  }
  
  public final void invalidateRect(Rect oldCopy, int _left) {
    Rect newRect = new Rect(_left, tabBounds.bottom - indicatorRect.height() - 1, _left + indicatorRect.width(), tabBounds.bottom);
    newRect.union(oldCopy);
    invalidate(newRect);
  }
  
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Touches are ignored during a slide.
    if (animating)
      return true;
    
    int action = event.getAction();
    int mx = (int)event.getX();
    int my = (int)event.getY();
    
    
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      // Only the half that is not selected can be armed, so tapping the current tab does nothing.
      if (leftRect.contains(mx, my) && !leftSelected) {
        touchState = 1;
        return true;
      }
      if (rightRect.contains(mx, my) && leftSelected) {
        touchState = 2;
        return true;
      }
      break;
    case MotionEvent.ACTION_UP:
      if (touchState == 1 && leftRect.contains(mx, my)) {
        grafView.clickTab1();
        leftSelected = true;
      } else if (touchState == 2 && rightRect.contains(mx, my)) {
        grafView.clickTab2();
        leftSelected = false;
      }
      break;
    default:
      // Moves keep the tap armed while they stay inside the armed half. Leaving that half falls
      // through and disarms it.
      if ((touchState == 1 && !leftRect.contains(mx, my)) 
          || (touchState == 2 && !rightRect.contains(mx, my)))
        break;
      else
        return true;
    }
    touchState = 0;
    return true;
  }
  
  public void setGrafView(GrafView view) {
    grafView = view;
  }
  
  public final void updateArrow(GrafPanelBase panel, boolean anim) {
    int target;
    // target is the width times 1 or 3, so dividing by 4 gives the left or right label center. For
    // a text tool with animation, the indicator starts under the right label and slides left;
    // without animation it is placed under the left label. Other panels get the mirror image.
    if (panel instanceof GraffitiTextTool) {
      arrowGoesRight = true;
      if (anim)
        target = getWidth() * 3;
      else
        target = getWidth();
    } else {
      arrowGoesRight = false;
      if (!anim)
        target = getWidth()*3;
      else
        target = getWidth();
    }
    left = target / 4 - indicatorRect.width() / 2;
    animating = anim;
    invalidate();
  }
}
