/*
 * Draws two tabs on an Android view, each taking half the width, with a label centred in each
 * half. setTab supplies the labels, the selected index and the listener; onDraw gives the tab that
 * is not selectedIndex the nine-patch background and blue text, and the selected one gray text on
 * no background. onTouchEvent tracks which tab a touch began on and calls the listener only when
 * the touch starts and ends on the same unselected tab. The view never changes selectedIndex
 * itself, so the shown state changes only through another setTab call.
 */
package com.baidu.util.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public final class TabView extends View
{
  //#region 成员变量
  private Paint backgroundPaint;
  private Paint textPaint;
  private NinePatch background;
  private OnTabSwitchListener tabSwitchListener;
  /**
   * 0 stands for the left tab; any other value is drawn as the right tab being selected.
   */
  private int selectedIndex;
  /**
   * Tab index the current touch began on, or -1 when no tab switch is pending.
   */
  private int pressedTab;
  private String rightText;
  private String leftText;
  /**
   * Font ascent, which is negative, so subtracting it moves from the line top down to the text
   * baseline.
   */
  private int textAscent;
  private Rect bounds;
  private int textLineHeight;
  //#endregion

  //#region 构造方法

  public TabView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    bounds = new Rect();
    //初始化资源
    Bitmap tabBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_tab_portrait);
    background = new NinePatch(tabBack, tabBack.getNinePatchChunk(), null);

    backgroundPaint = new Paint();
    backgroundPaint.setFilterBitmap(false);

    textPaint = new Paint();
    textPaint.setTypeface(Typeface.SANS_SERIF);
    textPaint.setAntiAlias(true);

    float textSize = 16;
    // With the constant 16 this branch always runs, turning 16 scaled pixels into device pixels.
    if (0 != textSize)
    {
      textSize = dpToPx(textSize);
      }

    textPaint.setTextSize(textSize);

    //根据字体度量计算行高与基线偏移
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    // Line height spans from the font top to its descent, rounded up, plus two pixels.
    textLineHeight = (int)Math.ceil(fm.descent - fm.top) + 2;
    textAscent = (int)fm.ascent;
  }

  //#endregion

  //#region OnDraw 方法重写
  @Override
  protected final void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    int top = 0;
    int bottom = getHeight();
    int left = 0;
    int right = getWidth();
    // The left half runs from left to the midpoint. For example, left 0 and right 200 split at
    // 100.
    bounds.set(left, top, (right - left) / 2 + left, bottom);

    // When the left tab is selected it gets gray text only; otherwise the left half gets the
    // background and blue text.
    if (0 == selectedIndex)
    {
      textPaint.setColor(Color.parseColor("#333333"));
      }
    else
    {
      background.draw(canvas, bounds, backgroundPaint);
      textPaint.setColor(Color.parseColor("#3181D8"));
      }

    String text = leftText;
    drawText(canvas, text, bounds);

    // The right half starts at the same midpoint, so the two halves meet without a gap.
    bounds.set((right - left) / 2 + left, top, right, bottom);

    if (0 == selectedIndex)
    {
      background.draw(canvas, bounds, backgroundPaint);
      textPaint.setColor(Color.parseColor("#3181D8"));
      }
    else
    {
      textPaint.setColor(Color.parseColor("#333333"));
      }

    text = rightText;
    drawText(canvas, text, bounds);
    }

  //#endregion

  //#region 获取点击的区域
  private int hitTestTab(int x, int y)
  {
    int left = 0;
    int right = getWidth();
    int top = 0;
    int bottom = getHeight();

    // The midpoint belongs to the left tab: with width 200, x = 100 gives 0 and x = 101 gives 1;
    // points outside the view give -1.
    if (x >= left && x <= (right + left) / 2 && y >= top && y <= bottom)
    {
      return 0;
      }
    else if (x > (left + right) / 2 && x <= right && y >= top && y <= bottom)
    {
      return 1;
      }
    else
    {
      return -1;
      }
    }
  //#endregion

  //#region 绘制文字
  private void drawText(Canvas canvas, String text, Rect rc)
  {
    if (null != text)
    {
      float width = textPaint.measureText(text);
      int x;
      int y;

      // Text narrower than the rect is centred, otherwise it starts at the left edge; a 40-pixel
      // label in a rect from 0 to 100 starts at x = 30.
      if ((rc.right - rc.left) > width)
      {
        x = (int)(rc.right + rc.left - width) / 2;
        }
      else
      {
        x = rc.left;
        }

      if ((rc.bottom - rc.top) >= textLineHeight)
      {
        // For a rect from 0 to 50, line height 20 and ascent -15, the baseline is 15 + 15 = 30.
        y = (rc.bottom + rc.top - textLineHeight) / 2 - textAscent;
        }
      else
      {
        y = rc.top - textAscent;
        }

      canvas.drawText(text, x, y, textPaint);
      }
    }
  //#endregion

  //#region 进行单位转换
  private final float dpToPx(float dp)
  {
    Context context = getContext();
    Resources res;

    if (null == context)
    {
      // With no context the system resources supply the display metrics.
      res = Resources.getSystem();
      }
    else
    {
      res = context.getResources();
      }

    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, res.getDisplayMetrics());
    }
  //#endregion

  //#region 内存释放
  public final void cleanResource()
  {
    // After this the view must not be drawn again, since onDraw and drawText use these fields.
    background = null;
    bounds = null;
    textPaint = null;
    backgroundPaint = null;
    }
  //#endregion

  //#region 回调
  public static interface OnTabSwitchListener
  {
    void switchTabContent(int idx);
    }
  //#endregion

  //#region 重写onTouchEvent
  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    int act = event.getAction();
    int x = (int)event.getX();
    int y = (int)event.getY();

    switch (act)
    {
      case MotionEvent.ACTION_DOWN:

        // A press on the tab that is already selected is ignored by setting -1.
        pressedTab = hitTestTab(x, y);

        if (selectedIndex == pressedTab)
        {
          pressedTab = -1;
          }

        break;

      case MotionEvent.ACTION_MOVE:

        // Sliding off the tab the press began on cancels the pending switch.
        if ((-1 != pressedTab) && (hitTestTab(x, y) != pressedTab))
        {
          pressedTab = -1;
          }

        break;

      case MotionEvent.ACTION_UP:

        if (-1 != pressedTab && selectedIndex != pressedTab)
        {
          // The listener only receives the index; the caller decides whether to call setTab with
          // the new selection.
          if (hitTestTab(x, y) == pressedTab && null != tabSwitchListener)
          {
            tabSwitchListener.switchTabContent(pressedTab);
            }
          }

        pressedTab = -1;

        break;

      default:

        // Cancel and any other action drop the pending switch.
        pressedTab = -1;

        break;
      }

    // Always consuming the event keeps the later move and up events of the gesture coming to this
    // view.
    return true;
  }

  //#endregion

  //#region 设置Tab页面
  public final void setTab(OnTabSwitchListener tabListener, int index, String left, String right)
  {
    // Only stores the values; they take effect at the next onDraw and touch.
    selectedIndex = index;
    leftText = left;
    rightText = right;
    tabSwitchListener = tabListener;
    }

  //#endregion
  }
