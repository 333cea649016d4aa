/*
 * Draws handwriting ink into two offscreen bitmaps and feeds the same touch points to the global
 * handwriting recognition core. Touch events reach drawEvent, which either hands them to
 * InkRenderer or builds a smoothed Path. addPoint stores each coordinate both in a whole-character
 * buffer and in a per-stroke buffer. flushAppend ends a stroke by sending that stroke to the core,
 * setting state 1 and posting the view after 100 ms; advanceState then moves to state 2 with up to
 * eight candidates, and from 2 to a commit that drops all points and ink. A RefreshTask on the
 * Handler keeps swapping the bitmaps at reduced alpha so old ink fades; init must run before any
 * drawing.
 */
package com.baidu.input.ime.handwriting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HandWritingPainter {

    private static final int BUFFER_COUNT = 2;
    private HandWritingView view; // 外部View

    /**
     * -1 means nothing is drawn and both bitmaps are blank; otherwise it is 0 or 1, the bitmap the
     * canvas currently targets and drawBuffer shows.
     */
    private int bufferIndex; // 临时位图索引

    /**
     * Only flushAppend sets this to true; resetBuffers, init and clean set it back to false.
     */
    private boolean restartPending; // 首点落在指定区域内时为true，识别时按单字重新识别

    private Path strokePath; //手写笔迹

    private boolean useBrushEngine = true;
    private InkRenderer brushRenderer; //笔刷效果渲染类

    private ImeService imeService; //外部IME

    private ImeController inputUpdater; //UI刷新控件

    // 脏矩形，包含屏幕的矩形刷新区域
    private Rect dirtyRect;

    private RefreshTask refreshTask;
    private Handler handler;
    private long lastEventTime;
    private long lastStrokeTime;

    /**
     * Filled only for pen types 2 and 4; it holds copies of the touch events so replayEvents can
     * redraw and re-recognize them.
     */
    private List<MotionEvent> pendingEvents;

    private int strokeSeq; //stroke sequence 笔画序列
    private int pointCount; //当前笔画点数
    /**
     * 512 shorts hold 256 (x, y) pairs; addPoint stops at 254 pairs so the two break pairs written
     * by addBreakBlock still fit.
     */
    private short[] pointBuffer; //点坐标缓冲
    private int appendCount; //上一个笔画的点数
    private short[] appendBuffer; //上一个笔画点坐标缓冲

    //state changes sequence
    // 0(input) -> 1(stroke finished) -> 2(candidates shown) -> commit
    private byte state;

    /**
     * Milliseconds from the end of a stroke until commit, computed in init from the speed setting.
     */
    private int holdDelay;
    private Paint paint;  // 绘制笔画使用的paint

    private Bitmap[] buffers;
    private Canvas canvas; //临时绘制bitmap画布

    private int strokeWidth; //笔画宽度

    /**
     * In Path mode these hold the midpoint that ended the last curve segment, while view.lastX and
     * view.lastY hold the raw previous touch point.
     */
    private int lastX, lastY; //最后点坐标

    private byte penType;
    /**
     * @param view      外部HandWritingView（手写输入widget）
     * @param imeService 外部ImeSerivce
     * @param inputUpdater UI刷新控件
     */
    public HandWritingPainter(HandWritingView view,
                              ImeService imeService,
                              ImeController inputUpdater) {

        this.view = view;
        this.imeService = imeService;
        this.inputUpdater = inputUpdater;

        // The renderer is created even when init later selects Path drawing, because init may
        // switch between the two modes on each call.
        brushRenderer = new InkRenderer(this.imeService);

        refreshTask = new RefreshTask(view);


        pointBuffer = new short[512];   //两位一组，x和y坐标保存
        appendBuffer = new short[512];

        strokePath = new Path();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setDither(true);
        paint.setAntiAlias(true);

        // The no-argument Handler binds to the Looper of the constructing thread, so RefreshTask
        // runs on that thread.
        handler = new Handler();

        buffers = new Bitmap[BUFFER_COUNT]; // 双缓存
        for (int i = 0; i < buffers.length; i++) {
            // Both bitmaps cover the area from (0, 0) to (keyPosX, keyPosY), the same bounds
            // drawEvent clips dirty rectangles to.
            buffers[i] = Bitmap.createBitmap(ImeGlobals.keyPosX, ImeGlobals.keyPosY,
                    Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas();

    }

    // 当前笔的颜色
    private final int getPenColor(int pen) {
        // A null or empty palette falls back to black; the pen argument is not consulted.
        if (ImeGlobals.paletteColors == null || ImeGlobals.paletteColors.length <= 0) {
            return Color.BLACK;
        }
        if (ImeSettings.hwColorIdx < 0
                || ImeSettings.hwColorIdx >= ImeGlobals.paletteColors.length) {
            // An out-of-range index is written back to the shared setting as 0, so later callers
            // see the corrected value.
            ImeSettings.hwColorIdx = 0;
        }
        return ImeGlobals.paletteColors[ImeSettings.hwColorIdx];
    }

    private void swapBuffer() {

        //双缓冲
        if (bufferIndex == -1) { //初始状态，未绘制
            // The first swap after a reset only clears buffer 0 and points the canvas at it; there
            // is no old ink to carry over.
            bufferIndex = 0;            //第一个缓存
            Bitmap buffer = buffers[bufferIndex];
            buffer.eraseColor(Color.TRANSPARENT);
            canvas.setBitmap(buffer); //初始化画布
        } else {
            //已经在绘制状态了
            Bitmap oldBuffer = buffers[bufferIndex];
            // Toggles between 0 and 1, so the two bitmaps alternate on every swap.
            bufferIndex = 1 - bufferIndex;
            Bitmap newBuffer = buffers[bufferIndex];
            canvas.setBitmap(newBuffer);
            // 把之前画的内容画到新的buffer中
            if (oldBuffer != null) {
                // Copying the old bitmap at alpha 187 of 255 keeps about 73% of its opacity;
                // called every 80 ms by RefreshTask, ink fades to about 39% after three swaps.
                paint.setAlpha(187);  //#bb
                canvas.save();
                // dirtyRect must already exist (init creates it), and only that region is cleared
                // and copied, so untouched pixels are left alone.
                canvas.clipRect(dirtyRect);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(oldBuffer, 0, 0, paint);
                canvas.restore();
                paint.setAlpha(255);
            }
        }
    }

    public final void addPoint(int x, int y) {
        // 开始接收x，y坐标
        state = 0;

        // Stored coordinates are shifted by the same offsets that flushAppend later subtracts
        // before testing the first point against drawRect.
        x += ImeGlobals.keyPosX;
        y += ImeGlobals.keyPosY;
        short xx = (short) x;
        short yy = (short) y;

        //保存坐标
        if (pointCount + 2 < 256) {
            int point = pointCount << 1;
            pointBuffer[point] = xx;
            pointBuffer[point + 1] = yy;
            pointCount++;
        }

        //纪录画笔轨迹
        if (appendCount + 2 < 256) {
            int append = appendCount << 1;
            appendBuffer[append] = xx;
            appendBuffer[append + 1] = yy;
            appendCount++;
        }

    }

    /**
     * Stops the fade timer, drops all points and ink, and clears the view's isMoving flag.
     */
    private final void cancelStroke(boolean isRefreashUI) {
        if (refreshTask != null && handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        state = 0;
        view.isMoving = false;
        resetBuffers(isRefreashUI);
    }

    public final void resetBuffers(boolean isRefreashUI) {
        // Clears every point, ink bitmap and dirty region and stops the fade timer, without
        // touching state.
        strokeSeq = 0;
        // reset points buffer
        pointCount = 0;
        if (pointBuffer != null) {
            Arrays.fill(pointBuffer, (short) 0);
        }
        // reset append buffer
        appendCount = 0;
        if (appendBuffer != null) {
            Arrays.fill(appendBuffer, (short) 0);
        }
        view.drawState = 1;
        restartPending = false;
        if (refreshTask != null && handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (dirtyRect != null) {
            dirtyRect.setEmpty();
        }
        // Marks the bitmaps as unused so the next swapBuffer starts fresh instead of copying faded
        // ink.
        bufferIndex = -1;
        // buffers should be cleared
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].eraseColor(Color.TRANSPARENT);
                }
            }
        }
        if ( isRefreashUI ) {
            view.resize();
        }
    }

    public final void recognize(boolean isCommit) {
        // Fewer than three stored points is treated as nothing to recognize, and no update is sent
        // to the controller.
        if (pointCount < 3 || pointBuffer == null) {
            return;
        }
        if (ImeGlobals.handWritingCore != null) {
            synchronized (ImeGlobals.handWritingCore) {
                // When the first point fell in the dash area, the whole character buffer is
                // recognized again with the dash range applied; otherwise the core commits what
                // flushAppend already appended stroke by stroke.
                if (restartPending) {
                    ImeGlobals.queryHandWritingCmd();
                    //把char限制开启
                    ImeGlobals.setHandWritingConfig(ImeSettings.hwDashRange, false);
                    // 识别手写点
                    ImeGlobals.handWritingCore.HWRecognizeZi(pointBuffer);
                } else {

                    // 提交识别
                    ImeGlobals.handWritingCore.HWRecognizeCommit();
                }

                int count = ImeGlobals.handWritingCore.HWCount();
                if (count > 0) {
                    // at most 8 candidates unless committing
                    if (!isCommit) {
                        // The pending candidate list shows at most eight entries, while the commit
                        // pass keeps every result.
                        count = Math.min(count, 8);
                    }
                    ImeGlobals.candidateStrings = new CoreString[count];

                    int storeIndex = 0;
                    for (int i = 0; i < count; i++) {
                        // init string
                        ImeGlobals.candidateStrings[storeIndex] = new CoreString();
                        // get words
                        ImeGlobals.handWritingCore.HWGetStr(
                                ImeGlobals.candidateStrings[storeIndex], i, 0);
                        // filtered words are overwritten by the next one unless committing
                        if (isCommit || ImeGlobals.cloudHelper == null
                                || ImeGlobals.cloudHelper.getIndex(ImeGlobals.candidateStrings[storeIndex].value) <= -1) {
                            storeIndex++;
                        }
                    }
                    // The array is trimmed to the kept entries, or set to null when every result
                    // was filtered out.
                    if (storeIndex < count) {
                        ImeGlobals.candidateStrings = storeIndex > 0
                                ? Arrays.copyOf(ImeGlobals.candidateStrings, storeIndex) : null;
                    }
                } else {
                    if (isCommit) {
                        ImeGlobals.queryHandWritingCmd();
                    }
                    ImeGlobals.candidateStrings = null;
                }
                // The dash-range restriction set above is turned back off once the results have
                // been read.
                if (restartPending) {
                    // reset char restriction
                    ImeGlobals.setHandWritingConfig(0, false);
                }
            }
        }
        ImeGlobals.lastState = 1;
        KeymapState.pressedKey.code = 786432;
        inputUpdater.update();
    }

    public final void clean() {

        // After clean, paint, buffers, canvas, strokePath and the point buffers are null, so the
        // instance must not be drawn to or passed to init again.
        if (dirtyRect != null) {
            dirtyRect = null;
        }
        if (brushRenderer != null) {
            brushRenderer.release();
        }
        brushRenderer = null;
        if (refreshTask != null) {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
            refreshTask = null;
        }
        if (handler != null) {
            handler = null;
        }

        state = 0;

        if (paint != null) {
            paint = null;
        }

        if (pointBuffer != null) {
            pointBuffer = null;
        }
        if (appendBuffer != null) {
            appendBuffer = null;
        }
        strokeSeq = 0;

        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    // Bitmaps are recycled explicitly so their pixel memory is freed before the
                    // references are dropped.
                    buffers[i].recycle();
                    buffers[i] = null;
                }
            }
            buffers = null;
        }
        if (canvas != null) {
            canvas = null;
        }
        bufferIndex = -1;

        lastEventTime = 0;
        lastStrokeTime = 0;
        restartPending = false;

        if (strokePath != null) {
            strokePath = null;
        }
        clearEvents();
        pendingEvents = null;

        // Also shuts down the shared handwriting core, which affects every user of ImeGlobals.
        ImeGlobals.closeHandWriting(true);
    }


    public final void flushAppend(Rect drawRect) {// 刷新append
        // Any earlier pending run of the view is removed so only the 100 ms post below is queued.
        view.removeCallbacks(view);

        strokeSeq++;

        // Terminates the stroke in both buffers before the per-stroke buffer is handed to the
        // core.
        addBreakBlock();

        // The dash check uses the first point of the whole character, shifted back to view
        // coordinates, and needs pen type 2, dash enabled and a nonzero low seven bits of
        // hwDashRange.
        if (penType == 2
                && ImeSettings.hasDash
                && (ImeSettings.hwDashRange & 127) != 0
                && drawRect != null
                && drawRect.contains(pointBuffer[0]
                - ImeGlobals.keyPosX, pointBuffer[1]
                - ImeGlobals.keyPosY)) {
            restartPending = true;
        }


        if (ImeGlobals.handWritingCore != null) {
            synchronized (ImeGlobals.handWritingCore) {
                ImeGlobals.handWritingCore
                        .HWRecognizeAppand(appendBuffer);
            }
        }
        // The per-stroke buffer is emptied after sending, while pointBuffer keeps growing for a
        // later whole-character recognize.
        appendCount = 0;
        Arrays.fill(appendBuffer, (short) 0);
        state = 1;

        view.postDelayed(view, 100);

        // isWithinHoldTime measures from this moment.
        lastStrokeTime = System.currentTimeMillis();

    }

    public final void advanceState() {
        // State 1 shows candidates and reschedules the view for holdDelay - 100 ms, so with
        // hwSpeed 2 the commit comes 100 + 412 = 512 ms after the stroke, matching holdDelay;
        // state 2 commits and drops the ink; state 0 does nothing.
        switch (state) {
            case 1:
                state = 2;
                recognize(false);

                view.postDelayed(view, holdDelay - 100);
                break;
            case 2:
                recognize(true);

                cancelStroke(true);
                break;
            default:
                break;
        }
    }

    public final void resetState() {
        state = 0;
    }


    public final void init(byte pentype) {
        penType = pentype;
        // reset state as 0 , waiting for events income
        state = 0;
        // dirty rect should be inited once
        if (dirtyRect == null) {
            dirtyRect = new Rect();
        }
        dirtyRect.setEmpty();

        // For example hwSpeed 2 gives 256 + (2 << 7) = 512 ms.
        holdDelay = 256 + (ImeSettings.hwSpeed << 7);

        int color = getPenColor(pentype);

        useBrushEngine = ImeSettings.traceOpt;
        if (!useBrushEngine) {
            // size scaled by screen
            strokeWidth = (int) (ImeGlobals.screenDensity * ImeSettings.hwBrush
                    * 2f) + 2;
            // dash writes more rough
            if (penType == 2 || penType == 4) {
                strokeWidth += 1;
            }
            strokePath.reset();
            // adjust color
            paint.setColor(color);
            // configre
            paint.setStrokeWidth(strokeWidth);
        } else {
            // no scale
            strokeWidth = ImeSettings.hwBrush;
            byte largeEnable = (penType == 2 || penType == 4) ? (byte) 1
                    : (byte) 0;
            brushRenderer.setBrush(InkRenderer.PressureLevel.values()[strokeWidth],
                    color, R.raw.scratch_0,
                    InkRenderer.BrushSize.values()[largeEnable]);
        }
        // Starting a new pen session discards stroke counting, fading state and any buffered
        // events.
        strokeSeq = 0;
        bufferIndex = -1;
        restartPending = false;
        lastEventTime = 0;
        lastStrokeTime = 0;
        clearEvents();
    }


    public final void addBreakBlock() {// 在点缓冲区和追加缓冲区里加入一个笔画的断裂
        // 笔画结束时在缓冲区尾部写入 -1,0,-1,-1 作为断点标志，供识别引擎判断笔画结束
        final int tail_LC = 2; //尾部数据
        final int size = 2; //x,y两个值
        final int break_value = -1;//  作为断点标志的固定数值


        // 点坐标
        int pintIndex;
        // The break writes two pairs, (-1, 0) and (-1, -1), but pointCount advances by one, so the
        // (-1, -1) pair lies past the count and the next stored point overwrites it.
        if (pointCount + tail_LC <= 256) {
            pintIndex = pointCount << 1;
            pointCount++;
        } else {
            // When there is no room, the break is forced into the last two pairs at indices 508 to
            // 511.
            pointCount = 256;
            pintIndex = 508;
        }
        pointBuffer[pintIndex + 0] = break_value;
        pointBuffer[pintIndex + 1] = 0;
        pointBuffer[pintIndex + 2] = break_value;
        pointBuffer[pintIndex + 3] = break_value;

        //  append坐标
        int appendIndex = 508;
        if (appendCount + tail_LC <= 256) {
            appendIndex = appendCount << 1;
            // In the append buffer both break pairs are counted; the buffer is cleared right after
            // it is sent anyway.
            appendCount += size;
        } else {
            appendCount = 256;
        }
        appendBuffer[appendIndex + 0] = break_value;
        appendBuffer[appendIndex + 1] = 0;
        appendBuffer[appendIndex + 2] = break_value;
        appendBuffer[appendIndex + 3] = break_value;
    }


    public final boolean isBufferCleared() {
        return bufferIndex == -1;
    }

    public final boolean isWithinHoldTime() {
        // Allows 500 ms beyond holdDelay, for example 1012 ms when holdDelay is 512.
        return System.currentTimeMillis() - lastStrokeTime <= 500 + holdDelay;
    }

    public final boolean isPointsEmpty() {
        return pointCount == 0;
    }


    public final void stopAndRecognize() {
        // Removing the posted view first keeps a queued run from acting on the buffers that
        // cancelStroke is about to clear.
        view.removeCallbacks(view);
        cancelStroke(true);
    }


    public final void pauseRefresh() {
        if (refreshTask != null && handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    public final void resumeRefresh() {
        if (refreshTask != null && handler != null) {
            // The fade loop restarts only after 300 ms; from then RefreshTask reschedules itself
            // every 80 ms.
            handler.postDelayed(refreshTask, 300);
        }
    }

    public final void recordEvent(MotionEvent event) {
        if (penType == 2 || penType == 4) {
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<MotionEvent>();
            }
            if (event != null) {
                long currentTime = System.currentTimeMillis();

                //如果超过1秒则认为是下次输入行为了

                if (currentTime - lastEventTime > 1000
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    pendingEvents.clear();
                }
                lastEventTime = currentTime;

                //保存MotionEvent副本，因为MotionEvent会被复用
                pendingEvents.add(MotionEvent.obtain(event));
            }
        }
    }

    /*
     * clear buffered events
     */
    public final void clearEvents() {
        if (pendingEvents != null) {
            pendingEvents.clear();
            lastEventTime = 0;
        }
    }

    /*
     * replay buffered events
     */
    public final void replayEvents() {
        if ((penType == 2 || penType == 4)
                && pendingEvents != null && pendingEvents.size() > 0) {
            //clear buffer
            pointCount = 0;
            Arrays.fill(pointBuffer, (short) 0);

            appendCount = 0;
            Arrays.fill(appendBuffer, (short) 0);

            strokeSeq = 0;
            for (int i = 0; i < pendingEvents.size(); i++) {
                MotionEvent event = pendingEvents.get(i);
                drawEvent(event);

                //行为方式
                int eventAction = event.getAction();
                //x,y坐标
                final int x = (int) event.getX();
                final int y = (int) event.getY();

                // An UP ends a stroke exactly as flushAppend does, but without changing state or
                // posting the view.
                if (eventAction == MotionEvent.ACTION_UP) {
                    addPoint(x, y);
                    addBreakBlock();

                    //送入识别引擎
                    if (ImeGlobals.handWritingCore != null) {
                        synchronized (ImeGlobals.handWritingCore) {
                            ImeGlobals.handWritingCore.HWRecognizeAppand(appendBuffer);
                        }
                    }
                    appendCount = 0;
                    Arrays.fill(appendBuffer, (short) 0);

                } else {
                    addPoint(x, y);
                }
            }
            pendingEvents.clear();
        }
    }


    public final void drawEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke first swaps bitmaps so earlier ink starts fading into the other
                // buffer.
                swapBuffer();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                break;
        }

        Rect rect = null;
        if (useBrushEngine) {
            rect = brushRenderer.onTouchEvent(canvas, event);
        } else {
            rect = new Rect();
            // previous points
            int px = view.lastX, py = view.lastY;
            // The refresh rectangle is padded by the stroke width plus layoutType so the round
            // caps and joins are fully repainted.
            int sw = strokeWidth + (ImeGlobals.layoutType);
            switch (action) {
                case MotionEvent.ACTION_DOWN:// 起点DOWN
                    strokePath.reset();
                    strokePath.moveTo(x, y);
                    strokePath.quadTo(x, y, x, y);
                    lastX = x;
                    lastY = y;
                    rect.set(x - sw, y - sw, x + sw, y + sw);
                    break;
                case MotionEvent.ACTION_UP:// 终点UP
                    // avoid zero-length stroke
                    if (x == px && y == py) {
                        // A tap with no movement gets a one-pixel line so the round cap still
                        // draws a visible dot.
                        strokePath.lineTo(x + 1, y + 1);
                    } else {
                        strokePath.lineTo(x, y);
                    }
                    rect.set(x - sw, y - sw, x + sw, y + sw);// 设置刷新矩形为此点周围的矩形区域
                    rect.union(lastX - sw, lastY - sw, lastX + sw, lastY + sw);// 对上一点周围进行刷新
                    break;
                default:// 中间点MOVE
                    rect.set(lastX - sw, lastY - sw, lastX + sw, lastY + sw);// 上次曲线终点周围的矩形
                    // For example a previous point (10, 20) and current point (30, 40) give the
                    // midpoint (20, 30); the curve bends toward (10, 20) and ends at (20, 30),
                    // which becomes the next start.
                    int cx = (x + px) >> 1, cy = (y + py) >> 1;// 上次MOVE点和本次MOVE点的中点
                    // 使用Path的带控制点的绘制曲线方法，控制点是上次点，终点是上次点和本次点的中点
                    strokePath.quadTo(px, py, cx, cy);
                    rect.union(px - sw, py - sw, px + sw, py + sw);// 对上次点进行矩形区域刷新
                    rect.union(cx - sw, cy - sw, cx + sw, cy + sw);// 对中点进行矩形区域刷新
                    lastX = cx;// 要记录的实际是上次点和本次点的中点
                    lastY = cy;
                    break;
            }
            canvas.save();
            // restrict RECT in case of drawing not eligible
            canvas.clipRect(rect);
            canvas.drawPath(strokePath, paint);
            canvas.restore();
        }

        if (rect != null) {
            // The rectangle is clipped to the bitmap bounds; a stroke entirely outside them adds
            // nothing and causes no child invalidation.
            if (rect.intersect(0, 0, ImeGlobals.keyPosX, ImeGlobals.keyPosY)) {
                // clipped by global region
                dirtyRect.union(rect);
            } else {
                rect = null;
            }
        }
        // store as previous event
        view.lastX = x;
        view.lastY = y;

        if (action == MotionEvent.ACTION_DOWN) {
            // On DOWN the whole accumulated dirty region is invalidated, since the swap may have
            // changed every pixel in it.
            view.postInvalidate(dirtyRect.left, dirtyRect.top,
                    dirtyRect.right, dirtyRect.bottom);
        } else if (view.getParent() != null && rect != null) {
            view.getParent().invalidateChild(view, rect);
        }
    }

    public final void drawBuffer(Canvas canvas) {
        if (bufferIndex != -1 && buffers != null && buffers[bufferIndex] != null) {
            // Only the dirty region is copied, using paint at full alpha because swapBuffer
            // restores 255 after copying.
            canvas.drawBitmap(buffers[bufferIndex], dirtyRect, dirtyRect,
                    paint);
        }
    }


    /**
     * Each run swaps bitmaps, repaints the dirty region, and posts itself again after 80 ms until
     * pauseRefresh, resetBuffers, cancelStroke or clean removes it.
     */
    class RefreshTask implements Runnable {
        private HandWritingView view;

        public RefreshTask(HandWritingView view) {
            this.view = view;
        }

        @Override
        public void run() {
            swapBuffer();
            if (view != null) {
                // Without a dirty region, for example after clean, the whole view is invalidated
                // instead.
                if (dirtyRect != null) {
                    view.postInvalidate(dirtyRect.left, dirtyRect.top,
                            dirtyRect.right, dirtyRect.bottom);
                } else {
                    view.postInvalidate();
                }
            }
            if (handler != null && refreshTask != null) {
                handler.postDelayed(refreshTask,  80);
            }
        }

    }

}
