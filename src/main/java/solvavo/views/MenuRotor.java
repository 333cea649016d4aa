/*
 * Draws a twelve-sector ring menu around a touch point or the screen center, tracks which sector
 * the pointer is over, speaks the current choice through Speaker, and reports the result to an
 * OnRotorListener. A press or showRotor sets the center and computes the rim points and slopes,
 * which move handling uses to map a position to a sector index. onDraw then paints that selection.
 * On release, a message posted with a 100 ms delay hides the ring and reports either an index or a
 * cancel.
 */
package solvavo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.baidu.Speaker;

import java.util.ArrayList;

/**
 * 菜单轮盘
 */
public class MenuRotor extends View {
    private Context mContext;

    /**
     * The ring is sized from the shorter screen side, so it fits in either orientation. A
     * 1080x1920 display gives an outer radius of 1080/2 - 10 = 530 and an inner radius of 265.
     * These assignments replace the field defaults of 230 and 100, whose initialisers run before
     * this body.
     */
    public MenuRotor(Context context) {
        super(context);
        this.mContext = context;
        items = mContext.getResources().getStringArray(R.array.rotor_items);

        WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // 获得屏幕宽和高
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels;
        if (metrics.heightPixels < metrics.widthPixels) {
            widthPixels = metrics.heightPixels;
        } else {
            widthPixels = metrics.widthPixels;
        }

        outerRadius = widthPixels/ 2.0f - 10;
        innerRadius = outerRadius / 2.0f;
    }

    /**
     * Quadrants use screen coordinates, where y grows downward. 1 is right-above, 2 is left-above
     * including the left half of the horizontal axis, 3 is left-below and 4 is right-below.
     * UN_KNOW covers the vertical axis, the right half of the horizontal axis and the center
     * point.
     */
    private static enum Quadrant {
        QUADRANT_1, QUADRANT_2, QUADRANT_3, QUADRANT_4, UN_KNOW;
    }

    private float innerRadius = 100;
    private float outerRadius = 230;

    /**
     * Set by a press or by showRotor, and cleared when the delayed message fires. onDraw paints
     * nothing while it is false.
     */
    private boolean showing = false;

    private int textStartOffset = 20;

    /**
     * offsetLength is one twelfth of the outer circumference and spaces the labels along the rim.
     * slope holds the pointer slope last computed by compareArea.
     */
    private float offsetLength, slope;

    /**
     * Index 0..11 of the highlighted sector, or -1 for no sector, which is the cancel state.
     */
    private int selectedIndex;

    /**
     * The sector last computed by getAreaIndex. It keeps its old value when the pointer lands
     * where no sector can be computed.
     */
    private int areaIndex;

    /**
     * Rim points of the twelve sector boundaries, and the slope from the center to each one.
     * calculatePoints rebuilds them together whenever the center moves.
     */
    private ArrayList<Integer> pointXs = new ArrayList<Integer>();
    private ArrayList<Integer> pointYs = new ArrayList<Integer>();
    private ArrayList<Float> slopes = new ArrayList<Float>();
    private String[] items = null;
    private Paint paint;
    /**
     * The canvas passed to the most recent onDraw. drawSelectedSector and clear draw on it.
     */
    private Canvas canvas;
    private float centerX, centerY;

    private DisplayMetrics metrics;

    /**
     * Guards the spoken cancel prompt so that it is said once after leaving a sector, not on every
     * redraw.
     */
    private boolean toastEnabled = true;

