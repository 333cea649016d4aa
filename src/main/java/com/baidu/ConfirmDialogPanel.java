/*
 * Shows a popup card with an icon, a one-line message and one button, and turns a tap on that
 * button into enabling handwriting input. loadResources measures everything once and stores the
 * panel size. onDraw recomputes the centred panel and button rectangles from that size on every
 * frame, and the touch handlers hit-test against the button rectangle left by the last draw. The
 * byte state drives both drawing and input: 1 ignores touches and dims the label, 2 is the idle
 * enabled look, and 3 is pressed.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ImeGlobals;

public class ConfirmDialogPanel extends ArrowPopup {
    private NinePatch normalBackground;
    private NinePatch pressedBackground;
    private byte state;
    private Bitmap icon;
    private String messageText;
    private String buttonLabel;
    private Rect bounds;
    private Rect buttonRect;
    private Paint paint;
    private Paint.FontMetrics metrics;
    private int padding;
    private int iconGap;
    private int textGap;
    private int panelWidth;
    private int buttonWidth;
    private int buttonHeight;
    private int panelHeight;
    private int textSize;

    public ConfirmDialogPanel(KeymapPopupView launcher) {
        super(launcher);
    }

    @Override
    protected void onTouchDown(int x, int y) {
        // Touches are ignored while state is 1. The null and empty checks cover a touch before the
        // first draw, when buttonRect is still a new empty Rect, and after clearResources has
        // nulled it.
        if (state != 1)
            if (buttonRect != null && !buttonRect.isEmpty() && buttonRect.contains(x, y)) {
                state = 3;
                view.invalidate();
            }
    }

    @Override
    protected void onTouchMove(int x, int y) {
    }

    @Override
    protected void onTouchUp(int x, int y) {
        if (state != 1)
            if (buttonRect != null && !buttonRect.isEmpty() && buttonRect.contains(x, y)) {
                // Releasing inside the button sets up handwriting, then writes the flag, then
                // resets the keyboard's handwriting, and only then closes the popup.
                ImeGlobals.initHandWriting(true, view.getContext());
                ImeGlobals.featureFlags.writeBoolean(1924, true);
                imeService.softKeyboard.resetHW(true);
                view.dismiss();
            } else {
                // Releasing anywhere else drops a pressed button back to the idle look.
                state = 2;
                view.invalidate();
            }
    }

    @Override
    protected int computeHeight(int padding) {
        // Returns 0 whatever the padding. The size actually used is panelHeight from
        // loadResources, applied in onDraw.
        return 0;
    }

    @Override
    protected void loadResources() {
        icon = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.hw_guide);
        Bitmap pressedBitmap = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.tips_btn_pressed);
        pressedBackground = new NinePatch(pressedBitmap, pressedBitmap.getNinePatchChunk(), null);
        Bitmap normalBitmap = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.tips_btn_normal);
        normalBackground = new NinePatch(normalBitmap, normalBitmap.getNinePatchChunk(), null);
        // Each dimension is design units times scaleX, truncated. With scaleX 1.5, padding is 21
        // and buttonWidth is 119 * 1.5 = 178.5, stored as 178.
        padding = (int) (14.0f * ImeGlobals.scaleX);
        iconGap = (int) (2.0f * ImeGlobals.scaleX);
        textGap = (int) (20.0f * ImeGlobals.scaleX);
        buttonHeight = (int) (36.0f * ImeGlobals.scaleX);
        buttonWidth = (int) (119.0f * ImeGlobals.scaleX);
        bounds = new Rect();
        buttonRect = new Rect();
        buttonLabel = imeService.getString(R.string.handwriting_init);
        messageText = imeService.getString(R.string.hw_intromsg);
        state = 1;
        textSize = (int) (14.0f * ImeGlobals.scaleX);
        paint = new Paint();
        // The text size must be set before getFontMetrics and measureText below, because both
        // depend on it.
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        metrics = paint.getFontMetrics();
        // The width is the widest of the button, the message and the icon, plus padding on both
        // sides. The height stacks padding, icon, gap, one text line (bottom minus top), gap and
        // button, in the same order onDraw lays them out.
        panelWidth = Math.max(buttonWidth, Math.max((int) paint.measureText(messageText), icon.getWidth()))
                + (padding << 1);
        panelHeight = (padding << 1) + iconGap + textGap + icon.getHeight() + buttonHeight
                + (int) (metrics.bottom - metrics.top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shift binds looser than minus and plus, so top is (keyPosY - scrollOffset - panelHeight)
        // / 2. With keyPosY 800, scrollOffset 0 and panelHeight 300, the panel spans 250 to 550.
        bounds.top = ImeGlobals.keyPosY - scrollOffset - panelHeight >> 1;
        bounds.bottom = ImeGlobals.keyPosY - scrollOffset + panelHeight >> 1;
        bounds.left = ImeGlobals.keyPosX - panelWidth >> 1;
        bounds.right = ImeGlobals.keyPosX + panelWidth >> 1;
        background.draw(canvas, bounds);
        int top = bounds.top + padding;
        canvas.drawBitmap(icon, bounds.centerX() - (icon.getWidth() >> 1), top, null);
        top += icon.getHeight() + iconGap;
        paint.setColor(0xFFFFFFFF);
        // metrics.top is negative, so top - metrics.top lowers the baseline until the tallest
        // glyph starts at top.
        canvas.drawText(this.messageText, bounds.centerX() - ((int) paint.measureText(this.messageText) >> 1), top
                - metrics.top, paint);
        top = (int) (top + (metrics.bottom - metrics.top + textGap));
        // buttonRect is rebuilt on every draw, and the touch handlers read it.
        buttonRect.top = top;
        buttonRect.bottom = top + buttonHeight;
        buttonRect.left = bounds.centerX() - (buttonWidth >> 1);
        buttonRect.right = bounds.centerX() + (buttonWidth >> 1);
        switch (state) {
        case 1:
            this.normalBackground.draw(canvas, buttonRect);
            // State 1 keeps the normal background but draws the label at about half alpha.
            paint.setColor(0x88FFFFFF);
            break;
        case 2:
            this.normalBackground.draw(canvas, buttonRect);
            paint.setColor(0xFFFFFFFF);
            break;
        case 3:
            this.pressedBackground.draw(canvas, buttonRect);
            paint.setColor(0xFFFFFFFF);
            break;
        }
        // This is the offset from the button centre to a baseline that centres the line box. With
        // top -15 and bottom 4 it is 9.5 - 4 = 5.5, truncated to 5.
        int offset = (int) ((metrics.bottom - metrics.top) / 2.0f - metrics.bottom);
        canvas.drawText(this.buttonLabel, buttonRect.centerX() - ((int) paint.measureText(buttonLabel) >> 1),
                buttonRect.centerY() + offset, paint);
    }

    @Override
    protected void setupLayout() {
    }

    @Override
    protected void onLayoutDone() {
    }

    @Override
    protected void clearResources() {
        icon = null;
        pressedBackground = null;
        normalBackground = null;
        bounds = null;
        buttonRect = null;
        paint = null;
        metrics = null;
        buttonLabel = null;
        messageText = null;
        // Returns to state 1, so the button stays disabled until setPressed runs again.
        state = 1;
    }

    /**
     * Moves to state 2, the only way out of state 1. Invalidation is skipped while no view exists.
     */
    public void setPressed() {
        state = 2;
        if (view != null) {
            view.invalidate();
        }
    }
}
