/*
 * Stamps a brush bitmap along a smoothed path built from touch samples, so handwriting strokes are
 * drawn onto a caller's Canvas. onTouchEvent filters move samples by distance and acceleration,
 * and stores each accepted point's speed in its pressure field. addPoint keeps a sliding window of
 * the latest points and draws a quadratic (or, with useFourPoint, cubic) Bézier through their
 * midpoints. drawPoint scales each stamp down as speed rises. setBrush must run before any touch
 * event because it creates the point lists and the brush bitmap. Each event returns the rectangle
 * the stroke has touched so far.
 */
package com.baidu.input.ime.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

public class InkRenderer {
    /**
     * Only the ordinal is used: setBrush scales the brush to (ordinal + 4) tenths of its size, so
     * LEVEL1 gives 40% and LEVELCNT gives 90%.
     */
    public enum PressureLevel {
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVELCNT,
    }

    /**
     * HALF shrinks the brush to 90% and uses a tighter weight curve; FULL keeps the decoded size.
     */
    public enum BrushSize {
        HALF,
        FULL,
    }

    /**
     * BLESS maps each stamp's translation through scaleX/scaleY and offsetX/offsetY; NORMAL draws
     * at raw touch coordinates and also tracks dirtyMinX/dirtyMinY.
     */
    public enum StrokeStyle {
        NORMAL,
        BLESS,
    }

    /**
     * For move points, pressure holds speed in dips per millisecond rather than a pressure
     * reading; seed and lift points use fixed values.
     */
    private class TrailPoint {
        int x = 0;
        int y = 0;
        float pressure;
    }

    private Context mContext;
    /**
     * When true, flags must stay index-aligned with fadePoints so each stamp can be tinted red
     * (segment end) or black (interior).
     */
    private Boolean DEBUG = false;

    /**
     * Switches addPoint and onTouchEvent between the three-point quadratic path and the four-point
     * cubic path.
     */
    private Boolean useFourPoint = false;
    /**
     * When true, each returned rectangle is outlined in blue and the tracked box is reset after
     * each event.
     */
    private Boolean showBounds = false;

    /**
     * Alpha-only mask produced by setBrush, tinted through the paint's color filter.
     */
    private Bitmap brushBitmap = null;
    /**
     * Only moved toward smaller values, and only in NORMAL mode; it is seeded on the first touch
     * down while both are zero.
     */
    private int dirtyMinX = 0;
    private int dirtyMinY = 0;
    private int spareX = 0;
    private int spareY = 0;
    /**
     * Size of the final stamp, used to shift a scaled stamp so its center stays where a full-size
     * stamp's center would be.
     */
    private float brushWidth = 0;
    private float brushHeight = 0;
    /**
     * Lower clamp for the Gaussian stamp scale, so fast strokes never vanish.
     */
    private float minWeight;
    private float blurRadius;
    /**
     * Appears in the exponent as 2 * weightSigma, not squared; a larger value keeps stamps fuller
     * at a given speed.
     */
    private float weightSigma;
    /**
     * Pixels of control-polygon length per curve sample; smaller values give denser stamps.
     */
    private float stepDistance;

    /**
     * Converts pixel distances to dips so speed thresholds behave the same across screens.
     */
    private float density;

    private Paint paint;
    /**
     * Despite its name, updated to each accepted move point, so jitter and speed are measured from
     * the last accepted sample.
     */
    private Point downPoint;
    private Point lastPoint;
    /**
     * Time and speed of the last accepted point; acceleration is measured against these.
     */
    private long lastTime;
    private float lastSpeed;
    private long eventTime;
    private float speed;
    private float weight;

    /**
     * Sliding window of at most three points (four with useFourPoint) once drawing starts; the
     * oldest is removed after each curve.
     */
    private ArrayList<TrailPoint> points;
    /**
     * Every sampled stamp of the current stroke; drawPoint renders the entry two places behind the
     * newest one.
     */
    private ArrayList<TrailPoint> fadePoints;
    private ArrayList<Boolean> flags;
    /**
     * Reused for every stamp; matrixValues is its row-major 3x3 form, where index 0 and 4 are
     * scale and 2 and 5 are translation.
     */
    private Matrix mMatrix;
    private float[] matrixValues;

