/*
 * Draws a circular pie menu centered wherever a touch or accessibility hover begins, with one
 * wedge per string in a resource array. A down or hover-enter event fixes the center, builds the
 * wedge outlines and hit regions, and shows the menu. Moves then choose a wedge by region hit
 * test, or cancel inside the inner circle or beyond the outer one. Each redraw fills the chosen
 * wedge, draws labels and a center caption, and passes the choice to Speaker.speakText. Lifting or
 * leaving posts a message that, 100 ms later, reports the choice or a dismissal to the listener
 * and erases the drawing, unless a new touch removes it first.
 */
package solvavo.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import solvavo.KeyboardTouchHandler;
import com.baidu.Speaker;
import com.baidu.input.R;

import java.util.ArrayList;

public class RotorView extends View {
    /**
     * Outer end points of the spokes, filled by buildSegments and read by drawSpokes.
     */
    private ArrayList<Float> xCoords;
    private ArrayList<Float> yCoords;
    private int centerX;
    private int centerY;
    private int colorAccent;
    private int colorCenter;
    private int colorNormal;
    private Context mContext;
    private int count;
    private final int defaultIndex = 0;
    /**
     * Square around the outer circle at the current center; rebuilt on each down event and used
     * for the arcs and as the hit-region clip.
     */
    private RectF arcBounds;
    private int circumference;
    private int hoveredIndex = -1;
    private int innerRadius;
    private int outerRadius;
    private int labelTextSize;
    private RotorListener listener;
    private Paint paint;
    /**
     * Canvas from the most recent onDraw, which the drawing helpers and clear paint on.
     */
    private Canvas drawCanvas;
    /**
     * Chosen wedge, or -1 for the cancel state.
     */
    private int selectedIndex = -1;
    /**
     * Degrees per wedge; 8 titles give 45.
     */
    private float sweepAngle;
    private String[] titles;
    private boolean visible = false;
    private ArrayList<Region> segmentRegions;
    private ArrayList<Path> segmentPaths;
    /**
     * Set back to true whenever a wedge is drawn as selected, so the cancel hint is spoken once
     * per entry into cancel.
     */
    private boolean firstShow = true;

    private void drawLabels() {
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(1.0f);
        // Above 8 wedges, text runs outward along a ray from the center through the wedge's middle
        // angle, sized 30 above 20 wedges and 45 otherwise.
        if (count > 8) {
            labelTextSize = count > 20 ? 30 : 45;
            for (int i = 0; i < count; i++) {
                Path textPath = new Path(); //path for text
                float xend;
                float yend;
                paint.setColor(selectedIndex == i ? -1 : colorNormal);
                // 0.017453292519943295 is pi/180, converting degrees to radians; screen y grows
                // downward, so angles run clockwise from the positive x axis.
                xend = (float) (((double) centerX) + (((double) outerRadius) * Math.cos((sweepAngle * ((float) i) + (sweepAngle / 2.0f)) * 0.017453292519943295d)));
                yend = (float) (((double) centerY) + (((double) outerRadius) * Math.sin((sweepAngle * ((float) i) + (sweepAngle / 2.0f)) * 0.017453292519943295d)));
                textPath.moveTo((float) centerX, (float) centerY);
                textPath.lineTo(xend, yend);
                String label = this.titles[i];
                // The ray fits (outerRadius - innerRadius) / size characters; radii 530 and 212 at
                // size 45 give 7, so longer labels keep 6 characters plus the ellipsis.
                int maxchars = (outerRadius - innerRadius) / labelTextSize;
                if (label.length() > maxchars) {
                    label = label.substring(0, maxchars - 1) + "…"; // unicode character 8230 - elipsis ("...")
                }
                paint.setTextSize(labelTextSize);
                // Starting innerRadius + 10 along the ray keeps the text off the center disk.
                drawCanvas.drawTextOnPath(label, textPath, innerRadius + 10, labelTextSize / 2, paint);
            }
            return;
        }
        labelTextSize = 35; // default size before empirically determined adjustment
        // Fewer wedges give larger text, adding 15 percent of 35 per wedge below 9: 4 wedges give
        // 35 + 26.25, truncated to 61.
        labelTextSize = (int) (labelTextSize + (((double) labelTextSize) * (0.15d * ((double) (9 - count)))));
        // For 4 wedges this is 50 + 15 + 4 = 69 px, the text's offset from the arc.
        int yOffset = 50 + ((9 - count) * 3) + count;
        for (int i = 0; i < count; i++) {
            float xend;
            Path textPath = new Path(); //path for text
            paint.setColor(selectedIndex == i ? -1 : colorNormal);
            paint.setStrokeWidth(1.0f);
            textPath.addArc(this.arcBounds, this.sweepAngle * ((float) i),
                    this.sweepAngle);
            String label = this.titles[i];
            this.paint.setTextSize(labelTextSize);
            int xoffset;
            Paint textPaint;
            Canvas canvas;
            // Compares the arc length per wedge with an estimated width of one size per character;
            // with circumference 3330 and 4 wedges, a 4-character label at 61 takes 244 of 832.
            int sectionWidth = this.circumference / count;
            int labelWidth = label.length() * labelTextSize;
            int maxchars;
            if (labelWidth < sectionWidth) {
                paint.setStyle(Style.FILL);
                // Centers the estimate on the arc: in that example 30 + (832 - 244) / 2 = 324.
                xoffset = (labelTextSize / 2) + ((sectionWidth - labelWidth) / 2);
                canvas = drawCanvas;
                xend = yOffset;
                textPaint = paint;
                canvas.drawTextOnPath(label, textPath, (float) xoffset, xend, textPaint);
            } else {
                // A label that does not fit is cut to sectionWidth / size characters, its last one
                // replaced by the ellipsis, and starts one size along the arc.
                maxchars = sectionWidth / labelTextSize;
                if (label.length() > maxchars) {
                    label = label.substring(0, maxchars - 1) + "…"; // unicode character 8230 - elipsis ("...")
                }
                paint.setStyle(Style.FILL);
                xoffset = labelTextSize;
                canvas = drawCanvas;
                xend = yOffset;
                textPaint = paint;
                canvas.drawTextOnPath(label, textPath, (float) xoffset, xend, textPaint);
            }
        }
    }