    /**
     * 根据参数填充扇形颜色
     *
     * @param sAngle 扇形起始角度
     * @param shortIndex 扇形起点索引
     * @param longIndex 扇形终点索引
     */
    private void drawSelectedSector(float sAngle, int shortIndex, int longIndex) {

        //扇形轨迹
        Path trackPath = new Path();

        //从中心点画到next点
        trackPath.moveTo(centerX, centerY); // 此点为多边形的起点

        int srtX = pointXs.get(shortIndex);
        int srtY = pointYs.get(shortIndex);

        int endX = pointXs.get(longIndex);
        int endY = pointYs.get(longIndex);

        // Filling the triangle center-start-end covers the sector up to its chord. Adding the
        // 30-degree arc on the outer circle and filling again covers the strip between the chord
        // and the rim. Arc angles run clockwise from the positive x axis, which matches rim point
        // i at i*30 degrees.
        trackPath.lineTo(srtX, srtY);
        trackPath.lineTo(endX, endY);
        // 填充颜色设置
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLUE);
        // 画多边形
        canvas.drawPath(trackPath, paint);
        // 填充扇形
        trackPath.addArc(new RectF(centerX - outerRadius, centerY
                - outerRadius, centerX + outerRadius, centerY + outerRadius),
                sAngle, 30);
        // 画多边形
        canvas.drawPath(trackPath, paint);
    }

    /**
     * 计算外圆每一等分的弧长
     */
    private void getOffsetLength() {

        // For an outer radius of 530 the circumference is about 3330, so each label slot is about
        // 277.5 pixels long.
        float perimeter = (float) (outerRadius * 2 * Math.PI);

        offsetLength = perimeter / 12;
    }

    /**
     * 外半圆均匀分割的点斜率的结集
     */
    private void getSlopes() {
        if (slopes != null && !slopes.isEmpty()) {
            slopes.clear();
        }
        for (int i = 0; i < 12; i++) {
            // A zero x difference, as for the points straight above and below the center, yields
            // an infinite slope in float arithmetic rather than an exception.
            float slope = (float) (pointYs.get(i) - centerY)
                    / (pointXs.get(i) - centerX);
            slopes.add(slope);
        }
    }

    private void setCenter(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, including a null one.
        if (event == null) {
            return true;
        }

        int eventY = (int) event.getY();
        int eventX = (int) event.getX();
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new press removes a selection report still waiting from the previous release,
                // so that earlier gesture reports nothing.
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                // The ring is re-centered on each press, so the rim points and slopes must be
                // rebuilt before any move event reads them.
                setCenter(eventX, eventY);
                calculatePoints(centerX, centerY, centerX + outerRadius, centerY, outerRadius);
                showing = true;
                invalidate();
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                // The inner circle is tested first, so the outer test below effectively matches
                // only the ring between the two radii.
                if (isInInnerCircle(eventX, eventY)) {
                    selectedIndex = -1;
                    if (toastEnabled) {
                        Speaker.speakText(mContext, "取消", 0);
                    }
                } else if (isInOuterCircle(eventX, eventY)) {
                    Quadrant quadrant = getQuadrant(eventX, eventY);
                    int areaIndex = getAreaIndex(quadrant, eventX, eventY);
                    // Staying in the same sector returns without invalidating. Each redraw with a
                    // selection speaks the item, so skipping the redraw keeps the item from being
                    // spoken on every move.
                    if (selectedIndex == areaIndex) {
                        return true;
                    } else {
                        selectedIndex = this.areaIndex;
                        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }

                } else {
                    // onRotorLeave fires only on the move that leaves a selected sector for the
                    // area outside the ring. Later moves outside find -1 and stay silent.
                    if (selectedIndex != -1 && listener != null) {
                        listener.onRotorLeave();
                    }
                    selectedIndex = -1;
                }

                invalidate();
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_UP:
                // The result is not reported at once. The handler delivers it after 100 ms unless
                // a new press or showRotor removes the message first.
                Message msg = new Message();
                msg.what = 0;
                // 延时100ms处理选择结果
                handler.sendMessageDelayed(msg, 100);
                break;
        }
        return true;
    }

    /**
     * Runs on the looper of the thread that created the view. The result is reported, and clear is
     * called, only when a listener is set. Without a listener the ring is only marked hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showing = false;
                    if (listener != null) {
                        if (selectedIndex == -1) {
                            listener.onCancel();
                        } else {
                            listener.onItemSelected(selectedIndex);
                        }
                        clear();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 删除菜单轮盘
     */
    public void clear() {
        // Erases the stored canvas, resets the selection and requests a redraw. When this is
        // called from the handler, showing is already false, so that redraw paints nothing. Any
        // exception is swallowed.
        try {
            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(p);
            // 清除画笔
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            selectedIndex = -1;
            invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * 获取所选扇形的索引
     */
    private int getAreaIndex(final Quadrant quadrant, final int x, final int y) {
        switch (quadrant) {
            case QUADRANT_1:
            case QUADRANT_2:
            case QUADRANT_3:
            case QUADRANT_4:
                // Also stores the index in areaIndex. On the vertical axis the result is 9 above
                // the center and 3 below it. On the right half of the horizontal axis it is -1,
                // and areaIndex keeps its previous value.
                return areaIndex = compareArea(x, y, quadrant);

            case UN_KNOW: {
                if (x == centerX && y < centerY) {
                    return areaIndex = 9;
                } else if (x == centerX && y > centerY) {
                    return areaIndex = 3;
                } else {
                    return -1;
                }
            }

        }
        return -1;
    }

    /**
     * Compares the pointer slope with the boundary slopes from getSlopes to pick one of the three
     * sectors in its quadrant. In quadrant 4 the boundaries are 0, about 0.577, about 1.73 and
     * infinity, so a pointer at 45 degrees has slope 1 and gets sector 1, which spans 30 to 60
     * degrees. In quadrants 2 and 3, one range compares against an infinite boundary and cannot
     * match, so the final else supplies that sector (8 or 3).
     */
    public int compareArea(int x, int y, Quadrant quadrant) {
        slope = (float) (y - centerY) / (x - centerX);
        switch (quadrant) {
            case QUADRANT_1:
                if (slope >= slopes.get(9) && slope < slopes.get(10)) {
                    return 9;
                } else if (slope >= slopes.get(10) && slope < slopes.get(11)) {
                    return 10;
                } else if (slope >= slopes.get(11) && slope <= slopes.get(0)) {
                    return 11;
                } else {
                    return 9;
                }
            case QUADRANT_2:
                if (slope >= slopes.get(6) && slope < slopes.get(7)) {
                    return 6;
                } else if (slope >= slopes.get(7) && slope < slopes.get(8)) {
                    return 7;
                } else if (slope >= slopes.get(8) && slope <= slopes.get(9)) {
                    return 8;
                } else {
                    return 8;
                }
            case QUADRANT_3:
                if (slope >= slopes.get(3) && slope < slopes.get(4)) {
                    return 3;
                } else if (slope >= slopes.get(4) && slope < slopes.get(5)) {
                    return 4;
                } else if (slope >= slopes.get(5) && slope <= slopes.get(6)) {
                    return 5;
                } else {
                    return 3;
                }
            case QUADRANT_4:
                if (slope >= slopes.get(0) && slope < slopes.get(1)) {
                    return 0;
                } else if (slope >= slopes.get(1) && slope < slopes.get(2)) {
                    return 1;
                } else if (slope >= slopes.get(2) && slope < slopes.get(3)) {
                    return 2;
                } else {
                    return 2;
                }
        }
        return -1;
    }

    /**
     * 画外半圆均匀分割线
     */
    public void drawLines(Canvas canvas, Paint paint) {
        // Each line is a full diameter at i*30 degrees for i = 1..6, so the six lines together
        // mark all twelve sector boundaries. i = 6 draws the horizontal diameter.
        for (int i = 1; i < 6 + 1; i++) {
            canvas.drawLine((float) (centerX - outerRadius
                            * Math.cos(i * (Math.PI / 6))),
                    (float) (centerY - outerRadius
                            * Math.sin(i * (Math.PI / 6))), (float) (centerX
                            + outerRadius * Math.cos(i * (Math.PI / 6))),
                    (float) (centerY + outerRadius
                            * Math.sin(i * (Math.PI / 6))), paint);

        }
    }

    /**
     * 轮盘菜单按钮间画字符串
     */
    private void drawItemTexts(Canvas canvas, Paint paint, Path path) {
        // Label i starts textStartOffset pixels into the i-th twelfth of the circle path's length,
        // and the vertical offset shifts it 30 pixels off the path.
        paint.setTextSize(16);
        for (int i = 0; i < 12; i++) {
            if (items != null && i < items.length) {
                canvas.drawTextOnPath(items[i], path, textStartOffset
                                + offsetLength * i, 30, paint);
            }
        }

    }

    public boolean isShowRotor() {
        return showing;
    }

    /**
     * 计算菜单轮盘绘画的点(初始化)
     */
    private void calculatePoints(double startX, double startY, double endX, double endY, double radius) {

        if (pointXs != null) {
            pointXs.clear();
        }
        if (pointYs != null) {
            pointYs.clear();
        }

        // Rim point i sits at i*30 degrees, measured clockwise on screen from the right of the
        // center, because y grows downward. Point 0 is to the right, 3 straight below, 6 to the
        // left and 9 straight above. The second half subtracts the same offsets, which gives the
        // opposite points. All coordinates are truncated to int.
        for (int i = 0; i < 12; i++) {
            if (i < 6) {
                pointXs.add((int) (centerX + outerRadius * Math.cos(i * (Math.PI / 6))));
                pointYs.add((int) (centerY + outerRadius * Math.sin(i * (Math.PI / 6))));
            } else {
                pointXs.add((int) (centerX - outerRadius * Math.cos((i - 6) * (Math.PI / 6))));
                pointYs.add((int) (centerY - outerRadius * Math.sin((i - 6) * (Math.PI / 6))));
            }

        }

        getOffsetLength();

        getSlopes();
    }

    /**
     * 判断按钮当前选中的象限
     */
    private Quadrant getQuadrant(final int x, final int y) {
        float nx = x - centerX;
        float ny = y - centerY;

        if (nx > 0 && ny < 0) {
            return Quadrant.QUADRANT_1;
        } else if (nx < 0 && ny <= 0) {
            return Quadrant.QUADRANT_2;
        } else if (nx < 0 && ny > 0) {
            return Quadrant.QUADRANT_3;
        } else if (nx > 0 && ny > 0) {
            return Quadrant.QUADRANT_4;
        } else {
            return Quadrant.UN_KNOW;
        }
    }

    /**
     * 判断是否在内圆之内
     */
    private boolean isInInnerCircle(final int eventX, final int eventY) {

        return distanceToCenter(eventX, eventY) < innerRadius;
    }

    /**
     * 判断是否在轮盘按钮边缘之内
     */
    private boolean isInOuterCircle(final int eventX, final int eventY) {
        return distanceToCenter(eventX, eventY) < outerRadius;
    }

    /**
     * 计算到中心点的距离
     */
    private float distanceToCenter(final int x, final int y) {
        return (float) Math.sqrt((centerX - x) * (centerX - x)
                + (centerY - y) * (centerY - y));
    }

    // 轮盘选择结果回调
    private OnRotorListener listener;

    /**
     * The listener receives onRotorLeave from move handling, and onItemSelected or onCancel from
     * the delayed handler message.
     */
    public void setOnRotorUpListener(final OnRotorListener listener) {
        this.listener = listener;
    }

    public interface OnRotorListener {
        public void onRotorLeave();

        public void onItemSelected(int index);

        public void onCancel();
    }

    public void setTouchBlock(Canvas canvas, Path path) {
        // onDraw calls this only while a sector is selected. It fills that sector blue, redraws
        // its label in white and speaks the label, so every redraw with a selection speaks again.
        // For sector 11 the end point wraps to rim point 0. Setting toastEnabled lets the cancel
        // prompt be spoken once when the pointer next enters the inner circle.
        if (selectedIndex != -1) {
            toastEnabled = true;
            for (int i = 0; i < 12; i++) {
                if (i == selectedIndex) {
                    if (i == 11) {
                        drawSelectedSector(i * 30, i, 0);
                    } else {
                        drawSelectedSector(i * 30, i, i + 1);
                    }

                    paint.setColor(Color.WHITE);
                    paint.setTextSize(16);
                    if (items != null && i < items.length) {
                        canvas.drawTextOnPath(items[i], path, offsetLength * i
                                + textStartOffset, 30, paint);
                    }

                    paint.setTextSize(30);
                    Speaker.speakText(mContext, items[i], 0);
                    break;
                }
            }
        } else {
            if (toastEnabled) {
                Speaker.speakText(mContext, "取消", 0);
            }
            toastEnabled = false;
        }
        // 用黑色重画中心圆
        paint.setColor(Color.BLACK);
        // Repainting the inner disc covers the part of the filled sector that lies inside the
        // inner radius.
        canvas.drawCircle(centerX, centerY, innerRadius, paint);

    }

    // 用于初始化显示项之后的绘图
    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        super.onDraw(canvas);
        if (showing) {
            // A fresh Paint is made each frame. The helpers below change its color, style and
            // size, and the order of the draws sets the layering.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setStyle(Style.FILL);
            // 当没有移动到内圆的时候才显示外圆
            if (selectedIndex != -1) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
            }
            paint.setColor(Color.GRAY);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setColor(Color.BLACK);

            String text;
            if (selectedIndex != -1) {

                drawLines(canvas, paint);

                Path path = new Path();
                path.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);
                drawItemTexts(canvas, paint, path);

                // 设置选中文本的背景、字符串并语音提示当前选择的字符串
                setTouchBlock(canvas, path);

                paint.setColor(Color.BLACK);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawCircle(centerX, centerY, outerRadius, paint);
                canvas.drawCircle(centerX, centerY, innerRadius, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.FILL);
                paint.setStrokeWidth(4);

                // The center shows the selected label, sized so it spans the inner diameter. With
                // an inner radius of 265, a four-character label gets 530 / 4 = 132.
                text = selectedIndex != -1 && selectedIndex < 12 ? items[selectedIndex] : cancelText;
                paint.setTextSize(selectedIndex != -1 && selectedIndex < 12 ? (int) ((innerRadius * 2) / text.length()) : (int) ((innerRadius * 2 - 50) / 4) - 10);
            } else {
                paint.setColor(Color.BLACK);
                paint.setStyle(Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawCircle(centerX, centerY, innerRadius, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.FILL);
                paint.setStrokeWidth(4);
                text = cancelText;
                // Without a selection, only the inner circle and the cancel text are drawn. With
                // an inner radius of 265 the text size is (530 - 50) / 4 = 120. Clearing
                // toastEnabled here, after the move handler has spoken the prompt, keeps it from
                // being spoken again.
                paint.setTextSize((int) ((innerRadius * 2 - 50) / 4));
                toastEnabled = false;
            }

            // Centers the text horizontally when each character is about textSize wide, and puts
            // the baseline half a text size below the center.
            canvas.drawText(text, centerX - text.length() * (paint.getTextSize()) / 2,
                    centerY + paint.getTextSize() / 2, paint);
        }
    }

    /**
     * This initialiser runs after the View superclass constructor, so getResources() is already
     * usable.
     */
    private String cancelText = getResources().getString(R.string.cancel);

    /**
     * 从屏幕中心点显示轮盘
     */
    public void showRotor() {
        // Unlike a press, this centers the ring on the screen using the metrics captured in the
        // constructor. It also resets areaIndex, which a press leaves unchanged.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        selectedIndex = -1;
        areaIndex = -1;
        setCenter(metrics.widthPixels / 2, metrics.heightPixels / 2);
        calculatePoints(centerX, centerY, centerX + outerRadius, centerY, outerRadius);
        showing = true;
        invalidate();
    }

    /**
     * Lets code outside the touch path select a sector, and the redraw that follows highlights and
     * speaks it. The index must be -1 or a valid items index, because onDraw reads items with it.
     */
    public void updateState(int index) {
        areaIndex = index;
        selectedIndex = areaIndex;
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        invalidate();
    }
}
