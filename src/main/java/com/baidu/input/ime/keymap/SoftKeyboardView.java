/*
 * Keeps one keyboard view that lazily builds and caches keymap objects in an 18-slot table, shows
 * one of them, and routes touches and painting through it. Loading runs loadSoftMap, then
 * applyKeymapTransition, then loadMapByIdx, then onKeymapReady, and reset last, which takes the
 * new keymap's candidate drawer and list. startKeymapAni records a direction and the outgoing
 * keymap, reset turns that into a running slide, and onPaint draws both keymaps until the time
 * runs out. onTouchEvent sends each touch to the hint bar, the candidate bar, the keymap (through
 * dispatchTouch) or the mini-mode buttons. Much of the state is shared through holdState, keyState
 * and the static ImeGlobals fields, and the handwriting view, painter and popup flags are also
 * kept here.
 */
package com.baidu.input.ime.keymap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.ConfirmDialogPanel;
import com.baidu.SkinTheme;
import com.baidu.KeyRegion;
import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.handwriting.HandWritingComposeView;
import com.baidu.input.ime.handwriting.HandWritingPainter;
import com.baidu.input.ime.handwriting.HandWritingView;
import com.baidu.input.ime.handwriting.HandwritingDrawer;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

public final class SoftKeyboardView extends AbsSoftView {
    private Paint paint;
    public KeymapState currentKeymap;
    public CandidateDrawer candidateDrawer;
    /**
     * Slot in keymaps of the keymap sliding out. It is set from the outgoing keymap's layoutId in
     * startKeymapAni and set to -1 when the slide ends, and onPaint draws it only while it is 0 or
     * more.
     */
    private byte prevKeymapIdx;
    public HandWritingView handWritingView;
    public HandWritingPainter handWritingPainter;
    public HandWritingComposeView composeView;
    public HandwritingDrawer handwritingDrawer;
    private boolean hwPopupPending;
    /**
     * Set by onMeasure while the key state is pressed and cleared by onKeymapReady. onPaint
     * consumes it to update the more-candidates view.
     */
    private boolean moreCandUpdatePending;
    /**
     * Set by onMeasure when the handwriting popup is already showing, so the next non-animated
     * paint shows it again. The flag also stops onMeasure from posting more than one repaint for
     * it.
     */
    private boolean hwPopupRefresh;
    /**
     * Zero means no slide is running. The sign chooses the direction the keymaps move in onPaint.
     */
    private byte aniDirection;
    /**
     * Requested slide direction, waiting for reset to turn it into aniDirection on the next keymap
     * load.
     */
    public byte pendingAniDirection;
    private long aniStartTime;
    /**
     * Slide length in milliseconds. reset computes it and each animated frame shortens it by 15.
     */
    private int aniDuration;
    private byte currentKeymapId;
    /**
     * Indexed by keymap id. A slot stays null until loadMapByIdx first needs it, and closeKeyMap
     * empties it again.
     */
    private KeymapState[] keymaps = new KeymapState[18];
    private boolean hwPopupShown = false;

    public SoftKeyboardView(ImeService imeService) {
        super(imeService, (byte) 1);
        setFocusable(true);
    }

    // Switching between the paired keymaps 4/5 and 6/7 does not count as a keymap change.
    private final void applyKeymapTransition(byte b) {
        boolean z = true;
        // A target id equal to the current one, or a current id of 18 or more (past the keymaps
        // table), also counts as no change. Example: going from 4 to 6 gives true, going from 4 to
        // 5 gives false.
        if (b != this.holdState.keymapId && this.holdState.keymapId < 18) {
            switch (this.holdState.keymapId) {
                case 4:
                    z = b != 5;
                    break;
                case 5:
                    z = b != 4;
                    break;
                case 6:
                    z = b != 7;
                    break;
                case 7:
                    z = b != 6;
                    break;
            }
        } else {
            z = false;
        }
        this.holdState.keymapChanging = z;
        // The id is stored whatever the result, so the next call compares against the new id.
        this.holdState.keymapId = b;
    }

    private final void dispatchTouch(int i, int i2, int i3, int i4) {
        // Action 0 is a press, 1 is a lift, and anything else is a move, for which i4 carries the
        // event's history size.
        switch (i) {
            case 0:
                // consumed is false for down and up and true for moves, so the controller's update
                // does not advance a key cycle on a move.
                KeymapState.handwritingKey.consumed = false;
                this.currentKeymap.onTouchDown(i2, i3);
                // -1 is passed when the touch is in the keymap's candidate area, otherwise the
                // keymap's current key index.
                startMedia(this.currentKeymap.inCandidates ? -1 : (int) this.currentKeymap.currentKey);
                // holding is copied from the pointer handler's hasMoved in onTouchEvent, so a
                // press that arrives after movement ends any hold instead of starting one on the
                // key under it.
                if (this.currentKeymap.holding) {
                    endHold();
                    break;
                } else {
                    startHold(getHoldKey());
                    break;
                }
            case 1:
                KeymapState.handwritingKey.consumed = false;
                this.currentKeymap.onTouchUp(i2, i3);
                // Lifting the finger clears the hint character before the hold ends.
                this.controller.updateHintChar(null);
                endHold();
                break;
            default:
                KeymapState.handwritingKey.consumed = true;
                this.currentKeymap.onTouchMove(i2, i3, i4);
                break;
        }
        // Pending handwriting points restart the line-point count.
        if (this.handWritingPainter != null && this.handWritingPainter != null && !this.handWritingPainter.isPointsEmpty()) {
            this.linePointCount = (byte) 0;
        }
    }