    /**
     * Set in setBrush to the stamp size and added to the right and bottom of the returned bounds,
     * because stamps extend right and down from each point.
     */
    private int padX;
    private int padY;
    private StrokeStyle mode = StrokeStyle.NORMAL;
    /**
     * Boxed values set by setBrush and unboxed only in BLESS mode.
     */
    private Integer offsetX;
    private Integer offsetY;
    private Float scaleX;
    private Float scaleY;

    /**
     * Bounding box of the stroke, seeded one pixel around the down point and grown by
     * updateBounds.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public InkRenderer(Context ctx) {
        mContext = ctx;
        downPoint = new Point();
        lastPoint = new Point();
        mMatrix = new Matrix();
        // Starts as the identity; only scale and translation entries are changed later.
        matrixValues = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        paint = new Paint();
        density = mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Evaluates the quadratic Bézier in polynomial form (p1 - 2p2 + p3)t² + 2(p2 - p1)t + p1,
     * truncating x and y to int; for example, x values 0, 10, 0 at t = 0.5 give 5.
     */
    private TrailPoint quadraticPoint(float t, TrailPoint p1, TrailPoint p2,
                                      TrailPoint p3) {
        TrailPoint p = new TrailPoint();

        float t2 = t * t;

        float a1 = 1 * p1.x - 2 * p2.x + 1 * p3.x;
        float b1 = -2 * p1.x + 2 * p2.x;
        float c1 = 1 * p1.x;
        p.x = (int) (a1 * t2 + b1 * t + c1);

        float a2 = 1 * p1.y - 2 * p2.y + 1 * p3.y;
        float b2 = -2 * p1.y + 2 * p2.y;
        float c2 = 1 * p1.y;
        p.y = (int) (a2 * t2 + b2 * t + c2);

        float a3 = 1 * p1.pressure - 2 * p2.pressure + 1 * p3.pressure;
        float b3 = -2 * p1.pressure + 2 * p2.pressure;
        float c3 = 1 * p1.pressure;
        p.pressure = a3 * t2 + b3 * t + c3;
        return p;
    }

    /**
     * Evaluates the cubic Bézier as at³ + bt² + ct + d for x, y and pressure, with x and y
     * truncated to int.
     */
    private TrailPoint cubicPoint(float t, TrailPoint p1, TrailPoint p2, TrailPoint p3,
                                  TrailPoint p4) {
        TrailPoint p = new TrailPoint();

        float t2 = t * t;
        float t3 = t2 * t;
        float a1 = (p4.x - p1.x) + 3 * (p2.x - p3.x);
        float b1 = 3 * (p1.x - 2 * p2.x + p3.x);
        float c1 = 3 * (p2.x - p1.x);
        float d1 = p1.x;
        p.x = (int) (a1 * t3 + b1 * t2 + c1 * t + d1);

        float a2 = (p4.y - p1.y) + 3 * (p2.y - p3.y);
        float b2 = 3 * (p1.y - 2 * p2.y + p3.y);
        float c2 = 3 * (p2.y - p1.y);
        float d2 = p1.y;
        p.y = (int) (a2 * t3 + b2 * t2 + c2 * t + d2);

        // Expanded differently from the x and y terms, but it reduces to the same coefficient (p4
        // - p1) + 3(p2 - p3).
        float a3 = (p4.pressure - p1.pressure) - 3 * (p2.pressure - p1.pressure)
                - (3 * (p3.pressure - p2.pressure) - 3 * (p2.pressure - p1.pressure));
        float b3 = 3 * (p3.pressure - p2.pressure) - 3 * (p2.pressure - p1.pressure);
        float c3 = 3 * (p2.pressure - p1.pressure);
        float d3 = p1.pressure;
        p.pressure = a3 * t3 + b3 * t2 + c3 * t + d3;
        return p;
    }

