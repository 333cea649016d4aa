/*
 * Gallery that normalises flings: a horizontal fling faster than the threshold in either direction
 * is replaced by a fixed speed in that direction, and slower flings pass through unchanged. Both
 * values scale with ImeGlobals.scaleX.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.baidu.input.pub.ImeGlobals;

/**
 * 带有感应的图库浏览器
 */
public class GalleryView extends Gallery { // 这里的变量控制滑动的阈值和速度
    private int flingThreshold;
    private float flingSpeed;
    public GalleryView(Context context,AttributeSet attrs)
    {   
        super(context, attrs);
        // For example, scaleX 1.5 gives a threshold of 30 and a speed of 750.
        flingThreshold = (int)(20 * ImeGlobals.scaleX + 0.5f);
        flingSpeed = 500 * ImeGlobals.scaleX;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (velocityX > flingThreshold) {
            velocityX = flingSpeed;
        } else if (velocityX < -flingThreshold) {
            velocityX = -flingSpeed;
        } else {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
    /**
     * Scales both values the same way as the constructor, so the threshold is rounded to an int
     * and the speed stays a float.
     */
    public void setSpeed(float threshold, int speed) {
        flingThreshold = (int)(threshold * ImeGlobals.scaleX + 0.5f);
        flingSpeed = speed * ImeGlobals.scaleX;
    }
}
