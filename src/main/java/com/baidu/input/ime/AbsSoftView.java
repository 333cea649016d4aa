/*
 * Base view for the input method's touch surfaces. It filters and tracks touches, then hands them
 * to the subclass's onTouchEvent. It draws a fading finger trail and arms long-press timers that
 * later fire key repeats, hint bars or popups. It also plays key sounds and vibration and draws
 * small control icons from a sprite sheet. Most of this state is static, so every view shares one
 * trail buffer, hold key and media setup. Before touches arrive, initLine must allocate the trail
 * buffer if the drag line is enabled, and initMedia must run before startMedia and playMedia. The
 * view's run method is the one Runnable behind every delayed trail redraw, deferred menu and hold
 * tick.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.KeymapPopup;
import com.baidu.KeyRegion;
import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.ContactPickerDialog;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.pub.ImeGlobals;

public abstract class AbsSoftView extends View implements Runnable {

    public ImeController controller;
    protected TouchTracker pointerHandler;
    /**
     * Bit 1 is set on a down and bit 2 on an up, so 3 means a released touch; the scroll helpers
     * act only in that state.
     */
    protected byte touchState;
    protected boolean active;
    protected CandidateList subList;
    public boolean hasSubList;
    protected boolean subListFlag;
    public ContactPickerDialog editor;
    private boolean focusRequested = false;
    private boolean touchHeld = false;
    public HoldState holdState;
    protected KeyboardState keyState;
    protected ImeComposer candidateState;
    protected boolean candShown;
    protected boolean candPending;
    protected byte viewType;
    protected boolean firstLoad = true;

    protected static boolean sendPending;
    private static boolean soundPending, vibratePending;
    private static short holdRepeat;
    protected static KeyRegion holdKey;
    protected static short holdTicks;
    private static AudioManager audioManager;
    private static Vibrator vibrator;
    private static int vibrateRate;
    private static float soundVolume;

    protected static Rect[] miniCtrlRects;
    protected static boolean[] miniCtrlPressed;
    private static Bitmap miniCtrlBitmap;

    public static int holdThreshold;
    // ring buffer of (x, y) pairs for the drag trail
    private static int[] linePoints;
    private static Paint linePaint;
    private static int lineColor;
    private static boolean redrawPending;
    /**
     * viewType of the view that last claimed the trail or a hold; only that view draws the trail
     * and acts on hold ticks in run.
     */
    private static byte lineOwner;
    /**
     * Index, in pairs, of the newest trail point in linePoints; it wraps at lineWidth.
     */
    private static byte linePointHead;
    protected static byte linePointCount;
    private static byte lineWidth;
    /**
     * Countdown for the trail: lineWidth + 1 while the finger moves, lineWidth after release,
     * decremented once per drawn frame by needRedrawLine.
     */
    protected static int lineFadeCounter;

    /**
     * viewType is assigned before onInitPointerHandler because the tracker class is chosen from
     * it.
     */
    public AbsSoftView(ImeService ime, byte type) {
        super(ime);
        viewType = type;
        controller = ime.imeController;
        holdState = ime.imeFlags;
        keyState = ime.imeState;
        candidateState = ImeService.inputHelper;
        candPending = candShown = false;
        active = false;
        onInitPointerHandler();
    }

    /**
     * Resets the shared trail. The 20-int buffer holds 10 (x, y) pairs, which covers the largest
     * lineWidth of 10. lineWidth serves as ring capacity, fade length and starting stroke width.
     */
    public static final void initLine(int color) {
        if (linePoints == null) {
            linePoints = new int[20];
        }
        lineWidth = (byte) 8;
        // lineWidth becomes 7 below scale 1, 10 at scale 1.5 or more, and 8 otherwise.
        if (ImeGlobals.scaleY < 1) {
            lineWidth--;
        } else if (ImeGlobals.scaleY >= 1.5) {
            lineWidth += 2;
        }
        lineFadeCounter = linePointCount = linePointHead = 0;
        redrawPending = false;
        lineColor = color;
        if (linePaint == null)
            linePaint = new Paint();
    }

    /**
     * Advances the fade by one frame and returns 0 for no redraw, 1 for a redraw soon after
     * dropping the oldest point, and 2 for a redraw later. Example with lineWidth 8: after release
     * the counter is 8, so the first call makes it 7, drops a point and returns 1. During a move
     * it is 9, so the first call leaves 8 and returns 2.
     */
    public static final byte needRedrawLine() {
        if (linePointCount < 2)
            return 0;
        if (lineFadeCounter <= 0)
            return 0;
        lineFadeCounter--;
        if (lineFadeCounter < lineWidth) {
            // When the last point is dropped the ring restarts at slot 0.
            if (--linePointCount <= 0) {
                lineFadeCounter = linePointHead = 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Walks the ring backward from the newest point and draws each segment between successive
     * midpoints, so corners come out rounded. The stroke narrows by one pixel per point. For
     * lineWidth 8 with 5 points, the loop draws widths 8, 7 and 6, and the tail is drawn at 5.
     */
    private final void drawTrail(Canvas canvas, Paint paint) {
        if (linePointCount <= 1 || lineColor == 0)
            return;
        int index;
        int clr = lineColor;
        int prevX, prevY, x, y;
        // REPLACE drops whatever clip onPaint left, so the trail can cover the whole view.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        float strokeW = lineWidth;
        paint.setStrokeWidth(strokeW);
        index = linePointHead << 1;
        prevX = linePoints[index];
        prevY = linePoints[index + 1];
        paint.setColor(clr);
        for (int i = 2; i < linePointCount; i++) {
            index -= 2;
            if (index < 0)
                index += (lineWidth << 1);
            paint.setStrokeWidth(strokeW);
            x = (linePoints[index] + prevX) >> 1;
            y = (linePoints[index + 1] + prevY) >> 1;
            int mx = (prevX + x) >> 1;
            int my = (prevY + y) >> 1;
            canvas.drawLine(prevX, prevY, mx, my, paint);
            // The second half of each segment is half a pixel thinner, which smooths the width
            // step.
            paint.setStrokeWidth(strokeW - 0.5f);
            canvas.drawLine(mx, my, x, y, paint);
            strokeW -= 1.0f;
            prevX = x;
            prevY = y;
        }
        index -= 2;
        if (index < 0)
            index += (lineWidth << 1);
        x = (linePoints[index] + prevX) >> 1;
        y = (linePoints[index + 1] + prevY) >> 1;
        // The oldest segment fades from the full colour to the same RGB with alpha cut to 0x33
        // (the mask clears all alpha bits above 0x33).
        paint.setShader(new LinearGradient((float) prevX, (float) prevY,
                (float) x, (float) y, clr, clr & 0x33FFFFFF,
                Shader.TileMode.CLAMP));
        paint.setStrokeWidth(strokeW);
        canvas.drawLine(prevX, prevY, x, y, paint);
        // The shader and style are reset because linePaint is shared with later drawing.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void closeCandShow() {
        candShown = candPending = false;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent me) {
    	if (!ImeGlobals.isImporting) {
            if (!active)
                return true;
            pointerHandler.onTouchDown(me);
            int index = pointerHandler.pointerCount;
            Point key;
            Point pos;
            key = pointerHandler.getStartPoint(index);
            pos = pointerHandler.getEndPoint(index);
            if (key == null || pos == null)
                return true;
            if (pointerHandler.isPointerOutOfRange(index))
                return true;
            int startX = key.x;
            int startY = key.y;
            int curX = pos.x;
            int curY = pos.y;
            int action = pointerHandler.action;
            // cantGoon returns true in this class, so while holdState is playing every touch is
            // swallowed unless a subclass overrides it.
            if (holdState.isPlaying() && cantGoon(startX, startY))
                return true;
            int threshold;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Counts touch-downs in a saturating byte counter.
                    ImeGlobals.featureFlags.incrementByteSaturating(1911);
                    touchState = 1;
                    if (ImeSettings.showDragLine) {
                        lineOwner = viewType;
                        // A new touch restarts the trail at slot 0 and claims it for this view.
                        linePoints[0] = startX;
                        linePoints[1] = startY;
                        linePointHead = 0;
                        linePointCount = 1;
                        lineFadeCounter = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touchState |= 2;
                    // After release the trail begins fading on the next frame, per needRedrawLine.
                    lineFadeCounter = lineWidth;
                    if (action == MotionEvent.ACTION_UP) {
                        touchHeld = false;
                    }
                    // For viewType 2 the up event is moved to the tracked current point before
                    // onTouchEvent sees it.
                    if (viewType == 2)
                        me.setLocation(curX, curY);
                    break;
                default:
                    // Moves are ignored until they exceed a distance threshold. Before the touch
                    // is held or a drag starts, the threshold is keyStyle * 2 (keyStyle 5 gives
                    // 10). After that holdThreshold applies.
                    threshold = (!touchHeld && !holdState.dragging) ? (ImeGlobals.keyStyle << 1)
                            : holdThreshold;
                    if (!pointerHandler.isSwipeGesture(threshold))
                        return true;
                    touchHeld = true;
                    // A real move cancels the deferred context menu and the hint focus request
                    // that run would otherwise act on.
                    focusRequested = sendPending = false;
                    if (ImeSettings.showDragLine) {
                        // lineWidth + 1 keeps needRedrawLine returning 2 for one frame, so the
                        // trail stays full while the finger moves.
                        lineFadeCounter = lineWidth + 1;
                        linePointHead++;
                        if (linePointHead >= lineWidth)
                            linePointHead = 0;
                        index = linePointHead << 1;
                        linePoints[index] = startX;
                        linePoints[index + 1] = startY;
                        if (linePointCount < lineWidth)
                            linePointCount++;
                    }
                    break;
            }
            boolean ret = onTouchEvent(me);
            pointerHandler.onTouchMove(me);
            // On final release, a pending multimedia candidate result flagged extra is cleared and
            // the candidate view redrawn, but only if the candidate list is not scrolling.
            if (action == MotionEvent.ACTION_UP
                    && candidateState.multimediaResult != null
                    && candidateState.flagExtra) {
                if (!ImeGlobals.imeService.candidateView.candHandler
                        .isScrolling()) {
                    candidateState.multimediaResult = null;
                    candidateState.flagExtra = false;
                    candidateState.multimediaPending = false;
                    controller.ime.candidateView.invalidate();
                    CandidateDrawer.needsRedraw = true;
                }
            }
            return ret;
    	}
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!active)
            return;
        onPaint(canvas);
        if (ImeSettings.showDragLine && lineOwner == viewType) {
            drawTrail(canvas, linePaint);
            switch (needRedrawLine()) {
                case 1:
                    // A fading trail is redrawn about every 31 ms until needRedrawLine returns 0.
                    postInvalidateDelayed(31);
                    break;
                case 2:
                    redrawPending = true;
                    // removeCallbacks drops any queued run of this view, including one from
                    // startHold. The reposted run still checks holdPending, so a pending hold is
                    // handled when it fires after 127 ms.
                    removeCallbacks(this);
                    postDelayed(this, 127);
                    break;
            }
        }
    }

    /**
     * Cancels queued runs only when a hold, tick or deferred send is pending, but always forgets
     * holdKey.
     */
    public final void endHold() {
        if (holdState.holdPending || holdTicks > 0 || sendPending) {
            holdTicks = 0;
            holdState.holdPending = sendPending = false;
            removeCallbacks(this);
        }
        holdKey = null;
    }

    public final boolean isCandShowing() {
        return candShown || candPending;
    }

    /**
     * True only while the sublist overflows and firstLoad is still set; release sets firstLoad
     * back to true.
     */
    public final boolean isListNeedStick() {
        if (subList == null)
            return false;
        else if (subList.hasOverflow() && firstLoad) {
            return true;
        }
        return false;
    }

    /**
     * Each true return means one deceleration step was applied to the sublist after a released
     * touch.
     */
    public final boolean needScroll() {
        if (touchState == 3 && subList != null && subList.needScroll()) {
            subList.decelerate();
            return true;
        }
        return false;
    }

    public final boolean needScrollBack() {
        if (touchState == 3 && subList != null && subList.needScrollBack()) {
            subList.stepScrollBack();
            return true;
        }
        return false;
    }

    public final boolean needStickScrollBar() {
        return touchState == 3 && subList != null ? subList
                .needStickScrollBar() : false;
    }

    protected abstract void onPaint(Canvas canvas);

    protected void onRelease() {
    }

    protected KeyRegion getHoldKey() {
        return null;
    }

    public short getFocusIcon() {
        return 0;
    }

    public final void resetSubList() {
        if (subList != null)
            subList.reset();
    }

    /**
     * Deactivates the view. The trail, hold and send fields cleared here are static, so this also
     * resets them for every other view.
     */
    public final void release() {
        active = false;
        lineFadeCounter = linePointCount = 0;
        sendPending = redrawPending = false;
        firstLoad = true;
        holdKey = null;
        holdTicks = 0;
        touchState = 0;
        onRelease();
    }

    /**
     * Consumes the flags set by startMedia. The sound effect id is 5 unless the handwriting key
     * code has 0xF0000 in its upper bits. Then its low 16 bits choose 7 for 36 or 37, 6 for 38 and
     * 8 for 39; for example code 0xF0026 has low bits 38 and plays 6.
     */
    protected final void playMedia() {
        if (soundPending) {
            soundPending = false;
            int audioId = KeymapState.handwritingKey.code;
            int soundId = 5;
            if ((audioId & 0xFF0000) == 0xF0000) {
                switch (audioId & 0xFFFF) {
                    case 36:
                    case 37:
                        soundId = 7;
                        break;
                    case 38:
                        soundId = 6;
                        break;
                    case 39:
                        soundId = 8;
                        break;
                }
            }
            audioManager.playSoundEffect(soundId, soundVolume);
        }
        if (vibratePending) {
            vibratePending = false;
            // The vibration length is vibrateRate milliseconds, set in initMedia.
            vibrator.vibrate(vibrateRate);
        }
    }

    /**
     * Reads the settings and prepares shared media. Volume is keyWav * 0.05, so a keyWav of 10
     * gives 0.5. Vibration is vibrate * 10 ms, so 3 gives 30 ms. A disabled feature nulls its
     * service, which stops startMedia from marking it pending.
     */
    protected final void initMedia() {
        if (ImeSettings.keyWav > 0) {
            if (audioManager == null) {
                audioManager = (AudioManager) getContext().getSystemService(
                        Context.AUDIO_SERVICE);
                audioManager.loadSoundEffects();
            }
            soundVolume = ImeSettings.keyWav * 0.05f;
        } else
            audioManager = null;
        if (ImeSettings.vibrate > 0) {
            if (vibrator == null) {
                vibrator = (Vibrator) getContext().getSystemService(
                        Context.VIBRATOR_SERVICE);
            }
            if (ImeSettings.vibrate != 0)
                vibrateRate = ImeSettings.vibrate * 10;
            else
                vibrateRate = 0;
        } else {
            vibrator = null;
            vibrateRate = 0;
        }
    }

    /**
     * Marks sound and vibration pending for the next playMedia when check is nonzero and the
     * matching service is set up.
     */
    protected final void startMedia(int check) {
        vibratePending = ImeSettings.vibrate > 0 && vibrator != null
                && (check != 0);
        soundPending = ImeSettings.keyWav > 0 && audioManager != null
                && (check != 0);
    }

    public final void setNeedStickScrollBar(boolean isNeed) {
        if (subList != null)
            subList.setNeedStickScrollBar(isNeed);
    }

    protected Runnable stickScrollResetTask = new Runnable() {
        @Override
        public final void run() {
            setNeedStickScrollBar(false);
            postInvalidate();
        }
    };

    /**
     * hasSubList always mirrors whether subList is non-null.
     */
    public final void setSublist(CandidateList list) {
        subList = list;
        hasSubList = subList != null;
    }

    public final void setFirstLoad(boolean flag) {
        firstLoad = flag;
    }

    @Override
    public final void run() {
        if (redrawPending) {
            redrawPending = false;
            postInvalidate();
        }
        if (sendPending) {
            sendPending = false;
            if (editor != null)
                editor.showContextMenu();
        }
        int keyCode;
        if (holdTicks > 0) {
            // With the base getFocusIcon returning 0 and holdTicks above 0, this branch fires only
            // when a subclass overrides getFocusIcon.
            if (holdTicks == getFocusIcon()) {
                ImeGlobals.isSymbolMode = true;
                if (this instanceof CandidateView) {
                    keyCode = ((CandidateView) this).candHandler
                            .getPressedIndex();
                    ((CandidateView) this).candHandler.clearPressed();
                    // A candidate view whose pressed index is 1 or 2 opens the keymap popup over
                    // the soft keyboard with the key list for that index. The event sent differs
                    // only in its last byte, 2 or 3.
                    if (keyCode == 1 || keyCode == 2) {
                        ((CandidateView) this).candHandler
                                .updateGestureRect(keyCode);
                        if (keyCode == 1)
                            ImeGlobals.notifyEvent3((byte) 4, (byte) 3,
                                    (byte) 2);
                        else
                            ImeGlobals.notifyEvent3((byte) 4, (byte) 3,
                                    (byte) 3);
                        ImeGlobals.keymapPopup
                                .setPopupHandler((byte) 1);
                        ((KeymapPopup) ImeGlobals.keymapPopup.popupHandler)
                                .setKeyData(ImeHelper.buildKeyList(keyCode));
                        ImeGlobals.keymapPopup
                                .show(controller.ime.softKeyboard);

                    }
                }
            }
            holdTicks = 0;
        }
        // Long-press handling runs only in the view that armed it, since startHold sets lineOwner.
        if (lineOwner == viewType) {
            if (holdState.holdPending) {
                // A hold armed on a sublist item: if no key is pressed when it fires, composing is
                // finished and the hold ends.
                if (focusRequested) {
                    focusRequested = false;
                    if (!keyState.isPressed()) {
                        ImeGlobals.notifyEvent3((byte) 9, (byte) 3, (byte) 0);
                        holdState.holdPending = false;
                        controller.finishComposing(117);
                        return;
                    }
                }
                KeyRegion key = getHoldKey();
                // getHoldKey returns null in this class, so without an override every hold ends
                // here.
                if (key == null) {
                    holdState.holdPending = false;
                    return;
                }
                // The action applies only if the key under the finger is still the one armed in
                // startHold; otherwise the hold is dropped.
                if (key == holdKey && KeymapState.handwritingKey.type == 2) {
                    if (key.keyIndex == 983076) {
                        if (ImeGlobals.isDictLoaded && !ImeGlobals.configFlags[4])
                            controller.finishInput();
                        KeymapState.handwritingKey.reset();
                        // Repeat delete removes holdRepeat / 8 characters per tick, capped at 8.
                        // startHold sets holdRepeat to 8, so ticks begin with one backspace and
                        // reach two once holdRepeat hits 16. From 64 on, the count stays at 8.
                        int delLoop = holdRepeat >> 3;
                        if (delLoop > 8)
                            delLoop = 8;
                        boolean hideCandWin = ImeGlobals.configFlags[4];
                        for (int i = 0; i < delLoop; i++)
                            controller.backspace();
                        if (hideCandWin)
                            controller.update();
                        else
                            holdRepeat++;
                        // holdPending stays true, so this repost repeats every 63 ms until endHold
                        // or a mismatched key stops it.
                        postDelayed(this, 63);
                    } else if ((keyCode = key.codeValue) == 983162) {
                        holdState.holdPending = false;
                        controller.cancelPending();
                        // The hint bar is shown over the key's bounds with the key's own hint
                        // text.
                        ImeGlobals.keyboardRect = new Rect(key.bounds);
                        controller.updateHintBar(key.hintText.toCharArray(), false,
                                false);
                    } else if ((keyCode & 0xFF0000) == 0xF0000) {
                        holdState.holdPending = false;
                        KeymapState.handwritingKey.reset();
                        KeymapState.pressedKey.code = keyCode;
                        ImeGlobals.isSymbolMode = true;
                        controller.update();
                    } else if (keyCode > 0 && keyCode <= 65535) {
                        controller.dismissHint();
                        holdState.holdPending = false;
                        KeymapState.handwritingKey.reset();
                        KeymapState.pressedKey.code = keyCode;
                        ImeGlobals.isSymbolMode = true;
                        controller.update();
                    } else {
                        holdState.holdPending = false;
                        controller.cancelPending();
                        if (ImeGlobals.configFlags[4])
                            return;
                        // For other keys a character set is built; its flag is false when
                        // keyState.keyCode is 34, 38 or 39. A sum of entries 15 and 17 above 1
                        // shows the set as a hint bar. Otherwise a positive entry 16 commits entry
                        // 0 directly.
                        char[] hint = key
                                .buildCharSet(keyState.keyCode != 34
                                        && keyState.keyCode != 39
                                        && keyState.keyCode != 38);
                        if (hint[15] + hint[17] > 1) {
                            ImeGlobals.keyboardRect = new Rect(key.bounds);
                            controller.updateHintBar(hint, true, false);
                        } else if (hint[16] > 0) {
                            controller.commitText("" + hint[0]);
                            controller.updateHintBar(null, true, true);
                            ImeGlobals.isSymbolMode = true;
                        }
                    }
                } else {
                    holdState.holdPending = false;
                }
            }
        }
    }

    /**
     * Decides whether to arm a long-press and posts run after 450 ms, or 500 ms for a
     * repeat-delete key. A key is armed if its code has 0xF0000 in the upper bits, or it is the
     * repeat-delete key, or no key is pressed and the handwriting key type is 2.
     */
    protected final void startHold(KeyRegion key) {
        boolean ret = true;
        int dely = 450;
        focusRequested = false;
        if (key != null) {
            int keyCode = key.codeValue;
            if ((keyCode & 0xFF0000) == 0xF0000) {
            } else if (key.keyIndex == 983076) {
                dely = 500;
                holdRepeat = 8;
                ret = true;
            } else if (!keyState.isPressed()
                    && KeymapState.handwritingKey.type == 2) {
            } else
                ret = false;
        } else if (!keyState.isPressed() && subList != null
                && subList.getPressedIndex() >= 0) {
            if (subList.shouldShowHints())
                focusRequested = true;
            else
                ret = false;
        } else
            ret = false;
        if (ret) {
            // Claiming lineOwner lets run pass its owner check for this view.
            lineOwner = viewType;
            holdKey = key;
            holdState.holdPending = true;
            postDelayed(this, dely);
            holdState.clickPending = false;
        } else {
            holdKey = null;
        }
    }

    /**
     * Clears the pressed flags and, for a positive gestureType, lazily creates the three control
     * rects and the sprite sheet. The flag array gets a fourth entry that drawMiniCtrl uses for
     * the enabled state.
     */
    protected final void initMiniCtrl() {
        if (AbsSoftView.miniCtrlPressed != null)
            AbsSoftView.miniCtrlPressed[0] =
                    AbsSoftView.miniCtrlPressed[1] =
                            AbsSoftView.miniCtrlPressed[2] = false;
        if (ImeGlobals.gestureType <= 0)
            return;
        if (miniCtrlRects == null) {
            miniCtrlRects = new Rect[3];
            miniCtrlRects[0] = new Rect();
            miniCtrlRects[1] = new Rect();
            miniCtrlRects[2] = new Rect();
        }
        if (miniCtrlBitmap == null) {
            AbsSoftView.miniCtrlPressed = new boolean[4];
            miniCtrlBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.mini_ctrl_sheet);
        }

        // Type 1 right-aligns the icons 20 dp inside colWidth; type 2 left-aligns them 20 dp in.
        // For example, density 2, colWidth 480 and a 40-px sheet give type 1 right 440 and left
        // 400. Other types keep the previous horizontal values.
        switch (ImeGlobals.gestureType) {
            case 1:
                miniCtrlRects[0].right = ImeGlobals.colWidth
                        - (int) (20 * ImeGlobals.screenDensity);
                miniCtrlRects[0].left = miniCtrlRects[0].right
                        - miniCtrlBitmap.getWidth();
                break;
            case 2:
                miniCtrlRects[0].left = (int) (20 * ImeGlobals.screenDensity);
                miniCtrlRects[0].right = miniCtrlRects[0].left
                        + miniCtrlBitmap.getWidth();
                break;
            default:
                break;
        }
        // Vertical values are offsets above the baseline y given to drawMiniCtrl, which subtracts
        // them from y. One icon slot is an eighth of the sheet height.
        miniCtrlRects[0].bottom = (ImeGlobals.rowHeight >> 1) - (miniCtrlBitmap.getHeight() >> 4) + ImeGlobals.keyWidth;
        miniCtrlRects[0].top = miniCtrlRects[0].bottom + (miniCtrlBitmap.getHeight() >> 3);
        // Controls 1 and 2 copy control 0's horizontal span and slot height and differ only in
        // vertical position.
        miniCtrlRects[1].set(miniCtrlRects[0]);
        miniCtrlRects[1].top = ImeGlobals.rowHeight - ImeGlobals.capsState + ImeGlobals.keyWidth;
        miniCtrlRects[1].bottom = miniCtrlRects[1].top + miniCtrlRects[0].height();
        miniCtrlRects[2].set(miniCtrlRects[0]);
        miniCtrlRects[2].bottom = ImeGlobals.capsState + ImeGlobals.keyWidth;
        miniCtrlRects[2].top = miniCtrlRects[2].bottom - miniCtrlRects[0].height();
    }

    /**
     * Draws each control by clipping to its rect and shifting the sheet up by iconY, so only one
     * slice shows. Control 0 uses offset 0, or a quarter for type 1; control 1 uses a half and
     * control 2 three quarters. Being pressed adds one eighth.
     */
    protected final void drawMiniCtrl(Canvas canvas, Paint paint, int y,
                                      boolean cantPress) {
        if (ImeGlobals.gestureType == 1 || ImeGlobals.gestureType == 2) {
            if (miniCtrlPressed == null)
                return;
            miniCtrlPressed[3] = (ImeGlobals.gestureType == 1 || ImeGlobals.gestureType == 2)
                    && !ImeGlobals.keymapPopup.isShowing() && cantPress;
            // Enabled icons draw at alpha 0xAA or 0xFF depending on hasFlag32; disabled ones at
            // 0x77.
            int alph = miniCtrlPressed[3] ?
                    (ImeSettings.hasFlag32 ? 0xAA : 0xFF) : 0x77;
            paint.setAlpha(alph);
            int iconY = 0;
            if (ImeGlobals.gestureType == 1)
                iconY += (miniCtrlBitmap.getHeight() >> 2);
            if (miniCtrlPressed[0])
                iconY += (miniCtrlBitmap.getHeight() >> 3);
            Rect rec = new Rect();
            rec.left = miniCtrlRects[0].left;
            rec.right = miniCtrlRects[0].right;
            rec.top = y - miniCtrlRects[0].top;
            rec.bottom = y - miniCtrlRects[0].bottom;
            canvas.clipRect(rec, Region.Op.REPLACE);
            canvas.drawBitmap(miniCtrlBitmap, rec.left, rec.top - iconY, paint);
            alph = miniCtrlPressed[3] ? (ImeSettings.hasFlag32 ? 0xFF : 0xFF)
                    : 0x77;
            paint.setAlpha(alph);
            // Control 1 shows when touchDownTime is below 79 and control 2 when it is above 63, so
            // both show from 64 to 78.
            if (ImeGlobals.touchDownTime < 79) {
                rec.top = y - miniCtrlRects[1].top;
                rec.bottom = y - miniCtrlRects[1].bottom;
                canvas.clipRect(rec, Region.Op.REPLACE);
                iconY = (miniCtrlBitmap.getHeight() >> 1);
                if (miniCtrlPressed[1])
                    iconY += (miniCtrlBitmap.getHeight() >> 3);
                canvas.drawBitmap(miniCtrlBitmap, rec.left, rec.top - iconY, paint);
            }
            if (ImeGlobals.touchDownTime > 63) {
                rec.top = y - miniCtrlRects[2].top;
                rec.bottom = y - miniCtrlRects[2].bottom;
                canvas.clipRect(rec, Region.Op.REPLACE);
                iconY = (miniCtrlBitmap.getHeight() >> 1) + (miniCtrlBitmap.getHeight() >> 2);
                if (miniCtrlPressed[2])
                    iconY += (miniCtrlBitmap.getHeight() >> 3);
                canvas.drawBitmap(miniCtrlBitmap, rec.left, rec.top - iconY, paint);
            }
        } else if (ImeGlobals.gestureType == 3)
            miniCtrlPressed[3] = false;
    }

    protected final void onInitPointerHandler() {
        // Views of type 1 track pointers with TwoFingerTracker.
        pointerHandler = (viewType == 1) ? (new TwoFingerTracker())
                : (new TouchTracker());
    }

    /**
     * Returning true makes dispatchTouchEvent drop touches while holdState is playing; subclasses
     * can return false to let a touch through.
     */
    protected boolean cantGoon(int x, int y) {
        return true;
    }
}