    /**
     * Appends p, then stamps the point two entries back, so the first two points of a stroke draw
     * nothing yet.
     */
    private void drawPoint(Canvas canvas, TrailPoint p) {
        fadePoints.add(p);
        int s = fadePoints.size() - 3;

        if (s < 0) {
            return;
        }

        TrailPoint point;

        point = fadePoints.get(s);

        // brush scale shrinks with speed along a Gaussian curve
        weight = (float) Math.exp(-1 * point.pressure * point.pressure / (weightSigma * 2));
        // With weightSigma 1.4, a speed of 1 dip/ms gives exp(-1/2.8) ≈ 0.70, while a speed of 2
        // gives ≈ 0.24, which is clamped to 0.53.
        if (weight < minWeight) {
            weight = minWeight;
        }
        // Offsetting by half of the lost width keeps the scaled stamp's center at point +
        // brushWidth/2; in BLESS mode the translation is also divided by scale and shifted by
        // offset.
        if (mode == StrokeStyle.BLESS) {
            setMatrixValues(weight, weight,
                    ((point.x + brushWidth * (1 - weight) / 2) / scaleX + offsetX),
                    ((point.y + brushHeight * (1 - weight) / 2) / scaleY + offsetY));
        } else {
            setMatrixValues(weight, weight,
                    point.x + brushWidth * (1 - weight) / 2,
                    point.y + brushHeight * (1 - weight) / 2);
        }
        mMatrix.setValues(matrixValues);

        if (DEBUG) {
            //paint debug points
            if (flags.get(s)) {
                paint.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP));
            } else {
                paint.setColorFilter(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP));
            }
        }

        canvas.drawBitmap(brushBitmap, mMatrix, paint);
    }

    /**
     * Draws the span from midpoint(p1,p2) to midpoint(p2,p3) with p2 as control; the next window
     * starts at that same midpoint, so consecutive spans join.
     */
    private void drawQuadCurve(Canvas canvas, TrailPoint p1, TrailPoint p2, TrailPoint p3) {
        // The sample count is the sum of Chebyshev leg lengths over stepDistance; for example,
        // legs of 6 and 6 with step 3 give n = 4, or five samples.
        int n = (int) ((Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) +
                Math.max(Math.abs(p2.x - p3.x), Math.abs(p2.y - p3.y))) / stepDistance);

        // Spans too short to sample are stamped at their three control points instead, which also
        // covers the seeded down points.
        if (n <= 3) {
            TrailPoint p = new TrailPoint();
            p.x = p1.x;
            p.y = p1.y;
            p.pressure = p1.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);

            p = new TrailPoint();
            p.x = p2.x;
            p.y = p2.y;
            p.pressure = p2.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);

            p = new TrailPoint();
            p.x = p3.x;
            p.y = p3.y;
            p.pressure = p3.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);
            return;
        }

        for (int i = 0; i <= n; ++i) {
            TrailPoint _p1 = new TrailPoint();
            _p1.x = (p1.x + p2.x) / 2;
            _p1.y = (p1.y + p2.y) / 2;
            _p1.pressure = (p1.pressure + p2.pressure) / 2;
            TrailPoint _p3 = new TrailPoint();
            _p3.x = (p2.x + p3.x) / 2;
            _p3.y = (p2.y + p3.y) / 2;
            _p3.pressure = (p2.pressure + p3.pressure) / 2;
            // t runs from 0 to 1 inclusive in n equal steps, so both span endpoints are stamped.
            TrailPoint p = quadraticPoint((float) (1.0f / n * i), _p1, p2, _p3);
            if (DEBUG) {
                if (i == 0 || i == n) {
                    flags.add(true);
                } else {
                    flags.add(false);
                }
            }
            drawPoint(canvas, p);
        }
    }

    /**
     * Cubic counterpart of drawQuadCurve: it runs from midpoint(p1,p2) to midpoint(p3,p4) with p2
     * and p3 as controls, and samples three legs.
     */
    private void drawCubicCurve(Canvas canvas, TrailPoint p1, TrailPoint p2,
                                TrailPoint p3, TrailPoint p4) {
        int n = (int) ((Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) +
                Math.max(Math.abs(p2.x - p3.x), Math.abs(p2.y - p3.y)) +
                Math.max(Math.abs(p3.x - p4.x), Math.abs(p3.y - p4.y))) / stepDistance);

        // Short spans stamp the four control points directly instead of sampling the curve.
        if (n <= 4) {
            TrailPoint p = new TrailPoint();
            p.x = p1.x;
            p.y = p1.y;
            p.pressure = p1.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);

            p = new TrailPoint();
            p.x = p2.x;
            p.y = p2.y;
            p.pressure = p2.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);

            p = new TrailPoint();
            p.x = p3.x;
            p.y = p3.y;
            p.pressure = p3.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);

            p = new TrailPoint();
            p.x = p4.x;
            p.y = p4.y;
            p.pressure = p4.pressure * p4.pressure;
            if (DEBUG) {
                flags.add(true);
            }
            drawPoint(canvas, p);
            return;
        }

        for (int i = 0; i <= n; ++i) {
            TrailPoint _p1 = new TrailPoint();
            _p1.x = (p1.x + p2.x) / 2;
            _p1.y = (p1.y + p2.y) / 2;
            _p1.pressure = (p1.pressure + p2.pressure) / 2;
            TrailPoint _p4 = new TrailPoint();
            _p4.x = (p3.x + p4.x) / 2;
            _p4.y = (p3.y + p4.y) / 2;
            _p4.pressure = (p3.pressure + p4.pressure) / 2;
            float per = 1.0f / n;
            TrailPoint p = cubicPoint(i * per, _p1, p2, p3, _p4);
            if (DEBUG) {
                if (i == 0 || i == n) {
                    flags.add(true);
                } else {
                    flags.add(false);
                }
            }
            drawPoint(canvas, p);
        }
    }

    /**
     * Grows the stroke box to include (x, y); in NORMAL mode the dirty minimum follows the box's
     * minimum.
     */
    private void updateBounds(int x, int y) {
        if (x > maxX) {
            maxX = x;
        }
        if (x < minX) {
            minX = x;
        }
        if (y > maxY) {
            maxY = y;
        }
        if (y < minY) {
            minY = y;
        }

        if (mode == StrokeStyle.NORMAL) {
            if (dirtyMinX > minX) {
                dirtyMinX = minX;
            }
            if (dirtyMinY > minY) {
                dirtyMinY = minY;
            }
        }
    }

    /**
     * Once the window holds one more point than a curve needs, it draws through the oldest three
     * (or four) and drops the first; the newest point waits for the next call.
     */
    private void addPoint(Canvas canvas, TrailPoint p) {
        points.add(p);
        int s = points.size() - 4;
        if (useFourPoint) {
            s = points.size() - 5;
        }

        if (s < 0) {
            return;
        }

        TrailPoint p1, p2, p3;

        p1 = points.get(s);
        p2 = points.get(s + 1);
        p3 = points.get(s + 2);

        if (useFourPoint) {
            TrailPoint p4;
            p4 = points.get(s + 3);
            drawCubicCurve(canvas, p1, p2, p3, p4);
        } else {
            drawQuadCurve(canvas, p1, p2, p3);
        }
        points.remove(0);
    }

    private void setMatrixValues(float s0, float s4, float t2, float t5) {
        matrixValues[0] = s0;
        matrixValues[4] = s4;
        matrixValues[2] = t2;
        matrixValues[5] = t5;
    }

    /**
     * Each branch updates the point window and the bounding box, and the shared tail builds the
     * rectangle; a move that stays within 4 pixels returns null instead.
     */
    public Rect onTouchEvent(Canvas canvas, MotionEvent e) {
        Rect bounds = null;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // touch down event
            lastSpeed = 0;
            lastTime = e.getDownTime();
            int downPointX = (int) e.getX();
            int downPointY = (int) e.getY();

            if (DEBUG) {
                flags.clear();
            }
            // Starting with empty lists keeps a new stroke from curving out of the previous one.
            points.clear();
            fadePoints.clear();

            // Seeds a short diagonal at zero speed, which fills the window just short of drawing;
            // the first accepted move then stamps these seeds at full size.
            TrailPoint p = new TrailPoint();
            p.x = downPointX - 1;
            p.y = downPointY - 1;
            p.pressure = 0;
            addPoint(canvas, p);
            p = new TrailPoint();
            p.x = downPointX;
            p.y = downPointY;
            p.pressure = 0;
            addPoint(canvas, p);
            p = new TrailPoint();
            p.x = downPointX + 1;
            p.y = downPointY + 1;
            p.pressure = 0;
            addPoint(canvas, p);
            if (useFourPoint) {
                p = new TrailPoint();
                p.x = downPointX + 2;
                p.y = downPointY + 2;
                p.pressure = 0;
                addPoint(canvas, p);
            }

            downPoint.set(downPointX, downPointY);
            maxX = downPointX + 1;
            minX = downPointX - 1;
            maxY = downPointY + 1;
            minY = downPointY - 1;

            // Zero in both coordinates is used as the "not yet set" marker for the dirty minimum.
            if (dirtyMinX == 0 && dirtyMinY == 0 && mode == StrokeStyle.NORMAL) {
                dirtyMinX = downPointX - 1;
                dirtyMinY = downPointY - 1;
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // touch move event
            TrailPoint p;
            int historySize = e.getHistorySize();
            // With more than one batched sample, each historical position is processed in order.
            if (historySize > 1) {
                for (int i = 0; i < historySize; ++i) {
                    int x = (int) e.getHistoricalX(i);
                    int y = (int) e.getHistoricalY(i);
                    lastPoint.set(x, y);

                    float dx = Math.abs(x - downPoint.x);
                    float dy = Math.abs(y - downPoint.y);

                    // Returning here drops the rest of this event's samples and yields no bounds.
                    if (dx < 4 && dy < 4) {
                        return null;
                    }

                    float move = Math.max(dx, dy);
                    double moveDips = move / density;
                    eventTime = e.getHistoricalEventTime(i);
                    float timeInterval = eventTime - lastTime;
                    // Speed is Chebyshev distance in dips over milliseconds since the last
                    // accepted point; for example, 30 px at density 3 over 10 ms gives 1.0.
                    speed = (float) (moveDips / timeInterval);
                    float diff = speed - lastSpeed;
                    float acc = diff / timeInterval;
                    // Samples whose speed changes by 0.1 dip/ms² or more are skipped and leave the
                    // anchor unchanged; a zero time interval gives infinite acceleration, so that
                    // sample is rejected.
                    if (Math.abs(acc) < 0.1f) {
                        p = new TrailPoint();
                        p.x = x;
                        p.y = y;
                        p.pressure = speed;
                        downPoint.set(x, y);
                        lastTime = eventTime;
                        lastSpeed = speed;
                        addPoint(canvas, p);
                        updateBounds(x, y);
                    }
                    // With four or more batched samples, the extra increment processes every other
                    // one.
                    if (historySize >= 4) {
                        ++i;
                    }
                }
            } else {
                int x = (int) e.getX();
                int y = (int) e.getY();
                lastPoint.set(x, y);

                float dx = Math.abs(x - downPoint.x);
                float dy = Math.abs(y - downPoint.y);

                if (dx < 4 && dy < 4) {
                    return null;
                }

                float move = Math.max(dx, dy);
                double moveDips = move / density;
                eventTime = e.getEventTime();
                float timeInterval = eventTime - lastTime;
                speed = (float) (moveDips / timeInterval);
                float diff = speed - lastSpeed;
                float acc = diff / timeInterval;
                if (Math.abs(acc) < 0.1f) {
                    p = new TrailPoint();
                    p.x = x;
                    p.y = y;
                    p.pressure = speed;
                    downPoint.set(x, y);
                    lastTime = eventTime;
                    lastSpeed = speed;
                    addPoint(canvas, p);
                    updateBounds(x, y);
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // touch up event
            int x = (int) e.getX();
            int y = (int) e.getY();

            TrailPoint p;

            // If no move was accepted, it adds a midpoint and the lift point with fixed speeds 3
            // and 6, which the weight clamp turns into minimum-size stamps.
            if (lastSpeed == 0) {
                p = new TrailPoint();
                p.x = (downPoint.x + x) / 2;
                p.y = (downPoint.y + y) / 2;
                p.pressure = 3;
                addPoint(canvas, p);

                p = new TrailPoint();
                p.x = x;
                p.y = y;
                p.pressure = 6;
                addPoint(canvas, p);
            } else {
                // Adding the lift point twice pushes the window forward so the curve extends
                // toward where the finger left.
                p = new TrailPoint();
                p.x = x;
                p.y = y;
                p.pressure = lastSpeed;
                addPoint(canvas, p);

                p = new TrailPoint();
                p.x = x;
                p.y = y;
                p.pressure = lastSpeed;
                addPoint(canvas, p);
            }

            if (DEBUG) {
                flags.clear();
            }
            points.clear();
            fadePoints.clear();
            updateBounds(x, y);
        }
        // The right and bottom edges are padded by the stamp size because stamps are anchored at
        // their top-left corner.
        bounds = new Rect(minX, minY, maxX + padX, maxY + padY);
        if (showBounds) {
            // Shrinking the box to the last anchor makes the next rectangle cover only newly drawn
            // area.
            minX = downPoint.x;
            minY = downPoint.y;
            maxX = downPoint.x;
            maxY = downPoint.y;
            paint.setColorFilter(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_ATOP));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bounds, paint);
        }

        return bounds;
    }

    /**
     * Builds the stamp and the weight parameters, and recreates the point lists; calling it
     * mid-stroke discards that stroke's window.
     */
    public void setBrush(InkRenderer.PressureLevel level, int color, int resourceId,
                         InkRenderer.BrushSize sizeMode) {
        if (brushBitmap != null) {
            brushBitmap.recycle();
        }
        // extractAlpha keeps only the shape, so the SRC_ATOP color filter below decides the ink
        // color.
        brushBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                resourceId).extractAlpha();
        Bitmap bitmap;
        if (sizeMode == BrushSize.FULL) {
            bitmap = Bitmap.createScaledBitmap(brushBitmap,
                    brushBitmap.getWidth(), brushBitmap.getHeight(), false);
        } else {
            bitmap = Bitmap.createScaledBitmap(brushBitmap,
                    brushBitmap.getWidth() * 9 / 10, brushBitmap.getHeight() * 9 / 10,
                    false);
        }
        brushBitmap.recycle();
        brushBitmap = bitmap;

        // For example, a 100 px brush in HALF becomes 90 px, then LEVEL3 (ordinal 2) scales it to
        // 90 * 6 / 10 = 54 px.
        padX = brushBitmap.getWidth() * (level.ordinal() + 4) / 10;
        padY = brushBitmap.getHeight() * (level.ordinal() + 4) / 10;
        if (padX != brushBitmap.getWidth()) {
            Bitmap padBitmap = Bitmap.createScaledBitmap(brushBitmap,
                    padX, padY, false);

            brushBitmap.recycle();
            brushBitmap = padBitmap;
        }

        brushWidth = brushBitmap.getWidth();
        brushHeight = brushBitmap.getHeight();

        // Defaults for FULL; low-density screens use a smaller sigma and step so stamps stay
        // dense.
        minWeight = 0.53f;
        blurRadius = 0.0f;
        weightSigma = 1.4f;
        stepDistance = 3;
        if (density < 2) {
            weightSigma = 1.2f;
            stepDistance = 2;
        }

        // HALF narrows sigma to 0.9, so 1 dip/ms gives exp(-1/1.8) ≈ 0.57.
        switch (sizeMode) {
            case HALF:
                minWeight = 0.53f;
                blurRadius = 0.0f;
                weightSigma = 0.9f;
                stepDistance = 3;
                if (density < 2) {
                    stepDistance = 2;
                }
                break;
            case FULL:
            default:
                break;
        }

        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        paint.setStrokeWidth(level.ordinal() + 1);
        // blurRadius is set to zero above, so this branch clears any mask filter.
        if (blurRadius > 0) {
            BlurMaskFilter blurMask = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID);
            paint.setMaskFilter(blurMask);
        } else {
            paint.setMaskFilter(null);
        }

        if (DEBUG) {
            flags = new ArrayList<Boolean>();
        }
        points = new ArrayList<TrailPoint>();
        fadePoints = new ArrayList<TrailPoint>();

        // Resets to NORMAL with identity offset and scale, so the BLESS branch always finds
        // non-null values.
        mode = StrokeStyle.NORMAL;
        offsetX = 0;
        scaleX = 1.0f;
        offsetY = 0;
        scaleY = 1.0f;
    }

    /**
     * After this call, the lists are null, so setBrush has to run again before onTouchEvent.
     */
    public void release() {
        if (brushBitmap != null) {
            brushBitmap.recycle();
        }
        points = null;
        fadePoints = null;
    }
}
