/*
 * Runs the voice-input popup over the keyboard: it draws a title, a central status or microphone
 * icon, a volume bar and two buttons, and turns taps into calls on the VoiceInputController.
 * Callers drive it through setState, which picks the title, button labels and spoken feedback; for
 * state 4 it starts a RotationThread that spins a busy icon and, after a timeout, posts to
 * mHandler so the panel falls back to state 0. Each onDraw runs layoutRects first, which loads
 * icons lazily and caches rectangles, then draws the title, drawIcons and drawButtons. onTouchDown
 * and onTouchUp pair selectButton with handleRelease through touchState and pressedRect.
 * loadResources must run before the first draw, setState must set mTitle before it, and
 * clearResources marks the panel destroyed so later draws return early.
 */
package com.baidu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import solvavo.MusicControlService;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.multimedia.ActionLog;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.IOException;
import java.io.InputStream;

public final class VoiceInputPanel
        extends ArrowPopup {
    /**
     * Holds the last status code passed to classifyStatus, which is the param of setState(0, ...)
     * and the timeout code -18.
     */
    public static int lastKeyCode;
    /**
     * Set true on entering state 5 and false on entering state 2.
     */
    public static boolean stopping;
    /**
     * Becomes true on the first state-3 volume update, so setState(3) invalidates only once and
     * leaves the rest of the redrawing to onDraw's 15 ms loop.
     */
    public static boolean volumeVisible;
    /**
     * Ranges from 0 to 1 and is computed in setState(3); computeMicRect raises the volume bar as
     * it grows. It is static, so every instance shares it.
     */
    private static float volumeLevel;

    public VoiceInputController m_VoiceInputController;
    private int panelTop;
    private int panelX;
    private Bitmap[] icons;
    private String mTitle;
    private NinePatch micPatch;
    private NinePatch highlightPatch;
    /**
     * Current panel state. drawIcons, handleRelease, selectButton and onDraw branch on the values
     * 0, 1, 2, 3, 4, 5 and 7.
     */
    public byte state;
    /**
     * Is 1 between a press on a button and its release, 2 after the release until the next onDraw
     * resets it to 0, and 0 otherwise.
     */
    private byte touchState;
    /**
     * The left and right button rectangles are built once in drawButtons and reused after that;
     * pressedRect holds whichever of them was pressed last.
     */
    private Rect leftButtonRect;
    private Rect rightButtonRect;
    private Rect pressedRect;

    private NinePatch pressedPatch;
    private NinePatch buttonPatch;
    private Rect titleRect;
    private Matrix rotateMatrix;
    /**
     * Text of the left button. handleRelease compares it with string resources to choose the
     * button's action.
     */
    private String primaryLabel;
    private String secondaryLabel;
    private Rect micRect;
    private Rect leftIconRect;
    private Rect rightIconRect;
    private Paint iconPaint;
    private int iconSize;
    private float iconScale;
    /**
     * RotationThread loops while this is true. setState clears it on every call, and the timeout
     * clears it too.
     */
    public boolean animating;
    private Paint textPaint;
    private float textSize;
    private int textHeight; // 按钮的高度
    /**
     * Top of the button row, which is the panel bottom minus textHeight.
     */
    private int contentY;
    private int baselineY; // 标题的基线
    /**
     * Vertical centre shared by the status icon, the mic bitmap and the volume bar.
     */
    private int iconCenterY;
    private boolean cantoneseVoice;
    /**
     * Cleared by classifyStatus for code -17, so state 0 then labels the left button with cancel
     * instead of stop. Nothing in this class sets it back to true.
     */
    private boolean useStopIcon;
    private Matrix flipMatrix;
    private int horizontalInset; // 左右边框空隙
    private int panelWidth; // popupOffset - popupY - horizontalInset * 2
    public ImeService imeService2;
    /**
     * Set by clearResources; once it is true, onDraw returns before touching the recycled bitmaps.
     */
    private boolean destroyed;
    private Rect clipRect;
    /**
     * When true, the next setState(5) dismisses the panel instead of showing the done label. A
     * pause pressed in state 3 sets it, and so does landscape mode.
     */
    private boolean pendingDismiss;
    private boolean keepOpen;
    /**
     * A keyboard-sized area; a touch that starts or ends inside it dismisses the panel.
     */
    private Rect dismissRect;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the panel, so the
     * timeout's setState call runs there rather than on RotationThread.
     */
    private Handler mHandler;

    public VoiceInputPanel(KeymapPopupView voiceInputPanelView) {
        super(voiceInputPanelView);
        this.animating = false;
        this.useStopIcon = true;
        this.destroyed = false;
        this.pendingDismiss = false;
        this.keepOpen = false;
        this.dismissRect = null;
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    super.handleMessage(msg);
                } else {
                    // Message 1 comes only from RotationThread's timeout. classifyStatus maps code
                    // -18 to tip index 1 when upgradeStatus is 3, and to 0 otherwise.
                    VoiceInputPanel.this.setState((byte) 0, -18);
                }
            }
        };
        imeService2 = voiceInputPanelView.imeService;
        // The logger and the tip array are global and are created only by the first panel, so
        // later panels reuse them.
        if (ImeGlobals.videoPlayer == null) {
            ImeGlobals.videoPlayer = new ActionLog((byte) 1);
            ImeGlobals.videoPlayer.init();
        }
        if (ResourceStrings2.extraArrays == null) {
            ResourceStrings2.extraArrays = imeService.getResources()
                    .getStringArray(R.array.tip_extra);
        }
        this.cantoneseVoice = ImeSettings.cantoneseVoice;
        volumeLevel = 0.0F;
        this.arrowOffset = 4;
    }

    // 错误码对应的提示文字下标
    private int classifyStatus(int code) {
        // Always records the code first. Index 0 is the fallback for every code that no case
        // raises.
        lastKeyCode = code;
        int index = 0;
        // For example, -21 or -22 give 4, -20 gives 3, -2 gives 2, and an unlisted code such as
        // -120 gives 1 because it is at most -99.
        switch (code) {
        case -22:
        case -21:
            index = 4;
            break;
        case -20:
            index = 3;
            break;
        case -19:
        case -15:
        case -14:
        case -13:
        case -5:
        case -3:
        case -2:
            index = 2;
            break;
        case -18:
        case -16:
        case -11:
        case -6:
        case -4:
        case 1:
        case 2:
            if (ImeGlobals.upgradeStatus == 3)
                index = 1;
            break;
        case -17:
            // This is the only case with a side effect: index stays 0, but setState(0) will then
            // show the cancel label.
            useStopIcon = false;
            break;
        case -12:
        case -1:
            break;
        default:
            if (code <= -99)
                index = 1;
            break;
        }
        return index;
    }

    private void computeTextMetrics() {
        // At scaleY 1.5, textSize is 27, textHeight is 62 (27 × 2.3) when locked or 56 (27 × 2.1)
        // otherwise, and iconSize is 18 (18.75 truncated).
        this.textSize = (18.0F * ImeGlobals.scaleY);
        if (ImeGlobals.isLocked) {
            this.textHeight = (int) (this.textSize * 2.3F);
        } else {
            this.textHeight = (int) (this.textSize * 2.1F);
        }
        this.iconSize = (int) (ImeGlobals.scaleY * 12.5F);
    }

    private Rect computeMicRect(int centerY) {
        Rect rect = new Rect();
        // Returns an empty rect when icon 1 is missing, so the nine-patch draws nothing.
        if (this.icons[1] != null) {
            float scale;
            int[] sizes = new int[4];
            // Each density tier gives offsets measured on a reference icon height (180, 148, 96 or
            // 63): sizes[0] is the gap above the bar area, sizes[2] is the full bar height and
            // sizes[3] is the half width. scale converts these to real pixels.
            if (ImeGlobals.scaleY >= 2.0F) {
                scale = this.icons[1].getHeight() / 180.0F;
                sizes[0] = 35;
                sizes[1] = (int) (75.0F * (1.0F - volumeLevel));
                sizes[2] = 75;
                sizes[3] = 20;
            } else if (ImeGlobals.scaleY >= 1.5F) {
                scale = this.icons[1].getHeight() / 148.0F;
                sizes[0] = 32;
                sizes[1] = (int) (56.0F * (1.0F - volumeLevel));
                sizes[2] = 56;
                sizes[3] = 14;
            } else if (ImeGlobals.scaleY >= 1.0F) {
                scale = this.icons[1].getHeight() / 96.0F;
                sizes[0] = 19;
                sizes[1] = (int) (40.0F * (1.0F - volumeLevel));
                sizes[2] = 40;
                sizes[3] = 10;
            } else {
                scale = this.icons[1].getHeight() / 63.0F;
                sizes[0] = 12;
                sizes[1] = (int) (28.0F * (1.0F - volumeLevel));
                sizes[2] = 28;
                sizes[3] = 8;
            }
            // level is the gap from the top of the bar area to the top of the filled part, so it
            // shrinks as the volume rises. At scaleY 1.0 with volumeLevel 0.5, level = 20 + 1 =
            // 21; for a 96-pixel icon, top = centerY − 48 + 40 and bottom = centerY − 48 + 59. At
            // volume 0, level 41 clamps to 40, so top equals bottom and the bar is empty.
            int level = (int) (sizes[2] * (1.0F - volumeLevel))
                    + Math.round(ImeGlobals.scaleY);
            if (level > sizes[2]) {
                level = sizes[2];
            }
            rect.top = (int) (centerY - this.icons[1].getHeight() / 2 + scale
                    * (level + sizes[0]));
            rect.bottom = (int) (centerY - this.icons[1].getHeight() / 2 + scale
                    * (sizes[0] + sizes[2]));
            // The bar is centred horizontally in the panel, with the same offset that drawIcons
            // uses for the status bitmap.
            rect.left = (int) (this.panelWidth / 2 - scale * sizes[3])
                    + ImeGlobals.popupY + this.horizontalInset;
            rect.right = (int) (this.panelWidth / 2 + scale * sizes[3])
                    + ImeGlobals.popupY + this.horizontalInset;
        }
        return rect;
    }

    private void selectButton(int x, int y) {
        Rect pressed = null;
        // The left button is ignored while state is 7. A press on either button sets touchState to
        // 1 and remembers its rect so drawButtons shows the pressed patch.
        if ((leftButtonRect != null && leftButtonRect.contains(x, y)) && state != 7) {
            touchState = 1;
            pressed = leftButtonRect;
        } else {
            // A touch outside both buttons returns without changing touchState or pressedRect.
            if (rightButtonRect == null || !rightButtonRect.contains(x, y)) {
                if (!keepOpen) {
                    isListening();
                }
                return;
            }
            touchState = 1;
            pressed = rightButtonRect;
        }
        pressedRect = pressed;
        view.invalidate();
    }

    private void handleRelease(int x, int y) {
        // The action follows the rect remembered at press time, not the release position.
        // onTouchUp calls this only when touchState was 1.
        if (leftButtonRect != null && leftButtonRect.equals(pressedRect)) {
            // Any left-button release clears the pending dismiss, so only a pause pressed in state
            // 3 leaves it armed.
            pendingDismiss = false;
            String strStop = imeService.getString(R.string.voice_stop);
            String strDone = imeService.getString(R.string.voice_done);
            String strCancel = imeService.getString(R.string.voice_cancel);
            String strPause = imeService.getString(R.string.voice_pause);
            // Stop acts only in state 0 and done only in state 5. Both commit the composing text
            // before restarting recognition, so the recognized text is kept.
            if (primaryLabel.equals(strStop)) {
                if (state == 0) {
                    imeService.imeController.inputConnection.finishComposingText();
                    m_VoiceInputController.restartRecognize(false);
                }
            } else if (primaryLabel.equals(strDone)) {
                if (state == 5) {
                    imeService.imeController.inputConnection.finishComposingText();
                    m_VoiceInputController.restartRecognize(false);
                }
            } else if (primaryLabel.equals(strCancel)) {
                view.dismiss();
            } else if (primaryLabel.equals(strPause)) {
                if (state == 3) {
                    // The next setState(5), triggered by the pause, will then dismiss the panel
                    // instead of showing done.
                    pendingDismiss = true;
                }
                m_VoiceInputController.pauseRecognition();
            }
            view.invalidate();
        } else if (rightButtonRect != null && rightButtonRect.equals(pressedRect)) {
            // In locked mode the right button is a small corner icon and has no action.
            if (!ImeGlobals.isLocked) {
                view.dismiss();
            }
        } else if (micRect != null && micRect.equals(pressedRect)) {
            isListening();
        }
    }

    private void loadIcons(int height) {
        // Icons 0 to 5 are shrunk to 90% only for the 720 density directory while locked.
        boolean needScale = false;
        icons = new Bitmap[10];
        String strDir = FileHelper.getDensityDir();
        if ("720/".equals(strDir)) {
            needScale = ImeGlobals.isLocked;
        }
        for (int i = 0; i < 10; i++) {
            try {
                Bitmap bitmap;
                // Slot 9 mirrors slot 8 horizontally through flipMatrix, which loadResources
                // creates. If slot 8 failed to load, slot 9 falls back to its own asset file.
                if (i == 9 && icons[8] != null) {
                    flipMatrix.preScale(-1.0f, 1.0f);
                    bitmap = Bitmap.createBitmap(icons[8], 0, 0, icons[8].getWidth(),
                            icons[8].getHeight(), flipMatrix, false);
                } else if (i == 3 && ImeGlobals.isLocked) {
                    // In locked mode slot 3 is a blank transparent square, two iconSize wide,
                    // instead of an asset.
                    bitmap = Bitmap.createBitmap(2 * iconSize, 2 * iconSize, Bitmap.Config.ARGB_8888);
                } else {
                    InputStream is = imeService.getAssets().open(
                            strDir + "voice" + (i + 1) + ResourceStrings2.suffixes[4]);
                    bitmap = BitmapFactory.decodeStream(is);
                }
                if (needScale && (i >= 0 && i <= 5) && bitmap != null) {
                    float scale = 0.9F;
                    int w = (int) (scale * bitmap.getWidth());
                    int h = (int) (scale * bitmap.getHeight());
                    icons[i] = Bitmap.createScaledBitmap(bitmap,
                            w, h, true);
                } else {
                    icons[i] = bitmap;
                }
            } catch (IOException ex) {

            }
        }
        // For any other directory prefix, iconScale keeps its previous value.
        if (strDir.startsWith("720") || strDir.startsWith("480")) {
            iconScale = 19.8F;
        } else if (strDir.startsWith("320")) {
            iconScale = 13.5F;
        } else if (strDir.startsWith("240")) {
            iconScale = 8.099999F;
        }
    }

    private final boolean isListening() {
        // States 2 and 3 count as listening; drawIcons and onDraw test the same pair to show the
        // mic and keep redrawing.
        return state == 3 || state == 2;
    }

    private void drawButtons(Canvas canvas) {
        int margin = (int) (8.0F * ImeGlobals.scaleY);
        int buttonWidth = (int) (130.0F * ImeGlobals.scaleY);
        int sideOffset = (int) (26.0F * ImeGlobals.scaleY);
        // The buttons sit at the panel bottom less 4.5 pixels, with an extra margin of 8 × scaleY
        // when not locked.
        int bottom = (int) (panelTop + panelX - 4.5F);
        if (!ImeGlobals.isLocked) {
            bottom -= margin;
        }
        int top = bottom - this.textHeight;
        if (leftButtonRect == null) {
            int left;
            int right;
            // In locked mode the left button spans the whole popup width, and the right button
            // becomes a square of two iconSize near the top-right corner.
            if (ImeGlobals.isLocked) {
                left = popupRect.left;
                right = popupRect.right;
            } else {
                left = sideOffset + popupRect.left;
                right = left + buttonWidth;
                // leftIconRect comes from layoutRects, which onDraw runs first. For example, at
                // scaleY 1 with popupRect.left 0 and leftIconRect.left 120, the button at 26..156
                // would overlap the icon, so it shrinks to 8..112 and the right button's inset
                // also drops to 8.
                if (leftIconRect != null && right >= leftIconRect.left) {
                    buttonWidth = leftIconRect.left - (margin << 1);
                    left = popupRect.left + margin;
                    right = left + buttonWidth;
                    sideOffset = margin;
                }
            }
            leftButtonRect = new Rect(left, top, right, bottom);
        }
        if (rightButtonRect == null) {
            int left;
            int right;
            if (ImeGlobals.isLocked) {
                left = (int) (this.panelWidth - this.iconSize * 2 - ImeGlobals.scaleY * 12.0F
                        + ImeGlobals.popupY + this.horizontalInset);
                top = (int) (panelTop + 12.0F * ImeGlobals.scaleY);
                right = this.iconSize * 2 + left;
                bottom = top + this.iconSize * 2;
            } else {
                right = popupRect.right - sideOffset;
                left = right - buttonWidth;
            }
            rightButtonRect = new Rect(left, top, right, bottom);
        }
        // In locked mode no button patches are drawn, only a 2-pixel highlight line along the top
        // of the left button.
        if (ImeGlobals.isLocked) {
            Rect lineRect = new Rect();
            lineRect.left = leftButtonRect.left;
            lineRect.right = leftButtonRect.right;
            lineRect.top = leftButtonRect.top;
            lineRect.bottom = (leftButtonRect.top + 2);
            highlightPatch.draw(canvas, lineRect);
        } else {
            // The pressed patch shows only while touchState is 1; after the release, one more draw
            // still sees 2 and uses the plain patches.
            if (touchState == 1 && pressedRect != null) {
                if (pressedRect.equals(leftButtonRect)) {
                    buttonPatch.draw(canvas, rightButtonRect);
                    pressedPatch.draw(canvas, leftButtonRect);
                } else if (pressedRect.equals(rightButtonRect)) {
                    buttonPatch.draw(canvas, leftButtonRect);
                    pressedPatch.draw(canvas, rightButtonRect);
                } else {
                    buttonPatch.draw(canvas, leftButtonRect);
                    buttonPatch.draw(canvas, rightButtonRect);
                }
            } else {
                buttonPatch.draw(canvas, leftButtonRect);
                buttonPatch.draw(canvas, rightButtonRect);
            }
        }
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Adding half the font's box height minus its bottom to the button's centre y puts the
        // text's vertical centre on that centre line.
        int textY = (int) ((fm.bottom - fm.top) / 2 - fm.bottom);
        int y = textY + leftButtonRect.centerY();
        if (ImeGlobals.isLocked && touchState == 1
                && pressedRect != null && pressedRect.equals(leftButtonRect)) {
            // In locked mode the pressed left label is dimmed to half alpha; alpha is reset to 255
            // right after so later text is opaque.
            textPaint.setAlpha(128);
        }
        canvas.drawText(primaryLabel, leftButtonRect.centerX(),
                y, textPaint);
        textPaint.setAlpha(255);
        if (!ImeGlobals.isLocked) {
            canvas.drawText(secondaryLabel, rightButtonRect.centerX(),
                    y, textPaint);
        }
    }

    private void layoutRects() {
        // Positions are recomputed every draw from panelTop, but clipRect, micRect, the icon rects
        // and dismissRect are built only when null, so they keep the geometry of their first draw.
        contentY = (int) (panelTop + panelX - this.textHeight);
        if (clipRect == null) {
            clipRect = new Rect(0, panelTop + 10, ImeGlobals.keyPosX,
                    ImeGlobals.keyPosY - this.scrollOffset);
        }
        // For example, with panelTop 0, panelX 300, textSize 27, textHeight 56 and scaleY 1.5:
        // baselineY is 43 and contentY is 244. The icon centre is then (244 + 43) / 2 = 143 when
        // locked, or (300 + 43) / 2 = 171 otherwise.
        baselineY = (int) (20.0F * ImeGlobals.scaleY + this.textSize / 2.0F
                + panelTop);
        iconCenterY = (contentY + baselineY) / 2;
        if (!ImeGlobals.isLocked) {
            iconCenterY = (panelX + panelTop + baselineY) / 2;
        }
        // Icons must be loaded here because micRect and the side-icon rects are sized from icons 4
        // and 7. The array stays non-null once loaded, even if some entries are null.
        if (icons == null) {
            loadIcons(contentY - baselineY);
        }
        if (this.micRect == null && this.icons[4] != null) {
            int left = ImeGlobals.popupY + this.horizontalInset
                    + (this.panelWidth - this.icons[4].getWidth()) / 2;
            int right = ImeGlobals.popupY + this.horizontalInset
                    + (this.panelWidth + this.icons[4].getWidth()) / 2;
            int bottom = iconCenterY + this.icons[4].getHeight() / 2;
            int top = iconCenterY - this.icons[4].getHeight() / 2;
            this.micRect = new Rect(left, top, right, bottom);
        }
        // The side rects hold icon 7's size and sit 10 × scaleY to the left and right of the
        // centred icon 4.
        if (this.icons[7] != null && this.icons[4] != null) {
            if (this.leftIconRect == null) {
                int left = (int) (ImeGlobals.popupY + this.horizontalInset
                        + (this.panelWidth - this.icons[4].getWidth()) / 2 - this.icons[7].getWidth()
                        - 10.0F * ImeGlobals.scaleY);
                int top = iconCenterY - this.icons[7].getHeight() / 2;
                int right = left + this.icons[7].getWidth();
                int bottom = top + this.icons[7].getHeight();
                this.leftIconRect = new Rect(left, top, right, bottom);
            }
            if (this.rightIconRect == null) {
                int left = (int) (ImeGlobals.popupY + this.horizontalInset
                        + (this.panelWidth + this.icons[4].getWidth()) / 2
                        + 10.0F * ImeGlobals.scaleY);
                int top = iconCenterY - this.icons[7].getHeight() / 2;
                int right = left + this.icons[7].getWidth();
                int bottom = top + this.icons[7].getHeight();
                this.rightIconRect = new Rect(left, top, right, bottom);
            }
        }
        if (dismissRect == null) {
            dismissRect = new Rect();
            // The rect has the keyboard's width and height and is shifted down by keyPosY −
            // rowHeight − scrollOffset − candidateCount.
            dismissRect.top = ImeGlobals.keyboardRect.top + (ImeGlobals.keyPosY - ImeGlobals.rowHeight
                    - scrollOffset - ImeGlobals.candidateCount);
            dismissRect.bottom = (dismissRect.top + ImeGlobals.keyboardRect.height());
            dismissRect.left = ImeGlobals.keyboardRect.left;
            dismissRect.right = ImeGlobals.keyboardRect.right;
        }
    }

    private void drawIcons(Canvas canvas) {
        Bitmap bitmap = null;
        // The volume bar is drawn first, so the status bitmap and the mic paint over its edges.
        if (state == 3 || state == 2) {
            Rect r = computeMicRect(iconCenterY);
            micPatch.draw(canvas, r, null);
        }
        // States 1 and 7 show icon 0, state 0 shows icon 2, and every other state shows icon 1,
        // centred at iconCenterY.
        switch (state) {
            case 7:
                bitmap = this.icons[0];
                break;
            case 0:
                bitmap = this.icons[2];
                break;
            case 1:
                bitmap = this.icons[0];
                break;
            default:
                bitmap = this.icons[1];
                break;
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null,
                    new Rect((panelWidth - bitmap.getWidth()) / 2
                            + ImeGlobals.popupY + horizontalInset,
                            iconCenterY - bitmap.getHeight() / 2,
                            (panelWidth + bitmap.getWidth()) / 2
                                    + ImeGlobals.popupY + horizontalInset,
                            iconCenterY + bitmap.getHeight() / 2),
                    iconPaint);
        }
        textPaint.setAlpha(255);
        if (isListening()) {
            if (icons[4] != null) {
                canvas.drawBitmap(icons[4], null, micRect, iconPaint);
            }
        } else if (this.state == 4 && animating && this.rotateMatrix != null && this.icons[5] != null) {
            canvas.save();
            canvas.translate((panelWidth - this.icons[5].getWidth()) / 2
                    + ImeGlobals.popupY + this.horizontalInset, iconCenterY - this.icons[5].getHeight() / 2);
            canvas.drawBitmap(this.icons[5], this.rotateMatrix, null);
            canvas.restore();
        }
    }

    @Override
    protected final void onTouchDown(int x, int y) {
        // A touch that lands in dismissRect closes the panel before any button selection.
        if (dismissRect != null && dismissRect.contains(x, y)) {
            view.dismiss();
            return;
        }
        selectButton(x, y);
    }

    @Override
    protected final void onTouchMove(int x, int y) {

    }

    @Override
    protected final void onTouchUp(int x, int y) {
        // Adding scrollOffset maps the touch back into popupRect's coordinates, matching panelTop
        // = popupRect.top − scrollOffset in onDraw.
        if ((dismissRect != null) && dismissRect.contains(x, y) || (!popupRect.contains(x, y + scrollOffset))) {
            view.dismiss();
            return;
        }
        if (touchState == 1) {
            // touchState becomes 2 so the next onDraw resets it and the pressed patch disappears.
            touchState = 2;
            handleRelease(x, y);
        }
    }

    public void setState(byte state, int param) {
        // Every call stops a running spinner by clearing animating; RotationThread exits after its
        // current 80 ms sleep.
        this.state = state;
        this.animating = false;
        if (state != 7) {
            switch (state) {
                case 0:
                    volumeVisible = false;
                    if (ImeGlobals.videoPlayer != null) {
                        ImeGlobals.videoPlayer.logEvent(param);
                    }
                    // classifyStatus must run before the left label is chosen, because code -17
                    // clears useStopIcon on the way.
                    mTitle = ResourceStrings2.extraArrays[classifyStatus(param)];
                    secondaryLabel = this.imeService.getString(R.string.voice_help);
                    this.primaryLabel = imeService.getString(useStopIcon ? R.string.voice_stop : R.string.voice_cancel);
                    m_VoiceInputController.stopRecognizer(false);
                    if (!ImeGlobals.isLandscape) {
                        // Portrait speaks the error title plus the stop text. Landscape speaks a
                        // fixed message and clears pendingDismiss.
                        Speaker.speakText(this.imeService, mTitle + this.imeService.getString(R.string.voice_stop_sound), 0);
                        break;
                    }
                    Speaker.speakText(this.imeService, "语音异常，已结束语音输入", 0);
                    pendingDismiss = false;
                    break;
                case 1:
                    this.imeService2.startService(new Intent(this.imeService2, MusicControlService.class));
                    // In states 1 and 4, param is a string resource id used as the title.
                    mTitle = this.imeService.getString(param);
                    break;
                case 2:
                    this.imeService2.startService(new Intent(this.imeService2, MusicControlService.class));
                    stopping = false;
                    volumeVisible = false;
                    volumeLevel = 0.0F;
                    mTitle = cantoneseVoice ? this.imeService.getString(R.string.voice_begin_cantonese)
                            : this.imeService.getString(R.string.voice_begin_portrait);
                    break;
                case 3:
                    mTitle = this.imeService.getString(R.string.voice_underway);
                    // The volume is ln(param) / 4, capped at 1. For example, param 20 gives about
                    // 3.0 / 4 = 0.75, any param of 55 or more reaches 1, and param ≤ 1 gives 0.
                    if (param <= 1) {
                        volumeLevel = 0.0F;
                    } else {
                        volumeLevel = (float) Math.log(param);
                    }
                    volumeLevel = (volumeLevel / 4.0F);
                    if (volumeLevel > 1.0F) {
                        volumeLevel = 1.0F;
                    }
                    if (!volumeVisible) {
                        volumeVisible = true;
                        this.view.invalidate();
                    }
                    // The early return skips the label reset and the invalidate; onDraw's 15 ms
                    // loop in listening states repaints the bar.
                    return;
                case 4:
                    mTitle = this.imeService.getString(param);
                    if (!animating) {
                        animating = true;
                        RotationThread thread = new RotationThread();
                        thread.start();
                    }
                    break;
                case 5:
                    stopping = true;
                    volumeVisible = false;
                    // In landscape, or after a pause pressed in state 3, the panel closes at once
                    // and no done screen is shown.
                    if (ImeGlobals.isLandscape) {
                        pendingDismiss = true;
                    }
                    if (pendingDismiss) {
                        pendingDismiss = false;
                        view.dismiss();
                        return;
                    }
                    primaryLabel = this.imeService.getString(R.string.voice_done);
                    mTitle = this.imeService.getString(R.string.voice_exit);
                    m_VoiceInputController.stopRecognizer(false);
                    ImeGlobals.isEmojiShown = false;
                    // isEmojiShown ends up true only in portrait while the popup is still showing.
                    if ((!ImeGlobals.isLandscape) &&
                            (view.isShowing())) {
                        ImeGlobals.isEmojiShown = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            volumeVisible = false;
        }

        // All states except 0 and 5 show the pause and share labels.
        if (state != 0 && state != 5) {
            primaryLabel = this.imeService.getString(R.string.voice_pause);
            secondaryLabel = this.imeService.getString(R.string.voice_share);
        }
        view.invalidate();
    }

    class RotationThread
            extends Thread {
        RotationThread() {
        }

        @Override
        public final void run() {
            super.run();
            long start = System.currentTimeMillis();
            // A fresh matrix is made at each start; drawIcons reads it while state is 4 and
            // animating is true.
            rotateMatrix = new Matrix();
            int rotate = 0;
            while (animating) {
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                }
                // Until layoutRects loads the icons, the loop only sleeps, but the timeout clock
                // is still running.
                if (icons == null) {
                    continue;
                }
                if (icons[5] != null) {
                    rotateMatrix.reset();
                    rotateMatrix.setRotate(rotate * 15, icons[5].getWidth() >> 1, icons[5].getHeight() >> 1);
                }
                rotate++;
                if (rotate == 24) {
                    rotate = 0;
                }
                boolean isTimerOut = false;
                if (3 == ImeGlobals.upgradeStatus) {
                    isTimerOut = System.currentTimeMillis() - start > 30000;
                } else {
                    isTimerOut = System.currentTimeMillis() - start > 45000.0;
                }
                // After the timeout the loop still posts one last invalidate and then ends,
                // because animating is now false.
                if (isTimerOut) {
                    animating = false;
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
                view.postInvalidate();
            }
        }
    }

    @Override
    protected int computeHeight(int screenY) {
        // When locked, with scaleY 1 (min 170, triangle 24): screenY 300 gives height 295 and
        // panelX 271 with the arrow up; screenY 180 gives height 175 and panelX 170 with the arrow
        // up; screenY 100 gives panelX 170 with the arrow down. Unlocked mode has no triangle and
        // a minimum of 140.
        int height = (int) (screenY - 4.5F * ImeGlobals.scaleY);
        if (ImeGlobals.isLocked) {
            int triangle = (int) (ImeGlobals.scaleY * 24.0F);
            int min = (int) (170.0F * ImeGlobals.scaleY);
            if (height >= min + triangle) {
                height -= triangle;
                panelX = height;
                arrowUp = true;
            } else if (height >= min) {
                panelX = min;
                arrowUp = true;
            } else {
                panelX = min;
                arrowUp = false;
            }
        } else {
            int min = (int) (140.0F * ImeGlobals.scaleY);
            if (height >= min) {
                panelX = height;
                arrowUp = true;
            } else {
                panelX = min;
                arrowUp = false;
            }
        }
        // Width uses horizontalInset as setupLayout left it, which is 16 × scaleY when locked and
        // 0 otherwise.
        this.panelWidth = (ImeGlobals.popupOffset - ImeGlobals.popupY - this.horizontalInset * 2);
        return panelX;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // panelTop is taken before the destroyed check, so it is refreshed even after
        // clearResources.
        panelTop = popupRect.top - scrollOffset;
        if (this.destroyed) {
            return;
        }
        layoutRects();
        // The UNION clip lets this draw reach into clipRect's area, which covers the region above
        // the popup.
        canvas.clipRect(clipRect, Region.Op.UNION);
        drawBackground(canvas);
        if (this.touchState == 2) {
            this.touchState = 0;
        }
        textPaint.setTextSize(textSize);
        // Index 4 is the tip classifyStatus picks for codes -21 and -22. That title is drawn
        // shifted left by textSize, followed by tip 5 in an underlined second colour; titleRect
        // records the box around the second text. This needs mTitle to be non-null, so setState
        // must run before the first draw.
        if (this.mTitle.equals(ResourceStrings2.extraArrays[4])) {
            titleRect = new Rect();
            int left = (this.panelWidth >> 1) + ImeGlobals.popupY + this.horizontalInset + (int) textSize * this.mTitle.length() / 2 - (int) textSize;
            int top = baselineY - (int) textSize;
            int right = (int) textSize * 2 + left;
            int bottom = baselineY + (int) textSize * 2;
            titleRect.set(left, top, right, bottom);
            canvas.drawText(this.mTitle, (this.panelWidth >> 1) + ImeGlobals.popupY + this.horizontalInset - textSize, baselineY, textPaint);
            textPaint.setUnderlineText(true);
            textPaint.setColor(-13388315);
            int nMarginLeft = (int) textSize * this.mTitle.length() / 2 + (int) textSize;
            canvas.drawText(ResourceStrings2.extraArrays[5], (this.panelWidth >> 1)
                    + ImeGlobals.popupY + this.horizontalInset - textSize + nMarginLeft, baselineY,
                    textPaint);
            textPaint.setUnderlineText(false);
            // -1 is Color.WHITE, which restores the paint colour set in loadResources.
            textPaint.setColor(-1);
        } else {
            canvas.drawText(this.mTitle, (this.panelWidth >> 1) + ImeGlobals.popupY + this.horizontalInset, baselineY,
                    textPaint);
        }
        drawIcons(canvas);
        drawButtons(canvas);
        if (this.state == 3 || this.state == 2) {
            // Listening states keep repainting every 15 ms so the volume bar follows volumeLevel.
            view.postInvalidateDelayed(15L);
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Clears the controller's static flag before the recognizer is released.
        VoiceInputController.voiceActive = false;
        // Also stops MusicControlService, which states 1 and 2 start. The recognizer is released, so
        // the next voice input builds the engine picked in the settings meanwhile.
        m_VoiceInputController.stopRecognizer(true);
        Intent stopMusicIntent = new Intent(imeService2,
                MusicControlService.class);
        imeService2.stopService(stopMusicIntent);
    }

    @Override
    protected void loadResources() {
        // The left label starts as pause before any setState call.
        primaryLabel = imeService.getString(R.string.voice_pause);
        // loadIcons uses flipMatrix to mirror slot 9, so this must run before the first draw.
        this.flipMatrix = new Matrix();
        Bitmap bmpMicBg = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.voice_micbg);
        micPatch = new NinePatch(bmpMicBg, bmpMicBg.getNinePatchChunk(), null);
        Bitmap pressed = BitmapFactory.decodeResource(imeService.getResources(), ImeGlobals.isLocked ? R.drawable.voice_rh_press : R.drawable.voice_pressed_);
        pressedPatch = new NinePatch(pressed, pressed.getNinePatchChunk(), null);
        Bitmap btn = BitmapFactory.decodeResource(imeService.getResources(), ImeGlobals.isLocked ? R.drawable.voice_rh : R.drawable.voice_btn);
        buttonPatch = new NinePatch(btn, btn.getNinePatchChunk(), null);
        Bitmap highlight = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.vrh_line);
        highlightPatch = new NinePatch(highlight, highlight.getNinePatchChunk(), null);
        // Text metrics are computed first so textPaint gets the right size. Centre alignment makes
        // every drawText x in this class a centre point.
        computeTextMetrics();
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint = new Paint();
    }

    @Override
    protected void setupLayout() {
        // Unlocked mode keeps an inset of 0, so the popup spans popupY to popupOffset exactly.
        if (ImeGlobals.isLocked) {
            this.horizontalInset = (int) (16.0F * ImeGlobals.scaleY);
        }
        popupRect.left = (ImeGlobals.popupY + this.horizontalInset);
        popupRect.right = (ImeGlobals.popupOffset - this.horizontalInset);
    }

    @Override
    protected void onLayoutDone() {
    }

    @Override
    protected final void clearResources() {
        // Setting destroyed stops onDraw from touching the recycled bitmaps. The icons array is
        // kept but emptied, so layoutRects will not reload it, and drawIcons skips the null slots.
        this.destroyed = true;
        this.keepOpen = false;
        if (this.icons != null) {
            for (int i = 0; i < 10; ++i) {
                if (this.icons[i] != null) {
                    this.icons[i].recycle();
                    this.icons[i] = null;
                }
            }

        }
        buttonPatch = null;
        highlightPatch = null;
        pressedPatch = null;
        micPatch = null;
        System.gc();
    }
}