    private boolean isInInnerCircle(int x, int y) {
        return distanceFrom(x, y) < ((float) innerRadius);
    }

    private boolean isInOuterCircle(int x, int y) {
        return distanceFrom(x, y) < ((float) outerRadius);
    }

    /**
     * Returns the first wedge whose region holds the point and records it in hoveredIndex; a miss
     * returns -1 and leaves hoveredIndex unchanged.
     */
    private int findSegmentAt(int x, int y) {
        for (int i = 0; i < count; i++) {
            if (segmentRegions.get(i).contains(x, y)) {
                hoveredIndex = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the stored wedge path in color, then adds the wedge's arc to that same path and fills
     * it again.
     */
    private void highlightSegment(int index, int color) {
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Style.FILL);
        paint.setColor(color);
        drawCanvas.drawPath(segmentPaths.get(index), this.paint);
        segmentPaths.get(index).addArc(arcBounds, this.sweepAngle * ((float) index),
                this.sweepAngle);
        drawCanvas.drawPath(segmentPaths.get(index), paint);
    }

    private float distanceFrom(int x, int y) {
        return (float) Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
    }

    /**
     * Recomputes everything tied to the current center: spoke ends plus one closed wedge path and
     * region per title. Must run after arcBounds is set for that center.
     */
    private void buildSegments() {
        xCoords.clear();
        yCoords.clear();
        segmentRegions.clear();
        segmentPaths.clear();
        int i = 0;
        while (i < count) {
            float xEnd = (float) (((double) this.centerX) + (((double) this.outerRadius) * Math.cos(((double) this.sweepAngle) * 0.017453292519943295d * (double) i)));
            float yEnd = (float) (((double) this.centerY) + (((double) this.outerRadius) * Math.sin(((double) this.sweepAngle) * 0.017453292519943295d * (double) i)));
            xCoords.add(xEnd);
            yCoords.add(yEnd);
            Path newPath = new Path();
            float xEndNext;
            float yEndNext;
            newPath.moveTo((float) this.centerX, (float) this.centerY);
            // The last wedge closes back to spoke 0, so together the wedges cover the full circle.
            xEndNext = (float) (((double) this.centerX) + (((double) this.outerRadius) * Math.cos(((double) this.sweepAngle) * 0.017453292519943295d * (double) (i == count - 1 ? 0 : i + 1))));
            yEndNext = (float) (((double) this.centerY) + (((double) this.outerRadius) * Math.sin(((double) this.sweepAngle) * 0.017453292519943295d * (double) (i == count - 1 ? 0 : i + 1))));
            newPath.lineTo(xEnd, yEnd);
            newPath.lineTo(xEndNext, yEndNext);
            newPath.close();
            segmentPaths.add(newPath);
            // The added arc lets the region follow the curved edge rather than only the chord
            // between the spoke ends.
            newPath.addArc(arcBounds, this.sweepAngle * ((float) i),
                    this.sweepAngle);
            Region region = new Region();
            // Converts the path to a pixel region clipped to the outer square; findSegmentAt tests
            // against it.
            region.setPath(newPath, new Region((int) arcBounds.left, (int) arcBounds.top, (int) arcBounds.right, (int) arcBounds.bottom));
            segmentRegions.add(region);
            i++;
        }
    }

    private void drawSpokes() {
        paint.setStrokeWidth(5.0f);
        for (int i = 0; i < count; i++) {
            float xStart = centerX;
            float yStart = centerY;
            float xEnd = xCoords.get(i);
            float yEnd = yCoords.get(i);
            drawCanvas.drawLine(xStart, yStart, xEnd, yEnd, paint);
        }
    }

    /**
     * Hides the menu, reports a valid choice or, for -1, a dismissal, then erases; without a
     * listener nothing is reported or erased, though the menu is still marked hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                visible = false;
                if (listener != null) {
                    if(selectedIndex >= 0 && selectedIndex < count) {
                        listener.onRotorSelected(selectedIndex);
                    }
                    if(selectedIndex == -1) {
                        listener.onRotorDismissed();
                    }
                    RotorView.this.clear();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * A down, hover-enter or showRotor within the 100 ms removes this message, so an interrupted
     * release reports nothing.
     */
    public void checkMenuFunction() {
        Message message = new Message();
        message.what = 0;
        this.handler.sendMessageDelayed(message, 100L);
    }

    /**
     * Paints the last onDraw canvas fully transparent; before any draw that canvas is null, and
     * the swallowed exception also skips the invalidate.
     */
    public void clear() {
        try{
            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawCanvas.drawPaint(p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC));
            this.hoveredIndex = -1;
            invalidate();
        }
        catch(Exception e){}
    }

    public int getRotorCount() {
        return count;
    }

    public boolean isShowRotor() {
        return visible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCanvas = canvas;
        if (visible) {
            paint.setStyle(Style.FILL_AND_STROKE);
            paint.setStrokeWidth(4.0f);
            // Cancel state: only the center disk and its caption are drawn.
            if (this.selectedIndex == -1) {
                paint.setStyle(Style.FILL);
                paint.setColor(-7829368);
                paint.setStrokeWidth(4.0f);
                canvas.drawCircle((float) centerX, (float) centerY, innerRadius, paint);
                this.paint.setColor(-1);
                this.paint.setStrokeWidth(4.0f);
                String labelText = mContext.getString(R.string.rotor_cancel);

                // A quarter of the inner diameter less 50: radius 212 gives (424 - 50) / 4 = 93.
                int textSize = ((int) ((((double) innerRadius) * 2.0d) - 50.0d)) / 4;
                this.paint.setTextSize(textSize);
                // Centered on an estimated width of one size per character.
                canvas.drawText(labelText, centerX - ((labelText.length() * textSize) / 2), centerY + (textSize / 2), paint);
                if (firstShow) {
                    showToast(mContext.getString(R.string.rotor_cancel_toast));
                }
                firstShow = false;
                return;
            }
            firstShow = true;
            paint.setColor(-1); // color behind outer circle
            canvas.drawCircle((float) centerX, (float) centerY, outerRadius, paint);
            paint.setColor(colorAccent);
            drawSpokes();
            // selectedIndex is at least 0 here, since -1 returned above.
            if (selectedIndex < count) {
                highlightSegment(selectedIndex, colorCenter);
            }
            drawLabels();
            if (selectedIndex < count) {
                showToast(titles[selectedIndex]);
            }
            paint.setColor(colorAccent);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(20.0f);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setStrokeWidth(10.0f);
            canvas.drawCircle(centerX, centerY, outerRadius, paint);
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Style.FILL);
            paint.setColor(colorCenter);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setColor(-1);
            paint.setStrokeWidth(4.0f);

            String labelText = "";
            int textSize;
            if (this.selectedIndex < count) {
                // normal selection label
                labelText = titles[selectedIndex];

                // Short titles use the cancel caption size; longer ones divide the diameter by
                // length, so 8 characters at radius 212 get 424 / 8 = 53.
                if (labelText.length() <= 2) {
                    textSize = ((int) ((((double) innerRadius) * 2.0d) - 50.0d)) / 4;
                } else {
                    textSize = ((int) (((double) innerRadius) * 2.0d)) / labelText.length();
                }

                this.paint.setTextSize(textSize);
            } else {
                // Reached only when selectedIndex is count or more; the paint uses textSize - 10
                // while the centering below still uses textSize.
                labelText = mContext.getString(R.string.rotor_cancel);
                textSize = ((int) ((((double) innerRadius) * 2.0d) - 50.0d)) / 4;
                this.paint.setTextSize(textSize - 10);
            }
            canvas.drawText(labelText, centerX - ((labelText.length() * textSize) / 2), centerY + (textSize / 2), paint);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Touch-exploration hover events share the touch handling.
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case 9: // hover start
                // Removing a pending release lets a quick second touch start a new menu instead of
                // reporting the old one.
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                visible = true;
                selectedIndex = -1;
                centerX = x;
                centerY = y;
                arcBounds = new RectF((float) (centerX - outerRadius), (float) (centerY - outerRadius),
                        (float) (centerX + outerRadius), (float) (centerY + outerRadius));
                buildSegments();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case 10: // hover end
                checkMenuFunction();
                break;
            case 7: // hover within
            case MotionEvent.ACTION_MOVE:
                // Inner circle means cancel; leaving a chosen wedge for it speaks the hint once.
                if (isInInnerCircle(x, y)) {
                    if(selectedIndex >= 0 && selectedIndex < count) {
                        if(firstShow) {
                            showToast(mContext.getString(R.string.rotor_cancel_toast));
                        }
                        firstShow = false;
                    }
                    selectedIndex = -1;
                    invalidate();
                } else if (isInOuterCircle(x, y)) { // inside the outer ring
                    // If no region holds the point, findSegmentAt returns -1 and selectedIndex
                    // takes the previous hoveredIndex.
                    if (this.selectedIndex != findSegmentAt(x, y)) {
                        selectedIndex = hoveredIndex;
                        AccessibilityEvent.obtain(128);
                        invalidate();
                    }
                } else {
                    selectedIndex = -1;
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sizes the menu from the shorter display side less 20 px: 1080 x 2340 gives outer radius 530,
     * circumference 3330 and inner radius 212. It also creates the paint, so it must run before
     * any drawing.
     */
    public void refresh() {
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int outerRect = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        outerRect -= 20;
        outerRadius = outerRect / 2;
        circumference = (int) ((2.0d * ((double) ((float) outerRadius))) * 3.141592653589793d);
        innerRadius = (int) (((double) ((float) outerRadius)) / 2.5d);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    private void showToast(String msg) {
        // Despite the method name, the text goes to Speaker.speakText, not a Toast.
        Speaker.speakText(mContext, msg, 0);
    }

    public RotorView(Context context) {
        super(context);
        this.xCoords = new ArrayList();
        this.yCoords = new ArrayList();
        this.segmentRegions = new ArrayList();
        this.segmentPaths = new ArrayList();

        this.mContext = context;
        Resources res = context.getResources();
        colorNormal = getContext().getColor(R.color.rotorNormal);
        colorAccent = getContext().getColor(R.color.rotorAccent);
        colorCenter = getContext().getColor(R.color.rotorCenter);

        // Title order sets wedge order, and wedge i is the index passed to onRotorSelected.
        titles = res.getStringArray(R.array.rotor_menu_items);
        count = titles.length;

        // Adjusts the edit entry's label before count-dependent values are derived.
        updateTitleArray();

        sweepAngle = 360.0f / ((float) count);

        refresh();
    }

    /**
     * Both setters replace the same single listener.
     */
    public void setOnRotorUp(RotorListener listener) {
        this.listener = listener;
    }

    public interface RotorListener {
        void onRotorSelected(int index);
        void onRotorDismissed();
    }

    public void setOnRotorUpListener(RotorListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the cancel state at the last center used, without rebuilding wedges.
     */
    public void showRotor() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        this.selectedIndex = -1;
        this.hoveredIndex = -1;
        visible = true;
        invalidate();
    }

    /**
     * Selects a wedge without touch input; the next draw highlights it.
     */
    public void updateIndex(int i) {
        hoveredIndex = i;
        selectedIndex = i;
        invalidate();
    }

    /**
     * Switches the edit entry between its enter and exit labels to match
     * KeyboardTouchHandler.editing; only the array changes, so a shown menu updates on its next
     * draw.
     */
    public void updateTitleArray()
    {
        for (int i =0;i<count;i++)
        {
            if(KeyboardTouchHandler.editing&&titles[i].equals("进入编辑"))
            {
                titles[i]="退出编辑";
            }
            else if(!KeyboardTouchHandler.editing&&titles[i].equals("退出编辑"))
            {
                titles[i]="进入编辑";
            }
        }
    }
}