    private final void onKeymapReady() {
        // The keymap is initialised before reset, because reset reads its candidate drawer and
        // candidate list.
        this.moreCandUpdatePending = false;
        this.currentKeymap.init();
        reset();
        // configFlags[42] set skips the handwriting state update for this load.
        if (!ImeGlobals.configFlags[42]) {
            setHWStat();
        }
        if (this.hasSubList) {
            // In list mode 1 with key group 16, the labels come from resources: setting_args when
            // configFlags[46] or [40] is set, otherwise display_setting_args when [28] is set.
            // Labels and hints then share one array. In any other mode both are cleared.
            if (this.holdState.mode == 1) {
                if (this.keyState.keyGroup == 16) {
                    String[] stringArray = null;
                    if (ImeGlobals.configFlags[46] || ImeGlobals.configFlags[40]) {
                        stringArray = getResources().getStringArray(R.array.setting_args);
                    } else if (ImeGlobals.configFlags[28]) {
                        stringArray = getResources().getStringArray(R.array.display_setting_args);
                    }
                    if (stringArray != null) {
                        this.currentKeymap.labels = stringArray;
                        this.currentKeymap.hints = this.currentKeymap.labels;
                    }
                }
            } else {
                KeymapState keymapState = this.currentKeymap;
                this.currentKeymap.labels = null;
                keymapState.hints = null;
            }
            // In list mode 3, the selection saved in ImeGlobals.selectionStart is restored, unless
            // it is -1.
            if (this.subList.listMode == 3 && ImeGlobals.selectionStart != -1) {
                this.subList.setSelectedIndex(ImeGlobals.selectionStart);
            }
            this.subList.reset();
        }
        initMiniCtrl();
        // popupWidth becomes the measured height in onMeasure. While it is 0 or less, onTouchEvent
        // swallows touches and adjustPyMask does nothing.
        ImeGlobals.popupWidth = ImeGlobals.rowHeight;
        this.active = true;
    }

    private final void runPendingAction() {
        // Action codes: 1 and 3 send different events to the key recorder if there is one, 2
        // checks feature byte 1801 and may open screen 35, and 4 sets popup handler 12 and clears
        // hold state 10.
        switch (this.holdState.pendingAction) {
            case 1:
                if (this.controller.keyRecorder != null) {
                    this.controller.keyRecorder.onKey((byte) 2, -1, -1);
                    break;
                }
                break;
            case 2:
                byte readByte = ImeGlobals.featureFlags.readByte(1801);
                // A byte of 0 returns before pendingAction is cleared, so action 2 stays pending
                // and is checked again on each later paint. A byte of 1 leaves the flag unchanged
                // but clears the action.
                if (readByte != 0) {
                    if (readByte > 1) {
                        ImeGlobals.featureFlags.writeByte(1801, 0);
                        ActivityIntents.openScreen(this.controller.ime, (byte) 35, null);
                        ImeGlobals.featureFlags.writeBoolean(1801, false);
                        break;
                    }
                } else {
                    return;
                }
                break;
            case 3:
                if (this.controller.keyRecorder != null) {
                    this.controller.keyRecorder.onKey((byte) 3, -1, 1);
                    break;
                }
                break;
            case 4:
                ImeGlobals.keymapPopup.setPopupHandler((byte) 12);
                this.holdState.setState((byte) 10, false);
                break;
        }
        // Every action code except the early return above is cleared here, so it runs once.
        this.holdState.pendingAction = (byte) 0;
    }

