/*
 * A thin view that draws a left label and a right label at its ends, with text sized from the view
 * height. It draws nothing while max is 0, and onDraw reads only max, leftText and rightText.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class MarkView extends View {
    public int start;         // 开始的刻度
    public int add;           // 刻度增量
    public int max;           // 最大刻度
    public String leftText;   // 左端显示文字
    public String rightText;  // 右端显示文字
    public boolean showText = true;
    private Paint paint = new Paint();

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    protected final void onDraw(Canvas canvas) {
        if (max == 0) {
            return;
        }
        int h = this.getHeight();
        // Text size is the height minus 4 and the baseline is the height minus 2; for example, a
        // height of 20 gives size 16 at baseline 18.
        this.paint.setTextSize(h - 4);
        h -= 2;
        // The dark-theme secondary colour is used when the view is enabled and not selected;
        // otherwise the light-theme colour is used.
        int color = !this.isSelected() && this.isEnabled()
                ? android.R.color.secondary_text_dark
                : android.R.color.secondary_text_light;
        this.paint.setColor(this.getContext().getResources().getColor(color));
        if (leftText != null) {
            this.paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(leftText, 0, h, this.paint);
        }
        if (rightText != null) {
            this.paint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment at getWidth makes the text end at the right edge.
            canvas.drawText(rightText, this.getWidth(), h, this.paint);
        }
    }
}