    private final void showConfirmDialog() {
        // ImeGlobals.alertDialog is shared with onPaint, which holds back pending actions and the
        // lock popup while it is showing. A new dialog is built only when none is up.
        if (ImeGlobals.alertDialog == null || !ImeGlobals.alertDialog.isShowing()) {
            View inflate = this.controller.ime.getLayoutInflater().inflate(R.layout.updatedialog, null);
            ((TextView) inflate.findViewById(R.id.updateTitle)).setVisibility(8);
            ((TextView) inflate.findViewById(R.id.updateMessage)).setText(R.string.bolt_update_message);
            ((TextView) inflate.findViewById(R.id.updateMessage)).setTextSize(17.0f);
            // Final so that both button listeners can read the checkbox.
            final CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.dontask_checkbox);
            checkBox.setText(R.string.bolt_dontask_message);
            checkBox.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.controller.ime);
            builder.setTitle(R.string.bolt_hd_new);
            builder.setView(inflate);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.bolt_bt_update, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    int i2 = 0;
                    // A ticked box passes 1 instead of 0 to saveUpdatePrefs.
                    if (checkBox.isChecked()) {
                        i2 = 1;
                    }
                    ImeGlobals.saveUpdatePrefs(SoftKeyboardView.this.controller.ime, true, i2, true, true, true);
                    // Feature flag 2438 is set to true whichever button is pressed.
                    ImeGlobals.featureFlags.writeBoolean(2438, true);
                }
            });
            builder.setNegativeButton(R.string.bolt_bt_later, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkBox.isChecked();
                    ImeGlobals.saveUpdatePrefs(SoftKeyboardView.this.controller.ime, false, 0, true, false, true);
                    ImeGlobals.featureFlags.writeBoolean(2438, true);
                }
            });
            ImeGlobals.alertDialog = builder.create();
            Window window = ImeGlobals.alertDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // 1003 is WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, a sub-window
            // type. It needs this view's window token to attach to.
            attributes.token = getWindowToken();
            attributes.type = 1003;
            window.setAttributes(attributes);
            ImeGlobals.alertDialog.show();
        }
    }

    private final void reset() {
        this.candPending = false;
        // From here on, drawCandidates and the candidate routing in onTouchEvent use the new
        // keymap's bar.
        this.candidateDrawer = this.currentKeymap.candidateDrawer;
        this.paint = new Paint();
        setSublist(this.currentKeymap.candidateList);
        this.controller.setSublist(this.subList);
        initMedia();
        // A slide requested by startKeymapAni starts only here, on the next keymap load, and its
        // start time is taken now. Hold state 2 stays set until onPaint finishes the slide.
        if (this.pendingAniDirection != 0) {
            this.aniDirection = this.pendingAniDirection;
            this.pendingAniDirection = (byte) 0;
            this.holdState.setState((byte) 2, true);
            this.aniStartTime = System.currentTimeMillis();
            // Example: a scaleY of 1.5 gives 340 + 90 = 430 ms.
            this.aniDuration = 340 + ((int) (ImeGlobals.scaleY * 60.0f));
        }
        this.hwPopupShown = false;
    }

    // The stored value is negative when the mini keyboard is on the other side.
    private final void setMiniMode(int i) {
        boolean z = false;
        // Feature byte 68 holds a size between 63 and 79, and its sign holds the side. i = -1
        // shrinks the size by 4, i = 1 grows it by 4, and any other value flips the side.
        int readByte = ImeGlobals.featureFlags.readByte(68);
        if (readByte < 0) {
            readByte = 0 - readByte;
            z = true;
        }
        if (i == -1) {
            // Already at the smallest size, nothing is written. Example: 65 becomes 61, which is
            // clamped to 63.
            if (readByte <= 63) {
                return;
            }
            int i2 = readByte - 4;
            if (i2 < 63) {
                i2 = 63;
            }
            // Each branch, on each side, increments its own secondary counter (152 to 162) before
            // the value is written.
            ImeGlobals.featureFlags.incrementSecondaryShort((short) (z ? 160 : 154));
            readByte = i2;
        } else if (i != 1) {
            ImeGlobals.featureFlags.incrementSecondaryShort((short) (z ? 162 : 156));
            z = !z;
        } else {
            // Example: a stored value of -71 with i = 1 gives a size of 71 on the other side. It
            // becomes 75, counter 158 is incremented, and -75 is written back.
            if (readByte >= 79) {
                return;
            }
            int i3 = readByte + 4;
            if (i3 > 79) {
                readByte = 79;
            } else {
                readByte = i3;
            }
            ImeGlobals.featureFlags.incrementSecondaryShort((short) (z ? 158 : 152));
        }
        if (z) {
            readByte = 0 - readByte;
        }
        ImeGlobals.featureFlags.writeByte(68, readByte);
        // The pressed key gets flags 124 after every change that is written.
        KeymapState.pressedKey.applyFlags(124);
    }

    private final void drawCandidates(Canvas canvas) {
        // The bar of a keymap that has one is drawn with or without candidates: its keys show by
        // KeyEntry.isVisible, the toolbar strip while nothing is listed.
        if (this.holdState.hasCandidates && this.candidateDrawer != null && ImeGlobals.skinType < 2 && this.candidateDrawer.viewRect.height() > 0) {
            // onTouchEvent checks candPending before routing touches to the bar. The non-animated
            // paint clears it just before this call, so it records whether the last frame drew the
            // bar.
            this.candPending = true;
            this.candidateDrawer.draw(canvas);
            // While the drawer's animation reports more frames, the view is invalidated again.
            // When it stops, hold state 1 is cleared.
            if (this.candidateDrawer.tickAnimation()) {
                postInvalidate();
            } else {
                this.holdState.setState((byte) 1, false);
            }
        }
    }

    public final void adjustPyMask(String str) {
        // Works only in letter mode with a positive popup height. onMeasure calls it with the
        // controller's query text.
        if (ImeGlobals.popupWidth > 0 && this.currentKeymap != null && this.currentKeymap.letterMode) {
            // An empty or null text resets the hot letters. The view is then redrawn only when
            // keyboardKind is 3 or more.
            if (str == null || str.length() == 0) {
                KeymapState.resetHotLetters();
                if (this.keyState != null && this.keyState.keyboardKind >= 3) {
                    update();
                    return;
                }
                return;
            }
            KeymapState.initHotLetters(str);
        }
    }

    @Override // com.baidu.input.ime.AbsSoftView
    protected final boolean cantGoon(int i, int i2) {
        // The keymap's current key and the handwriting key are cleared, and the result is true
        // whether or not a keymap is loaded.
        if (this.currentKeymap != null) {
            this.currentKeymap.clearCurrent();
            KeymapState.handwritingKey.reset();
        }
        return true;
    }

    public final void cleanSelected_FocusCellIndex() {
        if (this.currentKeymap != null && this.currentKeymap.candidateList != null) {
            this.currentKeymap.candidateList.clearSelection();
            this.currentKeymap.candidateList.clearPressed();
        }
    }

    public final void closeKeyMap(byte b) {
        // Emptying the slot makes the next loadMapByIdx for this id build a new keymap.
        if (this.keymaps[b] != null) {
            this.keymaps[b].clean();
            this.keymaps[b] = null;
        }
    }

    public final byte getCurrentKeymapId() {
        return this.currentKeymapId;
    }

    @Override // com.baidu.input.ime.AbsSoftView
    protected final KeyRegion getHoldKey() {
        // With no keymap loaded there is no region to hold.
        if (this.currentKeymap != null) {
            return this.currentKeymap.getCurrentRegion();
        }
        return null;
    }

    public final byte getScreenType() {
        if (this.currentKeymap != null) {
            // 0 is returned when no keymap is loaded.
            return this.currentKeymap.layoutStyle.mode;
        }
        return (byte) 0;
    }

    public final KeyboardState getStat() {
        return this.keyState;
    }

    public final void loadHW(boolean z) {
        // true builds the handwriting view, its painter, compose view and drawer. Handwriting is
        // initialised first only when feature byte 1924 is 1.
        if (z) {
            Context context = getContext();
            FileHelper.updateCacheState(context, false);
            if (ImeGlobals.featureFlags != null && ImeGlobals.featureFlags.readByte(1924) == 1) {
                ImeGlobals.initHandWriting(true, context);
            }
            this.handWritingView = new HandWritingView(context);
            this.handWritingPainter = this.handWritingView.getEventHandler();
            this.composeView = new HandWritingComposeView(this);
            this.handwritingDrawer = new HandwritingDrawer(ImeGlobals.imeService.imeController);
        } else {
            // false drops the view and painter. The drawer is kept and is reset only when
            // configFlags[39] is set.
            if (this.handWritingView != null) {
                this.handWritingView.clean();
                this.handWritingView = null;
            }
            this.handWritingPainter = null;
            if (this.handwritingDrawer != null && ImeGlobals.configFlags[39]) {
                this.handwritingDrawer.reset();
            }
            ImeGlobals.configFlags[37] = false;
        }
        // Either way the popup counts as not shown, so the next show is a fresh one.
        this.hwPopupShown = false;
    }

    public final void loadMapByIdx(byte b, boolean z) {
        // b must be 0 to 17. A keymap is built only the first time an id is used: 1, 2, 4, 5 and
        // 10 give LetterKeymap, 11, 15 and 17 give SpecialKeyMap, 12 and 13 give CandidateKeyMap,
        // 16 gives QwertyKeyMap, and the rest give KeymapState. Later loads reuse the cached
        // object.
        if (this.keymaps[b] == null) {
            switch (b) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 10:
                    this.keymaps[b] = new LetterKeymap(b);
                    break;
                default:
                    this.keymaps[b] = new KeymapState(b);
                    break;
                case 11:
                case 15:
                case 17:
                    this.keymaps[b] = new SpecialKeyMap(b);
                    break;
                case 12:
                case 13:
                    this.keymaps[b] = new CandidateKeyMap(b);
                    break;
                case 16:
                    this.keymaps[b] = new QwertyKeyMap(b);
                    break;
            }
        }
        // loadSoftMap passes true only when the key state is not pressed. Only then are the theme
        // flag (mode 0 sets isDarkTheme) and the case state applied.
        if (z) {
            ImeGlobals.isDarkTheme = this.keymaps[b].layoutStyle.mode == 0;
            this.keyState.applyCaseState(this.controller);
        }
        setFirstLoad(true);
        this.currentKeymap = this.keymaps[b];
        onKeymapReady();
    }

    public final void loadSoftMap() {
        // A stick-scroll reset still pending from the previous keymap is cancelled.
        removeCallbacks(this.stickScrollResetTask);
        byte keyType = this.keyState.getKeyType(false);
        // The transition is worked out on the key type before the switch to 15 below, so
        // holdState.keymapId keeps that unswitched id.
        applyKeymapTransition(keyType);
        // With sound on, configFlags[14] set and key group 32, keymap 15 is loaded instead.
        // currentKeymapId then holds 15.
        if (ImeGlobals.isSoundOn && ImeGlobals.configFlags[14] && this.keyState.keyGroup == 32) {
            keyType = 15;
        }
        loadMapByIdx(keyType, !this.keyState.isPressed());
        ImeHelper.prepareKeys(this.keyState.keyCode);
        this.currentKeymapId = keyType;
    }

    @Override // com.baidu.input.ime.AbsSoftView
    protected final void onMeasure(int i, int i2) {
        // The height is the popupWidth that onKeymapReady sets to rowHeight.
        setMeasuredDimension(ImeGlobals.colWidth, ImeGlobals.popupWidth);
        if (ImeGlobals.configFlags[4] && (this.keyState.isPressed() || ImeGlobals.gestureType > 0)) {
            this.controller.updatePyText();
            adjustPyMask(this.controller.queryText);
        }
        if (this.keyState.isPressed()) {
            this.moreCandUpdatePending = true;
        }
        // Only the first measure while the popup is showing posts a repaint. hwPopupRefresh blocks
        // more until onPaint shows the popup again.
        if (this.handWritingView != null && this.handWritingView.isPopWinShowing() && !this.hwPopupRefresh) {
            this.hwPopupRefresh = true;
            postInvalidate();
        }
    }

    @Override // com.baidu.input.ime.AbsSoftView
    protected final void onPaint(Canvas canvas) {
        // Nothing is drawn unless dictType is 1. onTouchEvent applies the same test.
        if (ImeGlobals.dictType != 1) {
            return;
        }
        if (this.currentKeymap == null) {
            return;
        }
        if (this.aniDirection != 0) {
            // Slide animation between the previous and the current keymap.
            canvas.drawColor(-16777216);
            long currentTimeMillis = System.currentTimeMillis();
            // width is the span of the keyboard area between the two margins.
            int width = ImeGlobals.keyMarginY - ImeGlobals.keyMarginX;
            int offset;
            // Once the time has run out, the slide ends at the full width and hold state 2 is
            // cleared. The previous keymap is no longer drawn because aniDirection is now 0.
            if (currentTimeMillis - this.aniStartTime >= this.aniDuration) {
                this.aniDirection = (byte) 0;
                this.holdState.setState((byte) 2, false);
                this.prevKeymapIdx = (byte) -1;
                offset = width;
            } else {
                // Linear progress. Example: a width of 480, a duration of 400 and 100 ms elapsed
                // give an offset of 120.
                offset = (int) (currentTimeMillis - this.aniStartTime) * width / this.aniDuration;
            }
            // The duration shrinks by 15 on every frame, so later frames reach the end sooner than
            // the start time alone would give.
            this.aniDuration -= 15;
            float left;
            int right;
            // Negative direction: with width 480 and offset 120 the offset becomes -120. The old
            // keymap is drawn at -120 and clipped to the first 360 pixels. The new one is drawn at
            // 360 and clipped to the rest.
            if (this.aniDirection < 0) {
                offset = 0 - offset;
                left = ImeGlobals.keyMarginX;
                right = ImeGlobals.keyMarginX + offset + width;
            } else {
                // Positive direction: the old keymap moves right from keyMarginX + offset, and the
                // new one follows at offset - width in the strip left of it.
                left = ImeGlobals.keyMarginX + offset;
                right = ImeGlobals.keyMarginY;
            }
            canvas.clipRect(left, 0.0f, right, ImeGlobals.rowHeight, Region.Op.REPLACE);
            if (this.aniDirection != 0 && this.prevKeymapIdx >= 0) {
                this.keymaps[this.prevKeymapIdx].draw(canvas, this.paint, offset);
            }
            int currentOffset;
            if (this.aniDirection < 0) {
                currentOffset = offset + width;
                canvas.clipRect(ImeGlobals.keyMarginX + currentOffset, 0.0f, ImeGlobals.keyMarginY, ImeGlobals.rowHeight, Region.Op.REPLACE);
            } else {
                currentOffset = offset - width;
                canvas.clipRect(ImeGlobals.keyMarginX, 0.0f, ImeGlobals.keyMarginX + currentOffset + width, ImeGlobals.rowHeight, Region.Op.REPLACE);
            }
            this.currentKeymap.draw(canvas, this.paint, currentOffset);
            // With a gesture type, both strips outside the margins are repainted from the panel
            // bitmap, joined into one clip.
            if (ImeGlobals.gestureType > 0) {
                canvas.clipRect(0.0f, 0.0f, ImeGlobals.keyMarginX, ImeGlobals.rowHeight, Region.Op.REPLACE);
                canvas.clipRect(ImeGlobals.keyMarginY, 0.0f, ImeGlobals.colWidth, ImeGlobals.rowHeight, Region.Op.UNION);
                canvas.drawBitmap(SkinTheme.panelBitmap, 0.0f, 0 - ImeGlobals.viewWidth, (Paint) null);
            }
            drawCandidates(canvas);
            this.controller.update();
        } else {
            // In list mode 1, a list that needs a stuck scroll bar shows it and schedules its
            // reset 1.5 seconds later.
            if (this.holdState.mode == 1 && isListNeedStick()) {
                setFirstLoad(false);
                setNeedStickScrollBar(true);
                postDelayed(this.stickScrollResetTask, 1500L);
            }
            this.currentKeymap.draw(canvas, this.paint, 0);
            // Cleared before drawCandidates so that the flag reflects only this frame.
            this.candPending = false;
            drawCandidates(canvas);
            if (this.holdState.mode == 1) {
                // While the list is still scrolling or scrolling back, it is redrawn every 15 ms.
                // Once it settles, the scroll-bar reset is rescheduled and hold state 3 is
                // cleared.
                if (!needScroll() && !needScrollBack()) {
                    if (needStickScrollBar()) {
                        setFirstLoad(false);
                        removeCallbacks(this.stickScrollResetTask);
                        postDelayed(this.stickScrollResetTask, 1500L);
                    }
                    this.holdState.setState((byte) 3, false);
                } else {
                    postInvalidateDelayed(15L);
                }
            }
            // Pending actions and the lock popup wait while an alert dialog is showing. Pending
            // actions come first.
            if (ImeGlobals.alertDialog == null || !ImeGlobals.alertDialog.isShowing()) {
                if (this.holdState.pendingAction > 0) {
                    runPendingAction();
                } else {
                    if (ImeGlobals.featureFlags != null && ImeGlobals.isLocked) {
                        boolean z = false;
                        // Under the featureFlags lock, byte 1705 moves from 2 to 3, so popup 10 is
                        // shown at most once for that change.
                        synchronized (ImeGlobals.featureFlags) {
                            if (ImeGlobals.featureFlags.readByte(1705) == 2) {
                                ImeGlobals.featureFlags.writeByte(1705, 3);
                                z = true;
                            }
                        }
                        if (z) {
                            ImeGlobals.keymapPopup.setPopupHandler((byte) 10);
                            ImeGlobals.keymapPopup.show(this);
                        }
                    }
                }
            }
            // Either a request from resetHW or a refresh from onMeasure shows the handwriting
            // popup, after the keymap has been drawn.
            if ((this.hwPopupPending || this.hwPopupRefresh) && this.handWritingView != null) {
                this.hwPopupPending = false;
                this.hwPopupShown = true;
                this.hwPopupRefresh = false;
                showHWPopupWindow();
            }
        }
        if (!this.keyState.isPressed() && ImeGlobals.gestureType > 0) {
            drawMiniCtrl(canvas, this.paint, ImeGlobals.rowHeight, true);
        }
        // Bit 2 set with bit 16 clear refreshes the candidates. Example: 3 & 18 is 2, so it
        // refreshes. 18 & 18 is 18, so it falls to the more-candidates branch.
        if ((this.holdState.refreshFlags & 18) == 2) {
            this.controller.refreshCandidates();
        } else if (this.moreCandUpdatePending) {
            this.moreCandUpdatePending = false;
            if (this.keyState.isPressed()) {
                this.controller.ime.moreCandView.update(this);
            }
        }
        if (ImeGlobals.isPendingReset) {
            this.controller.showPopupMenu();
        }
        if (ImeGlobals.isCandidateShown) {
            // Popup 11 is shown once. Clearing isCandidateShown and isLogged stops it from showing
            // again on the next paint.
            if (ImeGlobals.keymapPopup != null && !ImeGlobals.keymapPopup.isShowing() && ImeGlobals.isSuggestionShown) {
                ImeGlobals.keymapPopup.setPopupHandler((byte) 11);
                ImeGlobals.keymapPopup.show(this);
                ImeGlobals.isCandidateShown = false;
                ImeGlobals.isLogged = false;
            }
        }
    }

    @Override // com.baidu.input.ime.AbsSoftView
    protected final void onRelease() {
        this.currentKeymap = null;
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false leaves the event unhandled when dictType is not 1.
        if (ImeGlobals.dictType != 1) {
            return false;
        }
        // While the key state is pressed, every touch is consumed and nothing else happens.
        if (!this.keyState.isPressed()) {
            if (ImeGlobals.popupWidth <= 0) {
                return true;
            }
            // Coordinates come from the start point stored for the current pointer count.
            int i = this.pointerHandler.getStartPoint(this.pointerHandler.pointerCount).x;
            int i2 = this.pointerHandler.getStartPoint(this.pointerHandler.pointerCount).y;
            int i3 = this.pointerHandler.action;
            // dispatchTouch reads holding on a press to choose between ending and starting a hold.
            this.currentKeymap.holding = this.pointerHandler.hasMoved;
            this.currentKeymap.pointerIdx = this.pointerHandler.pointerCount;
            // While the hint bar shows, multi-touch is swallowed. A lift clears the bar and the
            // keys and sends a lift at (-1, -1). Any other action locks the hint cell under x.
            if (this.holdState.barShowing) {
                if (this.pointerHandler.pointerCount > 1) {
                    return true;
                }
                if (i3 == 1) {
                    this.controller.updateHintBar(null, true, false);
                    resetKeys();
                    dispatchTouch(1, -1, -1, 0);
                } else {
                    this.controller.lockHintCell(i);
                }
                invalidate();
                return true;
            }
            // z is true while the mini-mode controls are active and one of the first three is
            // pressed. Keymap dispatch is then skipped.
            boolean z = ImeGlobals.miniCtrlState > 0 && this.miniCtrlPressed != null && (this.miniCtrlPressed[0] || this.miniCtrlPressed[1] || this.miniCtrlPressed[2]);
            boolean z2 = false;
            // The candidate bar is tried only if it was drawn on the last frame, the touch is not
            // in the keymap's candidate area, and the keymap has no touch in progress.
            if (!z && this.candPending && !this.currentKeymap.inCandidates && !this.currentKeymap.hasActiveTouch()) {
                // The probe runs from (x, y - 8) to (x + 8, y), so touches up to 8 px below or
                // left of the bar also hit. Example: for a bar of (0, 0, 480, 60), y = 65 hits
                // because 57 < 60.
                if (Rect.intersects(this.candidateDrawer.viewRect, new Rect(i, i2 - 8, i + 8, i2))) {
                    if (this.pointerHandler.pointerCount > 1) {
                        return true;
                    }
                    switch (i3) {
                        case 0:
                            // A new press leaves symbol mode, and a hit starts the press media
                            // with no key.
                            ImeGlobals.isSymbolMode = false;
                            boolean onTouchDown = this.candidateDrawer.handleTouchDown(i, i2);
                            if (onTouchDown) {
                                startMedia(-1);
                            }
                            z2 = onTouchDown;
                            break;
                        // A lift inside the candidate row goes to handleTouchMove. A hit there also
                        // clears the keymap's pressed keys.
                        case 1:
                            // In symbol mode a lift only clears the drawer's state, and the touch
                            // is not consumed.
                            if (ImeGlobals.isSymbolMode) {
                                this.candidateDrawer.clearState(false, false);
                            } else {
                                boolean onTouchMove = this.candidateDrawer.handleTouchMove(i, i2);
                                if (onTouchMove) {
                                    resetKeys();
                                }
                                z2 = onTouchMove;
                            }
                            break;
                        default:
                            if (!ImeGlobals.isSymbolMode) {
                                // Moves also pass the x of the pointer's end point.
                                z2 = this.candidateDrawer.handleTouch(i, i2, this.pointerHandler.getEndPoint(this.pointerHandler.pointerCount).x);
                                break;
                            }
                            break;
                    }
                    // With any skin type other than 0, a touch on the bar is consumed even when
                    // the drawer did not handle it.
                    if (ImeGlobals.skinType != 0) {
                        z2 = true;
                    }
                } else {
                    // Outside the bar, the drawer gets (-1, -1), and the touch is consumed only
                    // while holdState.isPlaying() is true.
                    this.candidateDrawer.handleTouchMove(-1, -1);
                    z2 = this.holdState.isPlaying();
                }
            }
            // A touch consumed by the bar ends the handwriting key. If the handwriting popup is
            // shown, it also ends that view's move and clears configFlags[8].
            if (z2) {
                if (this.hwPopupShown) {
                    this.handWritingView.isMoving = false;
                    ImeGlobals.configFlags[8] = false;
                }
                KeymapState.handwritingKey.reset();
            } else {
                // Touches with more than two pointers are dropped here.
                if (this.pointerHandler.pointerCount > 2) {
                    return true;
                }
                if (!z) {
                    // A move is sent once for each pointer, from 1 up to the smaller of the
                    // handler's two limits. pointerIdx is updated for each, and the event's
                    // history size is passed along.
                    if (i3 == 2) {
                        for (int i4 = 1; i4 <= Math.min(this.pointerHandler.pointerLimit, this.pointerHandler.maxPointers); i4++) {
                            this.currentKeymap.pointerIdx = i4;
                            i = this.pointerHandler.getStartPoint(i4).x;
                            i2 = this.pointerHandler.getStartPoint(i4).y;
                            dispatchTouch(i3, i, i2, motionEvent.getHistorySize());
                        }
                    } else {
                        dispatchTouch(i3, i, i2, 0);
                    }
                }
                if (ImeGlobals.gestureType > 0) {
                    if (this.miniCtrlPressed[3] && this.pointerHandler.pointerCount == 1 && !this.currentKeymap.hasActiveTouch()) {
                        // On a lift with one pointer, the pressed control picks the mini mode: the
                        // first flips the side, the second grows the size and the third shrinks
                        // it. All three presses are then cleared.
                        if (i3 == 1) {
                            if (this.miniCtrlPressed[0]) {
                                setMiniMode(0);
                            } else if (this.miniCtrlPressed[1]) {
                                setMiniMode(1);
                            } else if (this.miniCtrlPressed[2]) {
                                setMiniMode(-1);
                            }
                            this.miniCtrlPressed[0] = false;
                            this.miniCtrlPressed[1] = false;
                            this.miniCtrlPressed[2] = false;
                        } else {
                            this.miniCtrlPressed[0] = false;
                            this.miniCtrlPressed[1] = false;
                            this.miniCtrlPressed[2] = false;
                            Rect rect = new Rect();
                            for (int i7 = 0; i7 < 3; i7++) {
                                rect.left = this.miniCtrlRects[i7].left;
                                rect.right = this.miniCtrlRects[i7].right;
                                // The rects store top and bottom as distances up from rowHeight.
                                // Example: rowHeight 300, top 60 and bottom 20 give a strict hit
                                // band of y between 240 and 280. Only the first matching control
                                // is marked.
                                rect.top = ImeGlobals.rowHeight - this.miniCtrlRects[i7].top;
                                rect.bottom = ImeGlobals.rowHeight - this.miniCtrlRects[i7].bottom;
                                if (i > rect.left && i < rect.right && i2 > rect.top && i2 < rect.bottom) {
                                    this.miniCtrlPressed[i7] = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without control 3 pressed, a single pointer and no keymap touch, all
                        // three presses are cleared.
                        this.miniCtrlPressed[0] = false;
                        this.miniCtrlPressed[1] = false;
                        this.miniCtrlPressed[2] = false;
                    }
                }
            }
            // Movement restarts the line-point and line-fade counters.
            if (this.pointerHandler.hasMoved) {
                this.linePointCount = (byte) 0;
                this.lineFadeCounter = (byte) 0;
            }
            this.controller.update();
            return true;
        }
        return true;
    }

    public final void reclick() {
        // Replays a press at the end point of the current pointer. Nothing happens if there is
        // none.
        Point pointerRaw = this.pointerHandler.getEndPoint(this.pointerHandler.pointerCount);
        if (pointerRaw != null) {
            dispatchTouch(0, pointerRaw.x, pointerRaw.y, 0);
            this.controller.update();
        }
    }

    public final void resetHW(boolean z) {
        if (this.handWritingView != null) {
            this.handWritingView.resetPopWin(z);
        }
        this.hwPopupShown = false;
        // z both resets the popup and becomes hwPopupPending, so true makes the next non-animated
        // paint show the popup.
        this.hwPopupPending = z;
    }

    public final void resetKeys() {
        if (this.currentKeymap != null) {
            this.currentKeymap.resetKeys();
        }
        // Mini-control presses are cleared only for gesture types 1 and 2.
        if (ImeGlobals.gestureType == 1 || ImeGlobals.gestureType == 2) {
            this.miniCtrlPressed[0] = false;
            this.miniCtrlPressed[1] = false;
            this.miniCtrlPressed[2] = false;
        }
    }

    public final void resizeHandView() {
        if (this.handWritingView != null) {
            this.handWritingView.resize();
        }
    }

    public final void setHWStat() {
        // Handwriting applies only when the key state is not pressed, keyboardKind is not 0 and
        // the cloud is off. The view and the dictionary name and id arrays load once, guarded by
        // hwInitialized.
        if (!this.keyState.isPressed() && this.keyState.keyboardKind != 0 && !ImeGlobals.isCloudEnabled) {
            if (!this.holdState.hwInitialized) {
                this.holdState.hwInitialized = true;
                loadHW(true);
                ImeGlobals.dictNames = getResources().getStringArray(R.array.dict_names);
                ImeGlobals.dictPaths = getResources().getStringArray(R.array.dict_ids);
            }
            resetHW(true);
            // For kinds 3 and up, touchability follows softInput and hwMask, and the view takes
            // touches unless configFlags[1] is set. Lower kinds are never hwTouchable, and their
            // view always takes touches.
            if (this.keyState.keyboardKind >= 3) {
                this.holdState.hwTouchable = ImeSettings.softInput & this.holdState.hwMask;
                this.handWritingView.setTouchable(ImeGlobals.configFlags[1] ? false : true);
                return;
            }
            this.holdState.hwTouchable = false;
            this.handWritingView.setTouchable(true);
            return;
        }
        // Outside handwriting, the popup is disarmed, but only if handwriting was ever set up.
        this.holdState.hwTouchable = ImeSettings.softInput & this.holdState.hwMask;
        if (this.holdState.hwInitialized) {
            resetHW(false);
        }
    }

    public final void setListItems(String[] strArr) {
        if (this.currentKeymap != null) {
            this.currentKeymap.setListItems(strArr);
        }
    }

    public final void showHWPopupWindow() {
        // A keymap popup already showing gets the request through its hwPopupPending flag instead.
        if (ImeGlobals.keymapPopup != null && ImeGlobals.keymapPopup.isShowing()) {
            ImeGlobals.keymapPopup.hwPopupPending = true;
        } else if (ImeGlobals.keymapPopup == null || ImeGlobals.featureFlags == null || ImeGlobals.featureFlags.readByte(1924) == 1) {
            if (this.handWritingView != null) {
                this.handWritingView.showPopWin(this.keyState.keyboardKind, true);
            }
        } else {
            // Otherwise popup 8 is shown. After 31 ms the cache is cleared, assets are copied, and
            // the panel is marked pressed if it is a ConfirmDialogPanel.
            ImeGlobals.keymapPopup.setPopupHandler((byte) 8);
            ImeGlobals.keymapPopup.show(this);
            postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    FileHelper.clearCache(SoftKeyboardView.this.getContext());
                    FileHelper.copyAssets(SoftKeyboardView.this.getContext());
                    if (ImeGlobals.keymapPopup.popupHandler != null && (ImeGlobals.keymapPopup.popupHandler instanceof ConfirmDialogPanel)) {
                        ((ConfirmDialogPanel) ImeGlobals.keymapPopup.popupHandler).setPressed();
                    }
                }
            }, 31L);
        }
    }

    public final void startKeymapAni(int i) {
        // With no keymap there is nothing to slide out, so any pending slide is cancelled.
        if (this.currentKeymap == null) {
            this.pendingAniDirection = (byte) 0;
            return;
        }
        this.pendingAniDirection = (byte) i;
        // The outgoing keymap's layoutId becomes the slot that onPaint draws during the slide.
        this.prevKeymapIdx = this.currentKeymap.layoutId;
    }

    public final void update() {
        // The view is not invalidated while frozen or while bit 1 of refreshFlags is set. Media
        // plays in both cases.
        if (!this.holdState.frozen) {
            if (this.holdState.refreshFlags == 0 || (this.holdState.refreshFlags & 1) == 0) {
                invalidate();
            }
        }
        playMedia();
    }
}
