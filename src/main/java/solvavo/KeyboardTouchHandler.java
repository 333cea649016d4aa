/*
 * Turns touches on an accessibility overlay into soft-keyboard input with spoken and sound
 * feedback. onDown and onScroll find the key under the finger with keyAt, which shifts overlay y
 * into keyboard coordinates, speak its label through keyLabel, and remember pressedKeyCode and
 * lastTouchPoint. handleTap then replays a synthetic down and the lifting event at that remembered
 * point, so the key that fires is the one last announced, not the one under the lift. Flings move
 * the cursor, page candidates or drive voice input; double taps confirm candidates, toggle a text
 * selection or close the keyboard; a long press outside the keyboard opens the rotor, whose choice
 * goes to runRotorAction. The private Handler's delayed messages 1001 and 1002 mark a held delete
 * key and a held key 983079, and the static editing flag with selectStart/selectEnd is shared by
 * the selection, copy, cut and delete methods.
 */
package solvavo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;

import solvavo.views.EmojiPanel;
import solvavo.views.RotorView;
import solvavo.views.SizedPopupWindow;

import com.baidu.ImeActions;
import com.baidu.EmojiEntry;
import com.baidu.ScreenUtils;
import com.baidu.Speaker;
import com.baidu.TextSegment;
import com.baidu.TextUtil;
import com.baidu.VoiceInputController;
import com.baidu.VoiceInputPanel;
import com.baidu.input.ImeService;
import com.baidu.input.ToolBarActivity;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.ImeController;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.ime.KeyboardState;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.keymap.KeymapState;
import com.baidu.input.ime.keymap.more.MoreCandidateWordView;
import com.baidu.input.ime.keymap.more.MoreKeymapPanel;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;
import com.wellelor.lib.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handler for the accessible soft keyboard overlay: speaks touched keys and
 * candidates, handles swipe gestures for cursor and candidate navigation, double taps
 * for text selection and confirming, and long presses for the rotor menu.
 */
public class KeyboardTouchHandler extends GestureRecognizer.GestureListener implements GestureOverlayView.OnGesturePerformedListener {
    private final int swipeThreshold = 120;
    /**
     * Twice the system long-press timeout. The held-delete message 1001 waits this long and
     * scheduleNewline waits twice this, so with a 500 ms system timeout they fire after 1000 ms
     * and 2000 ms.
     */
    private static final int longPressDelay = ViewConfiguration.getLongPressTimeout() * 2;
    /**
     * Characters moved per short step in moveMode 1, and the chunk size when the text is split for
     * speaking; with 10, a 35-character text is spoken in chunks 0-9, 10-19, 20-29 and 30-34.
     */
    int charStep = 10;
    /**
     * Characters moved per step when moveForward or moveBackward gets true in moveMode 1, which is
     * what the two-finger flings pass.
     */
    int wordStep = 20;
    /**
     * With 1 the cursor is stepped by a character count through DPAD key events; any other value
     * jumps between the delimiter-split segments found by findSegmentIndex.
     */
    public int moveMode = 1;
    RotorView rotorView;
    PopupWindow rotorPopup;
    View symbolView;
    PopupWindow symbolPopup;
    /**
     * Set by onDoubleTapEvent when a second touch lands above the keyboard while candidates exist;
     * the next onDown then skips the function-slot lookup once and clears it.
     */
    public boolean suppressDown;

    private final KeyboardOverlayController host;
    private final ImeService ime;
    /**
     * Cached by updateScreenHeight; keyAt, toLocalY, handleSymbolTouch and the popup conversions
     * subtract the keyboard or popup height from it to find where that view starts on screen.
     */
    private int screenHeight;
    /**
     * Raw overlay coordinates of the touch where pressedKeyCode was last found; handleTap replays
     * the key press here rather than at the lift point.
     */
    private Point lastTouchPoint;
    /**
     * Key code from keyAt for the key currently announced; 0 means none was found, and onScroll
     * sets -1 when the finger enters a function slot so that reaching any key afterwards counts as
     * a change and is spoken again.
     */
    private int pressedKeyCode;
    SoundPlayer feedback;
    /**
     * Selection bounds as cursor positions, -1 when there is none; selectStart is taken on the
     * first edit-mode double tap and selectEnd on the second, so either one may be the larger.
     */
    private int selectStart = -1;
    private int selectEnd = -1;
    /**
     * True between the first and second selection double tap; while set, enter taps and two-finger
     * double taps are ignored.
     */
    private boolean selecting;
    /**
     * Static edit-mode flag toggled by toggleEditMode; copying, cutting or deleting a selection,
     * selection double taps and the one-finger vertical cursor steps all require it.
     */
    public static boolean editing;
    /**
     * Enables the held-delete timer (message 1001) that onDown and onScroll start when the delete
     * key is touched.
     */
    private boolean speakOnLongPress;
    /**
     * Copy of the last touch point processed by onScroll, starting as the down event; each move is
     * measured from it, and it is recycled before being replaced.
     */
    private MotionEvent firstDownEvent;
    /**
     * Squared slop values so distances can be compared without a square root; a 24 px slop gives
     * 576.
     */
    private int touchSlopSq;
    private int doubleTapSlopSq;
    /**
     * Copy of the down event that starts the gesture; onScroll measures total travel from it to
     * clear stillTouch and doubleTapArmed.
     */
    private MotionEvent startDownEvent;
    /**
     * True until the finger travels farther than the touch slop from startDownEvent.
     */
    private boolean stillTouch;
    /**
     * Last spoken candidate or popup cell, used so an item is not announced twice while the finger
     * stays on it, and repeated once on lift from the more-candidates popup.
     */
    private String lastCommitted;
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Armed on every onDown and cleared by onScroll once the finger moves more than 20 px;
     * isDoubleTap fails while it is cleared.
     */
    private boolean doubleTapArmed;
    /**
     * Scroll distances summed across onScroll calls; candidate paging fires and resets them at 100
     * px.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * Last spoken popup function hint; it is compared by reference, which works because every hint
     * is a string literal or null.
     */
    private String lastHint = null;
    /**
     * Length of the text the segment lists were built from; the segment moves also treat a cursor
     * equal to it as being at the end.
     */
    private int textLength;
    /**
     * Segment caches: primarySegments is split by segmentsA, alternateSegments by segmentsB, and
     * activeSegments holds a copy of whichever list the current move uses.
     */
    private ArrayList<TextSegment> primarySegments;
    private ArrayList<TextSegment> alternateSegments;
    private ArrayList<TextSegment> activeSegments;
    /**
     * Delimiter characters passed to TextUtil.splitByDelimiters for the short and long segment
     * moves.
     */
    public char[] segmentsA;
    public char[] segmentsB;
    /**
     * Enables candidate paging by dragging above the keyboard in onScroll.
     */
    boolean candidateScrollEnabled = false;
    /**
     * When true, commitCandidate hands the candidate text to the host's handler instead of
     * speaking it here.
     */
    boolean sendDirect = false;
    SharedPreferences prefs;
    /**
     * Set when message 1001 fires, meaning the delete key was held long enough; handleTap and
     * onScroll then treat voice input as press-and-hold and clear it.
     */
    private boolean longPressArmed;
    /**
     * Set when message 1002 fires because key 983079 was held; the next lift on that key commits a
     * line break instead of replaying the key.
     */
    private boolean pendingNewline;
    /**
     * One byte per toggle slot of the upward fling in onFling, holding the keyboard's inputMethod
     * value recorded when that slot was last used.
     */
    private static byte[] gestureFlags = new byte[]{2, 2};
    /**
     * Cursor position tracked while stepping over chat-source entries one fling at a time; a step
     * recomputes it from the cursor unless an adjacent entry in that direction is already known.
     */
    int selectionAnchor;
    /**
     * Entries next to selectionAnchor found by the chat-source lookups; a known entry makes the
     * next step in its direction cross its whole key at once.
     */
    EmojiEntry prevToken = null;
    private EmojiEntry nextToken = null;
    /**
     * Y of the down that started a delete hold; during voice input, a slide more than 200 px above
     * it speaks a hint and cancels recognition on lift.
     */
    private int startY = 0;
    /**
     * Keeps the slide-up hint from repeating within one hold.
     */
    private boolean scrollHintShown = false;
    /**
     * Number of onScroll calls since the last down; candidate paging starts only after more than
     * 20.
     */
    private int scrollCount = 0;
    /**
     * Candidate index spoken last during paging, so the same candidate is not announced twice in a
     * row.
     */
    private int lastCandIndex = -1;
    /**
     * Function slot 0 to 5 under the finger, or -1, from candidateIndexAt; runSwipeAction and
     * speakCurrentMode read it.
     */
    private int hitKeyIndex = -1;
    /**
     * Text the segment caches were built from, compared in full so an edit that keeps the same
     * length still forces a re-split.
     */
    private String lastText = "";

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Delete key held for longPressDelay: arms longPressArmed and resets
                // scrollHintShown so a later slide-up hint is spoken once; the edit-state notice
                // goes to the service only while rotorEnabled is set.
                case 1001:
                    KeyboardTouchHandler.this.longPressArmed = true;
                    KeyboardTouchHandler.this.scrollHintShown = false;
                    KeyboardTouchHandler.this.host.vibrateAndInput(true);
                    if (ImeService.rotorEnabled) {
                        KeyboardTouchHandler.this.ime.sendSolvavoEditState(true);
                    }
                    break;
                // Key 983079 held for twice longPressDelay: plays the enter cue and arms
                // pendingNewline for handleTap.
                case 1002:
                    KeyboardTouchHandler.this.vibrateFor(1);
                    KeyboardTouchHandler.this.pendingNewline = true;
            }
        }
    };

    /**
     * Builds the rotor view first, then caches the screen height and reads slop values from the
     * system configuration; prefs opens the package's default-named preferences file, where the
     * function slot settings are read.
     */
    public KeyboardTouchHandler(ImeService ime, KeyboardOverlayController host) {
        this.ime = ime;
        this.host = host;
        initRotor();
        this.updateScreenHeight();
        this.lastTouchPoint = new Point();
        this.feedback = new SoundPlayer(this.ime);
        // Slops stay 0 without a service context, making both squared thresholds 0: any movement
        // then ends stillTouch, and no second tap passes isDoubleTap's strict less-than check.
        int touchSlop = 0;
        int doubleTapSlop = 0;
        if (this.ime != null) {
            ViewConfiguration configuration = ViewConfiguration.get(this.ime);
            touchSlop = configuration.getScaledTouchSlop();
            doubleTapSlop = configuration.getScaledDoubleTapSlop();
        }

        this.touchSlopSq = touchSlop * touchSlop;
        this.doubleTapSlopSq = doubleTapSlop * doubleTapSlop;
        this.prefs = ime.getSharedPreferences(ime.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Two-finger fling, used only when no candidates are shown. deltaX and deltaY are start minus
     * end, so positive means the finger moved left or up; each case needs more than 120 px with
     * velocity dominant on that axis and an angleOf direction within 38 degrees of the axis. Left
     * jumps the cursor to the text start, right to the end, up runs moveBackward(true) and down
     * moveForward(true).
     */
    private void handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float deltaX = e1.getX() - e2.getX();
        float deltaY = e1.getY() - e2.getY();
        double dir = angleOf(e1.getX(), e1.getY(), e2.getX(), e2.getY());
        // Horizontal cases: 270 degrees is straight left and is accepted in (232, 308], 90 is
        // straight right and is accepted in [52, 128). A flick 200 px left and 30 px up gives
        // about 261 degrees, so the cursor goes to the start.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (!(Math.abs(deltaX) <= 120.0F || Math.abs(velocityX) <= Math.abs(velocityY)) && deltaX > 0.0F && dir > 232.0D && dir <= 308.0D) {
                this.cancelPendingTap();
                this.vibrateFor(1);
                ImeActions.moveCursorToStart(this.ime);
            }

            if (!(Math.abs(deltaX) <= 120.0F || Math.abs(velocityX) <= Math.abs(velocityY)) && deltaX < 0.0F && dir >= 52.0D && dir < 128.0D) {
                this.cancelPendingTap();
                this.vibrateFor(1);
                ImeActions.moveCursorToEnd(this.ime);
            }
        } else if (Math.abs(deltaX) < Math.abs(deltaY) && Math.abs(deltaY) > 120.0F && Math.abs(velocityX) < Math.abs(velocityY)) {
            if (deltaY > 0.0F && dir >= 128.0D && dir <= 232.0D) {
                this.vibrateFor(2);
                this.moveBackward(true);
            } else if (deltaY < 0.0F && (dir < 52.0D || dir > 308.0D)) {
                this.vibrateFor(2);
                this.moveForward(true);
            }
        }
    }

    /**
     * A second tap counts only if doubleTapArmed survived from onDown, it comes within half the
     * system double-tap timeout of the first (150 ms for a 300 ms timeout), and the squared
     * distance between the two is below doubleTapSlopSq.
     */
    private boolean isDoubleTap(MotionEvent first, MotionEvent second) {
        boolean hit = false;
        if (this.doubleTapArmed) {
            long duration = second.getEventTime() - first.getEventTime();
            if (duration > doubleTapTimeout / 2) {
                return false;
            } else {
                int dx = (int) first.getX() - (int) second.getX();
                int dy = (int) first.getY() - (int) second.getY();
                int distSq = dx * dx + dy * dy;
                hit = distSq < this.doubleTapSlopSq;
                return hit;
            }
        } else {
            return hit;
        }
    }

    /**
     * Moves the cursor forward and speaks where it landed, dropping the service's pending message
     * 3 first. In moveMode 1 it sends one Android DPAD-right key event (code 22) per character,
     * capped at the text end; otherwise it jumps to the start of the next segment.
     */
    private void moveForward(boolean longPress) {
        this.cancelPendingTap();
        int selStart = this.ime.getEText().selectionStart;
        if (this.moveMode == 1) {
            int delta = longPress ? this.wordStep : this.charStep;
            int newPos = selStart + delta;
            int len = this.ime.getEText().text.length();
            newPos = newPos < len ? newPos : len;
            // Event count, e.g. text length 35, cursor 30, step 10: the target 40 is capped to 35,
            // so 5 events are sent; the spoken chunk is min(35 / 10, 3) = 3, the last 5
            // characters, and the min keeps a cursor at the exact end of a 30-character text on
            // chunk 2 instead of a missing chunk 3.
            int times = newPos - this.ime.getEText().selectionStart;

            for (int i = 0; i < times; ++i) {
                this.ime.sendDownUpKeyEvents(22);
            }

            List<String> parts = TextUtil.splitByLength(this.ime.getEText().text.toString(), this.charStep);
            int idx = Math.min(newPos / this.charStep, parts.size() - 1);
            Speaker.speakText(this.ime, parts.get(idx), 0);
        } else {
            // Next segment after the one holding the cursor; past the last one, the cursor goes to
            // the cached text end and "结尾" ("end") is spoken.
            int idx = this.findSegmentIndex(longPress) + 1;
            String announcement;
            int cursor;
            if (idx > this.activeSegments.size() - 1) {
                if (selStart < this.textLength) {
                    selStart = this.textLength;
                }
                announcement = "结尾";
                cursor = selStart;
            } else {
                TextSegment seg = this.activeSegments.get(idx);
                announcement = seg.getContent();
                cursor = seg.getStartIndex();
            }

            // Collapsed selection, so the cursor sits at the chosen segment start.
            this.ime.getCurrentInputConnection().setSelection(cursor, cursor);
            Speaker.speakText(this.ime, announcement, 0);
        }

    }

    /**
     * Mirror of moveForward. In moveMode 1 it sends DPAD-left key events (code 21) down to
     * position 0 and speaks chunk newPos / charStep; e.g. cursor 25 and step 10 give position 15,
     * 10 events, and chunk 1, characters 10 to 19.
     */
    private void moveBackward(boolean longPress) {
        this.cancelPendingTap();
        int selStart = this.ime.getEText().selectionStart;
        if (this.moveMode == 1) {
            int delta = longPress ? this.wordStep : this.charStep;
            int newPos = selStart - delta;
            newPos = newPos < 0 ? 0 : newPos;
            int times = selStart - newPos;

            for (int i = 0; i < times; ++i) {
                this.ime.sendDownUpKeyEvents(21);
            }

            List<String> parts = TextUtil.splitByLength(this.ime.getEText().text.toString(), this.charStep);
            int idx = newPos / this.charStep;
            Speaker.speakText(this.ime, parts.get(idx), 0);
        } else {
            // At the text end findSegmentIndex already returns the last segment, so no step back
            // is taken; elsewhere the cursor goes to the start of the previous segment, clamped to
            // the first one.
            int idx = this.findSegmentIndex(longPress);
            if (selStart != this.textLength) {
                --idx;
            }

            if (idx < 0) {
                idx = 0;
            }

            TextSegment seg = this.activeSegments.get(idx);
            String word = seg.getContent();
            this.ime.getCurrentInputConnection().setSelection(seg.getStartIndex(), seg.getStartIndex());
            Speaker.speakText(this.ime, word, 0);
        }

    }

    /**
     * Returns the index of the segment holding the cursor, using alternateSegments when longPress
     * is true and primarySegments otherwise. Both lists are re-split only when the text differs
     * from lastText. The result is size - 1 when the cursor equals textLength, the segment whose
     * [start, end) holds the cursor, or 0 when none does, such as a cursor on a delimiter.
     */
    private int findSegmentIndex(boolean longPress) {
        String full = this.ime.getEText().text.toString();
        int len = full.length();
        if (len != this.textLength || !this.lastText.equals(full)) {
            this.textLength = len;
            this.lastText = full;
            this.primarySegments = TextUtil.splitByDelimiters(this.segmentsA, full);
            this.alternateSegments = TextUtil.splitByDelimiters(this.segmentsB, full);
        }

        if (this.activeSegments == null) {
            this.activeSegments = new ArrayList<>();
        }

        // A null split leaves activeSegments with whatever the previous call put there.
        if (this.primarySegments != null && this.alternateSegments != null) {
            this.activeSegments.clear();
            this.activeSegments.addAll(longPress ? this.alternateSegments : this.primarySegments);
        }

        if (this.activeSegments != null) {
            int cursor = this.ime.getEText().selectionStart;
            if (cursor == this.textLength) {
                return this.activeSegments.size() - 1;
            } else {
                int total = this.activeSegments.size();

                for (int i = 0; i < total; ++i) {
                    TextSegment seg = this.activeSegments.get(i);
                    if (cursor >= seg.getStartIndex() && cursor < seg.getEndIndex()) {
                        return i;
                    }
                }

                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Removes the selected range only in edit mode with a non-empty range and text and with the
     * cursor at selectEnd, because the deletion is counted from the cursor. A forward selection 4
     * to 9 with cursor 9 deletes 5 characters before it; a backward one 9 to 4 with cursor 4
     * deletes 5 after it. Both bounds return to -1 only when the deletion was attempted.
     */
    private void deleteSelection(boolean notify) {
        ExtractedText ext = this.ime.getEText();
        if (editing && this.selectEnd != this.selectStart && !TextUtils.isEmpty(ext.text)) {
            if (this.ime.getEText().selectionStart == this.selectEnd) {
                InputConnection ic = this.ime.getCurrentInputConnection();
                ic.beginBatchEdit();
                boolean success;
                if (this.selectEnd > this.selectStart) {
                    success = ic.deleteSurroundingText(this.selectEnd - this.selectStart, 0);
                } else {
                    success = ic.deleteSurroundingText(0, this.selectStart - this.selectEnd);
                }

                ic.endBatchEdit();
                if (success && notify) {
                    Speaker.speakText(this.ime, "已删除", 0);
                }

                this.selectEnd = this.selectStart = -1;
            }

        }
    }

    /**
     * Direction of travel in degrees within [0, 360). atan2 receives the x difference first, so 0
     * is straight down, 90 right, 180 up and 270 left on screen; negative results get 360 added,
     * e.g. -90 becomes 270.
     */
    private double angleOf(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2((double) (x2 - x1), (double) (y2 - y1));
        double deg = Math.toDegrees(rad);
        if (deg < 0.0D) {
            deg += 360.0D;
        }

        return deg;
    }

    /**
     * Moves the candidate selection back to the first item and announces it through
     * commitCandidate when the list is non-empty; called after replayed key presses and
     * confirmations so the new first candidate is heard.
     */
    private void refreshCandidateHighlight() {
        CandidateDrawer drawer = this.ime.candidateView.getCandHandler();
        if (drawer != null) {
            short idx = drawer.selectedIndex = 0;
            if (drawer.itemCount > 0) {
                this.commitCandidate(drawer, idx);
            }

        }
    }

    /**
     * Leaving edit mode drops any selection in progress; the new state is announced as start or
     * end of editing.
     */
    private void toggleEditMode() {
        editing = !editing;
        if (!editing) {
            this.selecting = false;
            this.selectEnd = this.selectStart = -1;
        }

        String mode = editing ? "开始编辑" : "结束编辑";
        Speaker.speakText(this.ime, mode, 0);
    }

    /**
     * Runs the action assigned to function slot hitKeyIndex. Codes come from prefs under each
     * slot's key, defaulting to 3 for slot 1, 4 for slot 4 and 0 for the rest; 0 or any code above
     * 13 matches no case and does nothing.
     */
    private void runSwipeAction() {
        if (this.hitKeyIndex == -1) {
            return;
        }

        int actionCode = 0;
        switch (hitKeyIndex) {
            case 0:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionOneKey, 0);
                break;
            case 1:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionTwoKey, 3);
                break;
            case 2:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionThreeKey, 0);
                break;
            case 3:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionFourKey, 0);
                break;
            case 4:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionFiveKey, 4);
                break;
            case 5:
                actionCode = (Integer) SPUtils.get(prefs, ToolBarActivity.functionSixKey, 0);
                break;
        }

        switch (actionCode) {
            case 1:
                ImeActions.closeIme(this.ime);
                break;
            case 2:
                ImeActions.closeFullScreen(this.ime);
                break;
            case 3:
                ImeActions.disableEditState(this.ime);
                break;
            case 4:
                ImeActions.openEmojiInput(this.ime);
                break;
            case 5:
                ImeActions.pasteFromClipboard(this.ime);
                break;
            case 6:
                ImeActions.pasteCloudText(this.ime);
                break;
            case 7:
                this.cutSelection();
                break;
            // Code 8 copies only the selection when one exists in edit mode, otherwise all text.
            case 8:
                if (editing && this.selectEnd != this.selectStart) {
                    this.copySelection(true);
                } else {
                    ImeActions.copyAllText(this.ime);
                }
                break;
            case 9:
                ImeActions.clearAllText(this.ime);
                break;
            case 10:
                ImeActions.openClipActivity(this.ime);
                break;
            case 11:
                this.toggleEditMode();
                break;
            case 12:
                ImeActions.moveCursorToStart(this.ime);
                break;
            case 13:
                ImeActions.moveCursorToEnd(this.ime);
                break;
        }

    }

    /**
     * Chat-source bookkeeping for a one-finger right step; onFling sends the single DPAD-right
     * event afterwards. When a following entry is known, it sends key length minus one extra right
     * events and moves selectionAnchor past the whole key, so a key of length 4 moves 4 places in
     * total; otherwise the anchor becomes cursor + 1. It then looks up the entry before the new
     * anchor and, unless the neighbour is a space, the first entry starting at it.
     */
    private void updateWordAtCursor() {
        int maxLen = this.ime.chatSource.maxMatchLength;
        int minLen = this.ime.chatSource.minMatchLength;
        if (maxLen > 0 && minLen > 0) {
            ExtractedText ext = this.ime.getEText();
            String text = ext.text.toString();
            if (this.selectionAnchor >= 0 && this.nextToken != null) {
                int step = this.nextToken.getKey().length() - 1;

                for (int i = 0; i < step; ++i) {
                    this.ime.sendDownUpKeyEvents(22);
                }

                this.selectionAnchor += this.nextToken.getKey().length();
            } else {
                this.selectionAnchor = ext.selectionStart + 1;
                if (this.selectionAnchor < 0) {
                    this.selectionAnchor = 0;
                }
            }

            this.nextToken = null;
            this.prevToken = this.ime.chatSource.findPrecedingMatch(this.selectionAnchor, ext.text.toString(), false);
            if (this.selectionAnchor > 0) {
                // Neighbour is the character after the anchor, or the one before it when the
                // anchor is within one character of the end.
                char neighbor = this.selectionAnchor + 1 >= text.length() ? text.charAt(this.selectionAnchor - 1) : text.charAt(this.selectionAnchor + 1);
                if (neighbor != ' ') {
                    // Tries key lengths from min to max and keeps the first match, stopping as
                    // soon as a length would run past the text; anchor 5 in an 8-character text
                    // with lengths 2 to 4 tries only lengths 2 and 3.
                    for (int len = this.ime.chatSource.minMatchLength; len <= this.ime.chatSource.maxMatchLength; ++len) {
                        if (this.selectionAnchor + len > text.length()) {
                            return;
                        }

                        String fragment = text.substring(this.selectionAnchor, this.selectionAnchor + len);
                        if (this.nextToken == null) {
                            this.nextToken = this.ime.chatSource.findEntry(fragment);
                        }
                    }
                }
            }

        }
    }

    /**
     * Speaks, with the pressed cue, the display name stored for function slot hitKeyIndex,
     * defaulting to "语音输入" (voice input) for slot 1 and "表情输入" (emoji input) for slot 4; "无"
     * ("none"), the default for the other slots, or a null name keeps the slot silent.
     */
    private void speakCurrentMode() {
        String modeName = "无";
        switch (hitKeyIndex) {
            case 0:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionOneNameKey, "无");
                break;
            case 1:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionTwoNameKey, "语音输入");
                break;
            case 2:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionThreeNameKey, "无");
                break;
            case 3:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionFourNameKey, "无");
                break;
            case 4:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionFiveNameKey, "表情输入");
                break;
            case 5:
                modeName = (String) SPUtils.get(prefs, ToolBarActivity.functionSixNameKey, "无");
        }

        // A slot named "编辑模式" (edit mode) announces what a tap would do, entering or leaving edit
        // mode, based on the current editing flag.
        if (modeName != null && !modeName.equals("无")) {
            if (modeName.equals("编辑模式")) {
                if (editing) {
                    modeName = "退出编辑";
                } else {
                    modeName = "进入编辑";
                }
            }

            this.vibrateFor(6);
            Speaker.speakText(this.ime, modeName, 0);
        }
    }

    /**
     * Extra pixels added to a keyboard-local y while the host's baoyiKeyboardShift flag is set,
     * chosen by screen height: above 1920 gives 120, above 1280 gives 30, otherwise 10, so on a
     * 2400 px screen touches are tested 120 px lower on the keyboard.
     */
    private int getKeyboardOffset() {
        if (!this.host.baoyiKeyboardShift) {
            return 0;
        } else {
            return this.screenHeight > 1920 ? 120 : (this.screenHeight > 1280 ? 30 : 10);
        }
    }

    /**
     * Announces the current candidate after a fling according to CandidateView.mode: mode 1 speaks
     * the sub-list's selected label, mode 2 passes the drawer's selection to commitCandidate, and
     * any other mode says nothing.
     */
    private void speakHighlightedCandidate() {
        CandidateDrawer drawer;
        int idx;
        switch (CandidateView.mode) {
            case 1:
                com.baidu.input.ime.CandidateList subList = this.ime.candidateView.getSubList();
                idx = subList != null ? subList.getSelectedIndex() : -1;
                if (idx >= 0) {
                    String label = subList.getSelectedLabel();
                    if (label != null) {
                        Speaker.speakText(this.ime, label, 0);
                    }
                }
                break;
            case 2:
                drawer = this.ime.candidateView.getCandHandler();
                idx = drawer != null ? drawer.selectedIndex : -1;
                if (idx >= 0 && drawer.itemCount > 0) {
                    this.commitCandidate(drawer, idx);
                }
        }

    }

    /**
     * Hit-tests the current keymap at the touch. Keyboard-local y is overlay y minus (screenHeight
     * - keyboard height) plus getKeyboardOffset, so with a 2000 px screen, an 800 px keyboard and
     * no offset, a touch at y 1500 tests y 300. Returns 0 when there is no keyboard or it has no
     * height yet.
     */
    private int keyAt(MotionEvent event) {
        if (this.ime.softKeyboard == null) {
            return 0;
        } else {
            float rawX = event.getX();
            float rawY = event.getY();
            int height = this.ime.softKeyboard.getHeight();
            if (height <= 0) {
                return 0;
            } else {
                int yOffset = this.screenHeight - height;
                float adjustedY = rawY - yOffset + (float) this.getKeyboardOffset();
                int code = this.ime.softKeyboard.currentKeymap.hitTest(rawX, adjustedY);
                if (this.ime.softKeyboard.getCurrentKeymapId() != 10 && this.ime.softKeyboard.getCurrentKeymapId() != 4) {
                    return code;
                } else {
                    // Digit keys of the numeric keymaps map to their digit
                    switch (code) {
                        case 98:
                            return 2;
                        case 101:
                            return 3;
                        case 104:
                            return 4;
                        case 107:
                            return 5;
                        case 110:
                            return 6;
                        case 113:
                            return 7;
                        case 117:
                            return 8;
                        case 120:
                            return 9;
                        default:
                            return code;
                    }
                }
            }
        }
    }

    /**
     * Handles touches on the candidate list built into the current keymap, using the same y
     * conversion as keyAt. Returns true when the touch presses a list item, or when the keyboard
     * has no height and the touch is swallowed, and false otherwise. Labels are spoken with "、"
     * between characters, so "ab" becomes "a、b", on down and up; for moves the label is spoken
     * only when it differs from lastCommitted.
     */
    private boolean handleSymbolTouch(MotionEvent event) {
        float rawX = event.getX();
        float rawY = event.getY();
        int height = this.ime.softKeyboard.getHeight();
        if (height <= 0) {
            return true;
        } else {
            int yOffset = this.screenHeight - height;
            float adjustedY = rawY - yOffset + (float) this.getKeyboardOffset();
            KeymapState state = this.ime.softKeyboard.currentKeymap;
            if (state != null && state.candidateList != null && state.inCandidateArea((int) rawX, (int) adjustedY)) {
                CandidateList list = state.candidateList;
                list.onTouchDown((int) rawX, (int) adjustedY);
                int idx = list.getPressedIndex();
                if (idx >= 0) {
                    String label = list.getLabel(idx);
                    if (label != null && label.length() > 0) {
                        int i;
                        StringBuffer sb;
                        char[] ch;
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                            sb = new StringBuffer();
                            if (label != null && label.length() != 0) {
                                ch = label.toCharArray();

                                for (i = 0; i < ch.length; ++i) {
                                    sb.append(ch[i]);
                                    if (i != ch.length - 1) {
                                        sb.append('、');
                                    }
                                }

                                Speaker.speakText(this.ime, sb.toString(), 0);
                            }
                        }

                        if (this.lastCommitted == null || !label.equals(this.lastCommitted)) {
                            this.vibrateFor(6);
                            this.lastCommitted = label;
                            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_DOWN) {
                                sb = new StringBuffer();
                                if (this.lastCommitted != null || this.lastCommitted.length() != 0) {
                                    ch = this.lastCommitted.toCharArray();

                                    for (i = 0; i < ch.length; ++i) {
                                        sb.append(ch[i]);
                                        if (i != ch.length - 1) {
                                            sb.append('、');
                                        }
                                    }

                                    Speaker.speakText(this.ime, sb.toString(), 0);
                                }
                            }
                        }
                    }

                    // Only a lift presses the item: a synthetic down at the local point and then
                    // the real event moved there go to the keyboard, after which the candidate
                    // highlight is reset and spoken.
                    if (event.getAction() == 1) {
                        MotionEvent down = MotionEvent.obtain(event);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        down.setLocation(rawX, adjustedY);
                        this.ime.softKeyboard.dispatchTouchEvent(down);
                        event.setLocation(rawX, adjustedY);
                        this.ime.softKeyboard.dispatchTouchEvent(event);
                        this.refreshCandidateHighlight();
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * This maps a touch on the strip just above the keyboard to one of six function slots, 0 to 5.
     * The strip's height is taken from pageRects[4], so the accepted local y range is [-height,
     * 0). Slots exist only while the more-candidates popup is hidden and there are no candidates;
     * otherwise, or with no slots, the result is -1.
     */
    private int candidateIndexAt(float x, float y) {
        // No slots until a bar in page mode was laid out (CandidateDrawer builds pageRects only
        // then): a keyboard started on a keymap without a bar, such as a number field's keypad, or
        // with hard keys (dictType 2) has none, as isInKeyboardArea also allows.
        if (CandidateDrawer.pageRects == null) {
            return -1;
        }
        int candHeight = -(CandidateDrawer.pageRects[4].bottom - CandidateDrawer.pageRects[4].top);
        float adjustedY = this.toLocalY(y);
        if (this.ime.getMoreCandWordView().isShowing()) {
            return -1;
        } else if (this.ime.candidateView.getCandHandler().itemCount > 0) {
            return -1;
        } else {
            for (int i = 0; i < 6; ++i) {
                // Slot edges are exclusive, so a touch exactly on a rectangle's left or right x
                // matches no slot.
                if (CandidateDrawer.pageRects[i] != null && adjustedY >= (float) candHeight && adjustedY < 0.0F && x > (float) CandidateDrawer.pageRects[i].left && x < (float) CandidateDrawer.pageRects[i].right) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * True when local y lies from minus the height of pageRects[1], which lets the strip above the
     * keyboard count, up to the keyboard plus candidate view height; x is not checked. With a 90
     * px strip, an 800 px keyboard and a 100 px candidate view the range is [-90, 900].
     */
    private boolean isInKeyboardArea(float x, float y) {
        int keyboardHeight = this.ime.softKeyboard.getHeight();
        int candHeight = this.ime.candidateView == null ? 0 : this.ime.candidateView.getHeight();
        float adjustedY = this.toLocalY(y);
        int overlap = CandidateDrawer.pageRects != null && CandidateDrawer.pageRects[1] != null ? CandidateDrawer.pageRects[1].bottom - CandidateDrawer.pageRects[1].top : 0;
        return adjustedY >= -((float) overlap) && adjustedY <= (float) (keyboardHeight + candHeight);
    }

    /**
     * Same test as isInKeyboardArea without the strip above: local y in [0, keyboard height +
     * candidate view height].
     */
    private boolean isInCandidateArea(float x, float y) {
        int keyboardHeight = this.ime.softKeyboard.getHeight();
        int candHeight = this.ime.candidateView == null ? 0 : this.ime.candidateView.getHeight();
        float adjustedY = this.toLocalY(y);
        return adjustedY >= 0.0F && adjustedY <= (float) (keyboardHeight + candHeight);
    }

    /**
     * True when the touch is more than host.mOffset dp above the keyboard top; with 20 dp at
     * density 2, a local y of -41 qualifies but -40 does not.
     */
    private boolean isAboveKeyboard(float x, float y) {
        float adjustedY = this.toLocalY(y);
        float offset = (float) this.dpToPx(this.ime, this.host.mOffset);
        return !(adjustedY + offset >= 0.0F);
    }

    /**
     * Returns 0 without a keyboard or its height, so the area tests then treat every touch as on
     * the keyboard's top edge: inside both areas and, for a non-negative host.mOffset, not above
     * it.
     */
    private float toLocalY(float y) {
        if (this.ime.softKeyboard == null) {
            return 0.0F;
        } else {
            int height = this.ime.softKeyboard.getHeight();
            if (height <= 0) {
                return 0.0F;
            } else {
                int yOffset = this.screenHeight - height;
                return y - yOffset + (float) this.getKeyboardOffset();
            }
        }
    }

    /**
     * Passes a candidate's text on. With sendDirect it drops the host's pending messages 1 and 2,
     * stores the text in host.pendingText and posts message 1 to the host's handler; otherwise it
     * cancels the service's cursorTask and speaks the text with speakText mode 1. A null value
     * does nothing.
     */
    public void commitCandidate(CandidateDrawer drawer, int index) {
        String text = drawer.items[index].value;
        if (text != null) {
            Log.d("TAG", text);
            if (this.sendDirect) {
                this.host.removeMessagesOf(1);
                this.host.removeMessagesOf(2);
                this.host.pendingText = text;
                this.host.mHandler.sendEmptyMessage(1);
            } else {
                if (this.ime.cursorTask != null) {
                    this.ime.cursorTask.cancel();
                }

                Speaker.speakText(this.ime, text, 1);
            }
        }
    }

    /**
     * deltaX and deltaY are start minus end, so positive values mean the finger moved left or up.
     * Two-finger flings reach handleFling only when no candidates are shown, and are consumed
     * either way. One-finger flings need more than 120 px on the dominant axis; the cursor
     * branches return at once, and only branches that fall through announce the current candidate
     * at the end.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pointerCount) {
        float deltaX = e1.getX() - e2.getX();
        float deltaY = e1.getY() - e2.getY();
        CandidateDrawer drawer;
        if (pointerCount == 2) {
            drawer = this.ime.candidateView.getCandHandler();
            if (drawer == null || drawer.itemCount <= 0) {
                this.handleFling(e1, e2, velocityX, velocityY);
            }

            return true;
        } else {
            boolean handled = false;
            drawer = this.ime.candidateView.getCandHandler();
            int fnIndex;
            if (Math.abs(deltaX) < Math.abs(deltaY)) {
                // Upward fling. With no candidates it finishes the voice composition when voice
                // input is active, steps backward in edit mode when there is text, and otherwise
                // records and toggles a keyboard input setting; with candidates it speaks "清空候选"
                // (clear candidates) and clears them.
                if (deltaY > 120.0F) {
                    handled = true;
                    this.vibrateFor(2);
                    if (drawer == null || drawer.itemCount <= 0) {
                        if (this.ime.candidateView != null) {
                            if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                                this.finishComposition();
                                return true;
                            }

                            if (editing && !TextUtils.isEmpty(this.ime.getEText().text)) {
                                this.moveBackward(false);
                                return true;
                            }

                            // Uses toggle slot 0 when the keyboard's last function key sits at
                            // index ImeHelper.keyCodes[0], slot 1 otherwise; the slot records the
                            // current inputMethod, bit 0 of that key's KeyboardState flag is set
                            // when it is 2 and cleared otherwise, and handleKeyPress gets slot +
                            // 1.
                            fnIndex = ImeHelper.keyCodes[0];
                            byte toggled = (byte) (ImeHelper.keyboard.keyIndexOf(ImeHelper.keyboard.lastFnKey) == fnIndex ? 1 : 0);
                            if (toggled == 1) {
                                gestureFlags[0] = ImeHelper.keyboard.inputMethod;
                                if (gestureFlags[0] == 2) {
                                    KeyboardState.keyFlags[ImeHelper.keyCodes[0]] |= 1;
                                } else {
                                    KeyboardState.keyFlags[ImeHelper.keyCodes[0]] &= 0xfe;
                                }
                            } else {
                                gestureFlags[1] = ImeHelper.keyboard.inputMethod;
                                if (gestureFlags[1] == 2) {
                                    KeyboardState.keyFlags[ImeHelper.keyCodes[1]] |= 1;
                                } else {
                                    KeyboardState.keyFlags[ImeHelper.keyCodes[1]] &= 0xfe;
                                }
                            }

                            ImeGlobals.featureFlags.incrementSecondaryShort((short) 112);
                            ImeHelper.handleKeyPress(toggled + 1);
                            this.ime.imeController.finishComposing(118);
                            this.ime.candidateView.inputHandlerUpdate();
                            return true;
                        }
                    } else if (this.ime.softKeyboard != null && this.ime.softKeyboard.controller != null) {
                        Speaker.speakText(this.ime, "清空候选", 0);
                        this.ime.softKeyboard.controller.handleClearKey();
                    }
                } else if (deltaY < -120.0F) {
                    handled = true;
                    this.vibrateFor(2);
                    if ((drawer == null || drawer.itemCount <= 0) && this.ime.candidateView != null) {
                        if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                            this.ime.imeController.inputSession.hideVoiceInput();
                            Speaker.speakText(this.ime, this.ime.getResources().getString(R.string.voice_input_closed), 0);
                            return true;
                        }

                        if (editing && !TextUtils.isEmpty(this.ime.getEText().text)) {
                            this.moveForward(false);
                            return true;
                        }

                        this.ime.imeController.finishComposing(3);
                        this.ime.candidateView.inputHandlerUpdate();
                        return true;
                    }

                    this.ime.handle4WayKey(20);
                }
            } else if (deltaX > 120.0F) {
                handled = true;
                this.vibrateFor(1);

                if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                    this.deleteSelected();
                    return true;
                }

                if (drawer != null && drawer.itemCount > 0) {
                    this.ime.handle4WayKey(21);
                } else {
                    if (this.ime.getCursorState() >= 0) {
                        if (this.ime.chatSource != null && this.ime.isWeChat) {
                            // fnIndex is reused here for the chat source's maximum match length
                            // and later as the length counter of the search loops.
                            fnIndex = this.ime.chatSource.maxMatchLength;
                            int minLen = this.ime.chatSource.minMatchLength;
                            if (fnIndex > 0 && minLen > 0) {
                                ExtractedText ext = this.ime.getEText();
                                String text = ext.text.toString();
                                // A known preceding entry is crossed in one go: key length minus
                                // one left events here plus the single one sent below, with the
                                // anchor moved back by the whole key; without one the anchor
                                // becomes the cursor minus one, floored at 0.
                                if (this.selectionAnchor > 0 && this.prevToken != null) {
                                    int step = this.prevToken.getKey().length() - 1;

                                    for (int i = 0; i < step; ++i) {
                                        this.ime.sendDownUpKeyEvents(21);
                                    }

                                    this.selectionAnchor -= this.prevToken.getKey().length();
                                } else {
                                    this.selectionAnchor = ext.selectionStart - 1;
                                    if (this.selectionAnchor < 0) {
                                        this.selectionAnchor = 0;
                                    }
                                }

                                this.prevToken = null;
                                this.nextToken = this.ime.chatSource.findFollowingMatch(this.selectionAnchor, ext.text.toString(), false);
                                // Looks for the entry ending at the anchor, skipped when the
                                // character before it is a space (code 32). With the anchor
                                // between the min and max lengths, lengths stop before reaching
                                // past position 0 and the first match ends the loop; with the
                                // anchor past max, every length fits and the first match is kept.
                                if (this.selectionAnchor >= minLen && this.selectionAnchor <= fnIndex) {
                                    if (text.charAt(this.selectionAnchor - 1) != 32) {
                                        for (fnIndex = this.ime.chatSource.minMatchLength; fnIndex <= this.ime.chatSource.maxMatchLength && this.selectionAnchor - fnIndex >= 0; ++fnIndex) {
                                            String token = text.substring(this.selectionAnchor - fnIndex, this.selectionAnchor);
                                            if (this.prevToken == null) {
                                                this.prevToken = this.ime.chatSource.findEntry(token);
                                            }

                                            if (this.prevToken != null) {
                                                break;
                                            }
                                        }
                                    }
                                } else if (this.selectionAnchor > fnIndex && text.charAt(this.selectionAnchor - 1) != 32) {
                                    for (fnIndex = this.ime.chatSource.minMatchLength; fnIndex <= this.ime.chatSource.maxMatchLength; ++fnIndex) {
                                        String token = text.substring(this.selectionAnchor - fnIndex, this.selectionAnchor);
                                        if (this.prevToken == null) {
                                            this.prevToken = this.ime.chatSource.findEntry(token);
                                        }
                                    }
                                }
                            }
                        }

                        this.ime.sendDownUpKeyEvents(21);
                    }

                    this.ime.startCursorTimer(0, 0L);
                    return true;
                }
            } else if (deltaX < -120.0F) {
                handled = true;
                this.vibrateFor(1);

                if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                    this.speakSelection();
                    return true;
                }

                if (drawer != null && drawer.itemCount > 0) {
                    this.ime.handle4WayKey(22);
                } else {
                    fnIndex = this.ime.getCursorState();
                    if (fnIndex <= 0 && fnIndex != -2) {
                        if (this.ime.chatSource != null && this.ime.isWeChat) {
                            this.updateWordAtCursor();
                        }

                        this.cancelPendingTap();
                        this.ime.sendDownUpKeyEvents(22);
                    }

                    this.ime.startCursorTimer(0, 0L);
                    return true;
                }
            }

            if (handled) {
                this.speakHighlightedCandidate();
            }

            return handled;
        }
    }

    public void setSpeakOnLongPress(boolean enabled) {
        this.speakOnLongPress = enabled;
    }

    /**
     * Copies the selection to the clipboard only in edit mode with a non-empty range and the
     * cursor at selectEnd; the substring runs from the smaller bound to the larger, so bounds 9
     * and 4 copy characters 4 to 8. With notify true the selection is cleared afterwards, even
     * when nothing was copied, unless the cursor check returned early.
     */
    public void copySelection(boolean notify) {
        ExtractedText ext = this.ime.getEText();
        if (editing && this.selectEnd != this.selectStart) {
            if (this.ime.getEText().selectionStart != this.selectEnd) {
                return;
            }

            if (TextUtils.isEmpty(ext.text)) {
                Speaker.speakText(this.ime, "请先选择内容后再进行复制", 0);
            } else {
                String text = ext.text.toString().substring(Math.min(this.selectEnd, this.selectStart), Math.max(this.selectEnd, this.selectStart));
                TextUtil.setClipBoard(text, this.ime);
                if (notify) {
                    Speaker.speakText(this.ime, "已复制", 0);
                }
            }
        }

        if (notify) {
            this.resetSelection();
        }
    }

    @Override
    public boolean onSingleTap(MotionEvent event, int pointerCount) {
        if (!this.isInKeyboardArea(event.getX(), event.getY())) {
            Speaker.speakText(this.ime, "|||", 0);
        }

        return super.onSingleTap(event, pointerCount);
    }

    /**
     * Builds the spoken label for a key code. Codes below 983040 are characters: 131074 reads "数字"
     * (digits), on keymaps 10 and 4 the digit-key codes become 1 to 9, and anything else is cast
     * to a char, so 97 reads "a". Codes from 983040 up are function keys chosen by their low 16
     * bits, e.g. 983079 & 0xffff = 39 for the enter key and 983076 gives 36 for delete; unknown
     * function keys give an empty string.
     */
    public String keyLabel(int keyCode) {
        StringBuilder sb = new StringBuilder();
        if (keyCode < 983040) {
            if (keyCode == 131074) {
                sb.append("数字");
            } else {
                if (this.ime.softKeyboard.getCurrentKeymapId() == 10 || this.ime.softKeyboard.getCurrentKeymapId() == 4) {
                    switch (keyCode) {
                        case 39:
                            keyCode = 1;
                            break;
                        case 98:
                            keyCode = 2;
                            break;
                        case 101:
                            keyCode = 3;
                            break;
                        case 104:
                            keyCode = 4;
                            break;
                        case 107:
                            keyCode = 5;
                            break;
                        case 110:
                            keyCode = 6;
                            break;
                        case 113:
                            keyCode = 7;
                            break;
                        case 117:
                            keyCode = 8;
                            break;
                        case 120:
                            keyCode = 9;
                    }

                    // After the remapping, 0 to 9 are appended as numbers and other codes as
                    // characters.
                    if (keyCode >= 0 && keyCode <= 9) {
                        sb.append(keyCode);
                    } else {
                        sb.append(String.valueOf((char) keyCode));
                    }
                } else {
                    sb.append(String.valueOf((char) keyCode));
                }

                return sb.toString();
            }
        } else {
            String label;
            switch (keyCode & 0xffff) {
                case 1:
                    label = "符号";
                    break;
                case 4:
                    label = "返回";
                    break;
                case 6:
                    if (this.ime.candidateView.getCandHandler().itemCount == 0) {
                        label = "数字";
                    } else {
                        label = "分词";
                    }
                    break;
                case 7:
                    label = "表情";
                    break;
                case 10:
                    label = "大写";
                    break;
                case 11:
                    // Case 11 depends on the service state's keyCode and two config flags; with
                    // keyCode 33 or 35 it reads "中文" (Chinese) when configFlags[14] is set,
                    // otherwise caps lock.
                    if (this.ime.imeState.keyCode != 33 && this.ime.imeState.keyCode != 35) {
                        if (ImeGlobals.configFlags[2]) {
                            label = "小写";
                        } else {
                            label = "大写锁定";
                        }
                    } else if (ImeGlobals.configFlags[14]) {
                        label = "中文";
                    } else {
                        label = "大写锁定";
                    }
                    break;
                case 15:
                    label = "中文";
                    break;
                case 16:
                    label = "英文";
                    break;
                case 25:
                    // "开启" (on) or "关闭" (off) goes before "联想" (prediction), so with capsState 0
                    // the key reads "开启联想".
                    label = "联想";
                    sb.append(this.ime.imeState.capsState == 0 ? "开启" : "关闭");
                    break;
                case 36:
                    label = "删除";
                    break;
                case 38:
                    label = "空格";
                    break;
                case 39:
                    // The low byte of imeOptions is the editor's action; with an empty candidate
                    // list the enter key is named after it (2 go, 3 search, 4 send, 5 next, 6
                    // done, otherwise enter), while candidates or a missing drawer make it "提交英文"
                    // (commit English).
                    int mode = this.ime.imeOptions & 255;
                    CandidateDrawer drawer = this.ime.candidateView.getCandHandler();
                    if (drawer != null && drawer.itemCount <= 0) {
                        switch (mode) {
                            case 2:
                                label = "前往";
                                break;
                            case 3:
                                label = "搜索";
                                break;
                            case 4:
                                label = "发送";
                                break;
                            case 5:
                                label = "下一项";
                                break;
                            case 6:
                                label = "完成";
                                break;
                            default:
                                label = "回车";
                        }
                    } else {
                        label = "提交英文";
                    }
                    break;
                default:
                    return sb.toString();
            }

            sb.append(label);
        }

        return sb.toString();
    }

    /**
     * Executes rotor item 0 to 13; other indices do nothing. Item 7 clears the service's
     * firstCandidate flag before jumping to the text start, and items 10 to 12 use this class's
     * edit-mode, copy and cut handling.
     */
    public void runRotorAction(int action) {
        switch (action) {
            case 0:
                this.ime.pasteVerifyCode();
                return;

            case 1:
                ImeActions.speakCurrentCandidate(this.ime);
                return;

            case 2:
                ImeActions.uploadCloudText(this.ime);
                return;

            case 3:
                ImeActions.copyAllText(this.ime);
                return;

            case 4:
                ImeActions.clearAllText(this.ime);
                return;

            case 5:
                ImeActions.pasteFromClipboard(this.ime);
                return;

            case 6:
                ImeActions.openImeConfig(this.ime);
                return;

            case 7:
                this.ime.firstCandidate = false;
                ImeActions.moveCursorToStart(this.ime);
                return;

            case 8:
                ImeActions.openClipActivity(this.ime);
                return;

            case 9:
                ImeActions.pasteCloudText(this.ime);
                return;

            case 10:
                this.toggleEditMode();
                return;

            case 11:
                this.copySelection(true);
                return;

            case 12:
                this.cutSelection();
                return;

            case 13:
                ImeActions.moveCursorToEnd(this.ime);
        }

    }

    @Override
    public boolean onTap(MotionEvent event, int pointerCount) {
        if (this.host.hoverListenerSet &&
                this.isDoubleTap(
                        this.host.getLastHoverEvent(),
                        event)) {
            return this.onDoubleTap(event);
        }
        return this.handleTap(event);
    }

    /**
     * Plays a SoundPlayer cue by type: 1 enter, 2 delete, 3 key click, 5 shift, 6 pressed, 7
     * space; 4 and unknown types are silent, and nothing here vibrates.
     */
    public void vibrateFor(int type) {
        switch (type) {
            case 1:
                this.feedback.playEnter();
                return;

            case 2:
                this.feedback.playDelete();
                return;

            case 3:
                this.feedback.playKeyClick();
                return;

            case 4:
            default:
                return;

            case 5:
                this.feedback.playShift();
                return;

            case 6:
                this.feedback.playPressed();
                return;

            case 7:
                this.feedback.playSpace();
        }

    }

    /**
     * Resets per-session state when the overlay closes: selection, edit mode, suppressDown, the
     * symbol popup, and textLength, so the next segment move re-splits the text unless it is
     * empty.
     */
    public void close() {
        this.selectStart = this.selectEnd = -1;
        this.selecting = false;
        editing = false;
        this.textLength = 0;
        this.suppressDown = false;
        if (this.symbolPopup != null) {
            this.symbolPopup.dismiss();
            this.symbolPopup = null;
        }
    }

    @Override
    public boolean handleTap(MotionEvent event) {
        this.mHandler.removeMessages(1001);
        this.mHandler.removeMessages(1002);
        this.host.gestureRecognizer.setIsLongpressEnabled(true);
        if (this.rotorView != null && this.rotorView.isShowRotor()) {
            this.rotorView.onTouchEvent(event);
            return true;
        } else {
            VoiceInputController input = this.ime.imeController.inputSession;
            if (input != null && VoiceInputController.voiceActive) {
                if (this.longPressArmed) {
                    this.longPressArmed = false;
                    this.scrollHintShown = false;
                    // A lift more than 200 px above where the hold began cancels recognition
                    // before voice input is hidden; a shorter slide only hides it.
                    if ((float) this.startY - event.getY() > 200.0F) {
                        input.cancelRecognition();
                    }

                    input.hideVoiceInput();
                }

                return true;
            } else {
                MoreCandidateWordView popupView = this.ime.getMoreCandWordView();
                if (!this.isInKeyboardArea(event.getX(), event.getY())) {
                    return true;
                } else {
                    this.vibrateFor(6);
                    int keyCode;
                    String label;
                    int idx;
                    if (popupView.isShowing()) {
                        // The popup path reuses the point stored by onDown or onScroll, converted
                        // with the popup's own height instead of the keyboard's; over its
                        // candidate list an up and then a down are dispatched so the pressed label
                        // can be read.
                        float origX = this.lastTouchPoint.x;
                        float origY = this.lastTouchPoint.y;
                        keyCode = popupView.getHeight();
                        idx = this.screenHeight - keyCode;
                        origY = origY - (float) idx + (float) this.getKeyboardOffset();
                        MotionEvent shifted = MotionEvent.obtain(event);
                        shifted.setLocation(origX, origY);
                        MoreKeymapPanel panel = popupView.getKeyMapCand();
                        label = null;
                        if (panel.inCandidates) {
                            MotionEvent up = MotionEvent.obtain(shifted);
                            up.setAction(1);
                            popupView.dispatchTouchEvent(up);
                            shifted.setAction(0);
                            popupView.dispatchTouchEvent(shifted);
                            idx = panel.candidateList.getPressedIndex();
                            if (idx >= 0) {
                                label = panel.candidateList.getLabel(idx);
                            }

                            if (label != null) {
                                Speaker.speakText(this.ime, label, 0);
                            }
                        }

                        // On API 23 and later, popup keys 5 and 6 page the panel back and forward
                        // by one, keeping rowCounter within [0, rowLimit - 1] and loading the
                        // current page and the one after it.
                        if (Build.VERSION.SDK_INT >= 23) {
                            short pressedFunction = popupView.getKeyMapCand().currentKey;
                            if (pressedFunction == 5) {
                                if (panel.rowCounter > 0) {
                                    panel.rowCounter -= 1;
                                    panel.currentPageIndex = panel.rowCounter;
                                    panel.loadPage(panel.currentPage, panel.currentPageIndex);
                                    panel.loadPage(panel.nextPage, panel.currentPageIndex + 1);
                                }
                            } else if (pressedFunction == 6 && panel.rowCounter < panel.rowLimit - 1) {
                                panel.rowCounter += 1;
                                panel.currentPageIndex = panel.rowCounter;
                                if (panel.currentPageIndex == panel.rowLimit) {
                                    panel.currentPageIndex = panel.rowLimit - 1;
                                }

                                panel.loadPage(panel.currentPage, panel.currentPageIndex);
                                panel.loadPage(panel.nextPage, panel.currentPageIndex + 1);
                            }
                        }

                        MotionEvent up = MotionEvent.obtain(shifted);
                        up.setAction(1);
                        popupView.dispatchTouchEvent(up);
                        // The popup item last spoken is repeated on lift and forgotten, except
                        // over popup key 7.
                        if (this.lastCommitted != null && this.lastCommitted.length() > 0 && popupView.getKeyMapCand().currentKey != 7) {
                            Speaker.speakText(this.ime, this.lastCommitted, 0);
                            this.lastCommitted = null;
                        }

                        return true;
                    } else {
                        this.hitKeyIndex = this.candidateIndexAt(event.getX(), event.getY());
                        if (this.hitKeyIndex != -1) {
                            this.runSwipeAction();
                            return true;
                        } else if (this.handleSymbolTouch(event)) {
                            return true;
                        } else {
                            // When no key lies under the lift or none was announced, a lift more
                            // than 50 px from the announced point on either axis returns false
                            // instead of replaying the key.
                            if (this.keyAt(event) == 0 || this.pressedKeyCode == 0) {
                                keyCode = (int) (this.lastTouchPoint.x - event.getX());
                                idx = (int) (this.lastTouchPoint.y - event.getY());
                                if (Math.abs(keyCode) > 50 || Math.abs(idx) > 50) {
                                    return false;
                                }
                            }

                            label = this.keyLabel(this.pressedKeyCode);
                            boolean enterKey = label.equals(this.ime.getResources().getString(R.string.key_label_enter));
                            // The enter key and key 983079 are not announced again on lift; every
                            // other key repeats its label.
                            if (!enterKey && this.pressedKeyCode != 983079) {
                                Speaker.speakText(this.ime, label, 0);
                            }

                            CandidateDrawer drawer = this.ime.candidateView.getCandHandler();
                            // deletePressed ends up true for delete, enter and the "，"/"。" keys
                            // and false otherwise; only a false value lets the cursor timer start
                            // after the press.
                            boolean deletePressed;
                            short selectedIndex;
                            if (label.equals(this.ime.getResources().getString(R.string.key_label_delete))) {
                                deletePressed = true;
                                if (drawer == null || drawer.itemCount > 0) {
                                    selectedIndex = drawer == null ? -1 : drawer.selectedIndex;
                                    if (selectedIndex >= 0) {
                                        String candidateText = drawer.items[selectedIndex].value;
                                        if (candidateText != null) {
                                            Speaker.speakText(this.ime, candidateText, 0);
                                        }
                                    }
                                }
                            } else if (label.equals("提交英文")) {
                                deletePressed = false;
                                CandidateView cv = this.ime.candidateView;
                                if (cv.isShown()) {
                                    ImeController imeController = cv.controller;
                                    if (imeController != null) {
                                        Speaker.speakText(this.ime, imeController.queryText, 0);
                                    }
                                }
                            } else if (label.equals(this.ime.getString(R.string.key_label_enter))) {
                                deletePressed = true;
                                ExtractedText ext = this.ime.getEText();
                                // Enter with no candidates and a selection ending at the cursor
                                // deletes the selection instead of pressing enter.
                                if ((drawer == null || drawer.itemCount <= 0) && this.selectEnd != this.selectStart && !TextUtils.isEmpty(ext.text) && ext.selectionStart == this.selectEnd) {
                                    this.deleteSelection(true);
                                    return true;
                                }

                                if (this.selecting) {
                                    return true;
                                }

                                // When one of the service's chat-app flags is set and a
                                // chat-source entry key ends at the cursor, all but one of its
                                // characters are deleted before the key press is replayed.
                                if ((this.ime.isQQ || this.ime.isWeChat) && this.ime.chatSource != null && this.ime.chatSource.minMatchLength > 0) {
                                    EmojiEntry match = this.ime.chatSource.findPrecedingMatch(ext.selectionStart, ext.text.toString(), false);
                                    if (match != null) {
                                        InputConnection ic = this.ime.getCurrentInputConnection();
                                        ic.deleteSurroundingText(match.getKey().length() - 1, 0);
                                    }
                                }
                            } else if (label.matches("，|。")) {
                                deletePressed = true;
                            } else {
                                // Key 983079 after its 1002 timer fired commits "\n " and then
                                // sends Android key code 67 (KEYCODE_DEL) instead of replaying the
                                // key.
                                if (this.pressedKeyCode != 983079 || !this.pendingNewline) {
                                    deletePressed = false;
                                } else {
                                    this.ime.getCurrentInputConnection().commitText("\n ", 1);
                                    Speaker.speakText(this.ime, "换行", 0);
                                    this.ime.sendDownUpKeyEvents(67);
                                    this.pendingNewline = false;
                                    return true;
                                }
                            }

                            // Replays the press at the remembered point: a synthetic down plus the
                            // real event, both moved to keyboard-local coordinates, so the
                            // keyboard fires the announced key even if the finger drifted.
                            MotionEvent down = MotionEvent.obtain(event);
                            float origX = this.lastTouchPoint.x;
                            float origY = this.lastTouchPoint.y;
                            down.setAction(0);
                            origY = this.toLocalY(origY);
                            down.setLocation(origX, origY);
                            this.ime.softKeyboard.dispatchTouchEvent(down);
                            event.setLocation(origX, origY);
                            this.ime.softKeyboard.dispatchTouchEvent(event);
                            // After a delete, a first candidate with index -10 makes the keyboard
                            // controller clear the candidates as well.
                            if (label.equals(this.ime.getResources().getString(R.string.key_label_delete)) && this.ime.candidateView.getCandHandler() != null && this.ime.candidateView.getCandHandler().itemCount > 0 && this.ime.candidateView.getCandHandler().items[0].index == -10 && this.ime.softKeyboard != null && this.ime.softKeyboard.controller != null) {
                                this.ime.softKeyboard.controller.handleClearKey();
                            }

                            this.refreshCandidateHighlight();
                            // Cursor timer 6 starts only after a press other than delete, enter or
                            // the two punctuation keys, with an empty candidate list, while the
                            // service state's keyCode is 35.
                            if (this.ime.imeState.keyCode == 35 && !deletePressed && drawer != null && drawer.itemCount <= 0) {
                                this.ime.startCursorTimer(6);
                            }

                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the rotor view and its listener; both callbacks act only while
     * ImeService.rotorEnabled is false, and both play the space cue in every case. Selecting an
     * item runs its action and dismisses the rotor; a dismissal closes the popup only when the
     * view is on screen.
     */
    protected void initRotor() {
        this.rotorView = new RotorView(this.ime);
        this.rotorView.setOnRotorUpListener(new RotorView.RotorListener() {
            @Override
            public void onRotorSelected(int index) {
                if (KeyboardTouchHandler.this.rotorView != null && KeyboardTouchHandler.this.rotorPopup != null && !ImeService.rotorEnabled) {
                    KeyboardTouchHandler.this.runRotorAction(index);
                    KeyboardTouchHandler.this.dismissRotor();
                }

                if (KeyboardTouchHandler.this.feedback != null) {
                    KeyboardTouchHandler.this.feedback.playSpace();
                }

            }

            @Override
            public void onRotorDismissed() {
                if (KeyboardTouchHandler.this.rotorView != null && KeyboardTouchHandler.this.rotorPopup != null && KeyboardTouchHandler.this.rotorView.isShown() && !ImeService.rotorEnabled) {
                    KeyboardTouchHandler.this.dismissRotor();
                }

                if (KeyboardTouchHandler.this.feedback != null) {
                    KeyboardTouchHandler.this.feedback.playSpace();
                }

            }
        });
        this.rotorView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Drops the view along with the popup, so showRotor has to build a new one through initRotor,
     * and rotorView checks elsewhere see null until then.
     */
    public void dismissRotor() {
        if (this.rotorPopup != null) {
            this.rotorPopup.dismiss();
        }

        this.rotorPopup = null;
        this.rotorView = null;
    }

    /**
     * Copies without notify so the selection is still set for deleteSelection, which then clears
     * it; both steps need the cursor at selectEnd.
     */
    public void cutSelection() {
        if (editing && selectEnd != selectStart) {
            copySelection(false);
            deleteSelection(false);
            Speaker.speakText(this.ime, "已剪切", 0);
        } else {
            Speaker.speakText(this.ime, "请选择要剪切的内容", 0);
        }
    }

    /**
     * Deletes the span the voice input inserted, endPos - startPos characters counted back from
     * the cursor; endPos is then set to startPos, so a second call finds an empty span and does
     * nothing.
     */
    public void deleteSelected() {
        ImeGlobals.isActive = true;
        int begin = VoiceInputController.startPos;
        int end = VoiceInputController.endPos;
        if (end > begin) {
            InputConnection ic = this.ime.getCurrentInputConnection();
            ic.deleteSurroundingText(end - begin, 0);
            Speaker.speakText(this.ime, this.ime.getResources().getString(R.string.voice_text_deleted), 0);
            VoiceInputController.endPos = begin;
        }

    }

    /**
     * Speaks the same span without changing it, reading endPos - startPos characters before the
     * cursor; positions 10 and 16 read the last 6 characters.
     */
    public void speakSelection() {
        ImeGlobals.isActive = true;
        int begin = VoiceInputController.startPos;
        int end = VoiceInputController.endPos;
        if (end > begin) {
            InputConnection ic = this.ime.getCurrentInputConnection();
            String seg = ic.getTextBeforeCursor(end - begin, 0).toString();
            Speaker.speakText(this.ime, seg, 0);
        }

    }

    /**
     * Finishes the composing text and restarts recognition only while the voice panel's state is
     * 5; any other state leaves voice input as it is.
     */
    public void finishComposition() {
        VoiceInputController input = this.ime.imeController.inputSession;
        ImeGlobals.isActive = true;
        VoiceInputPanel panel = (VoiceInputPanel) input.popupView.popupHandler;
        if (panel.state == 5) {
            this.ime.imeController.inputConnection.finishComposingText();
            input.restartRecognize(false);
        }
    }

    /**
     * Builds a new symbol panel on each call. Its callbacks commit a picked emoji, close by
     * dismissing the popup and turning touch exploration off, or send an Enter key event and then
     * close. When the view is not on screen, a full-screen popup with a transparent background is
     * prepared, touch exploration is turned on, and host message 7 is posted after 100 ms,
     * replacing any earlier pending one.
     */
    public void showSymbolPanel() {
        EmojiPanel emojiPanel = new EmojiPanel(this.ime);
        this.symbolView = emojiPanel.getView();
        this.symbolView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        emojiPanel.setCallback(new EmojiPanel.EmojiPanelListener() {
            @Override
            public void onEmojiPicked(String emoji) {
                KeyboardTouchHandler.this.ime.imeController.commitText(emoji);
            }

            @Override
            public void close() {
                if (KeyboardTouchHandler.this.symbolPopup != null) {
                    KeyboardTouchHandler.this.symbolPopup.dismiss();
                }

                KeyboardTouchHandler.this.symbolPopup = null;
                KeyboardTouchHandler.this.symbolView = null;
                KeyboardTouchHandler.this.host.sendTouchExplorationState(false);
            }

            @Override
            public void send() {
                KeyboardTouchHandler.this.ime.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
                this.close();
            }
        });
        if (!this.symbolView.isShown()) {
            this.symbolPopup = new SizedPopupWindow(this.symbolView, ScreenUtils.getWidth(this.ime), ScreenUtils.getHeight(this.ime));
            this.symbolPopup.setClippingEnabled(false);
            this.symbolPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (Build.VERSION.SDK_INT == 28) {
                this.symbolPopup.setWindowLayoutType(2038);
            }

            if (this.host.mHandler.hasMessages(7)) {
                this.host.mHandler.removeMessages(7);
            }
            this.ime.screenLayerManager.sendTouchExplorationState(true);
            this.host.mHandler.sendEmptyMessageDelayed(7, 100L);

        }
    }

    /**
     * Every overlay-to-keyboard conversion subtracts a view height from this value, so a stale
     * height shifts every hit test.
     */
    public void updateScreenHeight() {
        this.screenHeight = ScreenUtils.getHeight(this.ime);
    }

    /**
     * Drops a pending message 3 on the service's handler; cursor moves and key announcements call
     * this so that message does not fire after the finger has moved on.
     */
    public void cancelPendingTap() {
        if (this.ime.messageHandler.hasMessages(3)) {
            this.ime.messageHandler.removeMessages(3);
        }

    }

    public void resetSelection() {
        this.selectEnd = -1;
        this.selecting = false;
        this.selectStart = -1;
    }

    /**
     * Arms the line-break timer only for key 983079 with an empty candidate list: message 1002
     * fires after 2 × longPressDelay, four system long-press timeouts. A timer already pending is
     * kept, so the hold counts from the first touch on the key; any other key, or shown
     * candidates, cancel it and clear pendingNewline.
     */
    public void scheduleNewline() {
        if (this.ime.candidateView.getCandHandler() != null && this.ime.candidateView.getCandHandler().itemCount <= 0 && this.pressedKeyCode == 983079) {
            if (!this.mHandler.hasMessages(1002)) {
                this.mHandler.sendEmptyMessageDelayed(1002, (long) (longPressDelay * 2));
            }
        } else {
            this.mHandler.removeMessages(1002);
            this.pendingNewline = false;
        }

    }

    /**
     * Opens the rotor when its view is not on screen: rebuilds the view after a dismissal,
     * announces it, creates the popup through the host and posts host message 6 after 100 ms. The
     * long-press event is turned into a down in place and fed to the rotor so it follows the same
     * finger; without an event the rotor is shown directly.
     */
    public void showRotor(MotionEvent event) {
        this.host.rotorIndex = -1;
        if (this.rotorView == null) {
            this.initRotor();
        }

        if (!this.rotorView.isShown()) {
            Speaker.speakText(this.ime, this.ime.getString(R.string.rotor_opened), 0);
            this.rotorPopup = this.host.createPopup(this.rotorView);
            if (Build.VERSION.SDK_INT == 28) {
                this.rotorPopup.setWindowLayoutType(2038);
            }

            if (this.host.mHandler.hasMessages(6)) {
                this.host.mHandler.removeMessages(6);
            }

            this.host.mHandler.sendEmptyMessageDelayed(6, 100L);
            if (event != null) {
                event.setAction(0);
                this.rotorView.onTouchEvent(event);
            } else {
                this.rotorView.showRotor();
            }

        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        try {
            CandidateDrawer drawer;
            if (event.getPointerCount() == 2) {
                if (this.selecting) {
                    return true;
                }

                drawer = this.ime.candidateView.getCandHandler();
                if (!this.isInKeyboardArea(event.getX(), event.getY()) && (drawer == null || drawer.itemCount <= 0)) {
                    ImeActions.closeFullScreen(this.ime);
                    return true;
                }

                return false;
            } else {
                if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                    VoiceInputController input = this.ime.imeController.inputSession;
                    ImeGlobals.isActive = true;
                    input.pauseRecognition();
                    this.vibrateFor(3);
                    return true;
                }

                drawer = this.ime.candidateView.getCandHandler();
                if (!this.isInKeyboardArea(event.getX(), event.getY()) && editing && (drawer == null || drawer.itemCount <= 0)) {
                    if (!TextUtils.isEmpty(this.ime.getEText().text)) {
                        this.vibrateFor(3);
                        String clipboardText = "";
                        // The first double tap records selectStart at the cursor; the second
                        // records selectEnd and speaks the text between, so 3 and 8 announce
                        // "结束选择," (end selection) followed by characters 3 to 7.
                        if (this.selecting) {
                            this.selectEnd = this.ime.getEText().selectionStart;
                            String fullText = this.ime.getEText().text.toString();
                            clipboardText = fullText.substring(Math.min(this.selectEnd, this.selectStart), Math.max(this.selectEnd, this.selectStart));
                        } else {
                            this.selectStart = this.ime.getEText().selectionStart;
                        }

                        this.selecting = !this.selecting;
                        this.cancelPendingTap();
                        Speaker.speakText(this.ime, this.selecting ? "开始选择" : "结束选择," + clipboardText, 0);
                        return true;
                    }
                }

                if (!this.isInKeyboardArea(event.getX(), event.getY()) && (drawer == null || drawer.itemCount <= 0)) {
                    ImeActions.closeIme(this.ime);
                    return true;
                }

                // Confirmation applies when local y is outside [0, keyboard + candidate height]
                // and candidates exist or there is no drawer: handle4WayKey(23) is sent, and a
                // first candidate with index -10 also clears the candidate list and starts cursor
                // timer 6.
                if (!this.isInCandidateArea(event.getX(), event.getY()) && (drawer == null || drawer.itemCount > 0)) {
                    this.host.removeMessagesOf(1);
                    this.host.removeMessagesOf(2);
                    this.vibrateFor(3);
                    this.ime.handle4WayKey(23);
                    if (drawer != null && drawer.itemCount > 0 && drawer.items[0].index == -10) {
                        if (this.ime.softKeyboard != null && this.ime.softKeyboard.controller != null) {
                            this.ime.softKeyboard.controller.handleClearKey();
                        }

                        this.ime.startCursorTimer(6);
                        return true;
                    }

                    if (drawer != null && drawer.itemCount <= 0) {
                        this.ime.startCursorTimer(6);
                    }

                    this.refreshCandidateHighlight();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onDoubleTap(event);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        MoreCandidateWordView popupView = this.ime.getMoreCandWordView();
        if (event.getAction() == 1) {
            if (this.host.mHandler.hasMessages(0)) {
                this.host.mHandler.removeMessages(0);
            }

            if (this.candidateIndexAt(event.getX(), event.getY()) == -1) {
                return this.handleTap(event);
            }
        } else if (event.getAction() == 0) {
            if (popupView.isShowing()) {
                Message msg = new Message();
                msg.arg1 = popupView.getKeyMapCand().currentKey;
                msg.arg2 = 0;
                this.host.mHandler.sendMessageDelayed(msg, 2000L);
                return false;
            }

            // A second touch above the keyboard while candidates exist sets suppressDown, so the
            // following onDown skips the slot lookup.
            if (this.isAboveKeyboard(event.getX(), event.getY()) && this.ime.candidateView.getCandHandler().itemCount > 0) {
                this.suppressDown = true;
                return false;
            }

            int keyCode = this.keyAt(event);
            if (keyCode == 983076) {
                Message msg = new Message();
                msg.arg1 = keyCode;
                msg.arg2 = 1;
                this.host.mHandler.sendMessageDelayed(msg, 2000L);
            }
        }

        return super.onDoubleTapEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        this.pendingNewline = false;
        if (this.host.mHandler.hasMessages(2)) {
            this.host.mHandler.removeMessages(2);
        }

        this.scrollCount = 0;
        if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
            return true;
        } else {
            if (this.firstDownEvent != null) {
                this.firstDownEvent.recycle();
            }

            this.firstDownEvent = MotionEvent.obtain(event);
            if (this.startDownEvent != null) {
                this.startDownEvent.recycle();
            }

            this.startDownEvent = MotionEvent.obtain(event);
            this.stillTouch = true;
            this.doubleTapArmed = true;
            MoreCandidateWordView popupView = this.ime.getMoreCandWordView();
            if (!this.isInKeyboardArea(event.getX(), event.getY())) {
                this.host.gestureRecognizer.setIsLongpressEnabled(true);
                return true;
            } else {
                this.host.gestureRecognizer.setIsLongpressEnabled(false);
                if (!this.suppressDown) {
                    this.hitKeyIndex = this.candidateIndexAt(event.getX(), event.getY());
                    if (this.hitKeyIndex != -1) {
                        this.speakCurrentMode();
                        return false;
                    }
                }

                this.suppressDown = false;
                this.vibrateFor(6);
                if (popupView.isShowing()) {
                    float adjustedX = event.getX();
                    float adjustedY = event.getY();
                    this.lastTouchPoint.x = (int) event.getX();
                    this.lastTouchPoint.y = (int) event.getY();
                    // Popup coordinates use the popup's height in place of the keyboard's; a popup
                    // without height swallows the touch.
                    int offset = popupView.getHeight();
                    if (offset <= 0) {
                        return true;
                    } else {
                        int screenOffset = this.screenHeight - offset;
                        adjustedY = adjustedY - (float) screenOffset + (float) this.getKeyboardOffset();
                        MotionEvent clone = MotionEvent.obtain(event);
                        clone.setLocation(adjustedX, adjustedY);
                        popupView.dispatchTouchEvent(clone);
                        MoreKeymapPanel panel = popupView.getKeyMapCand();
                        String value = null;
                        // A grid cell takes precedence over the candidate list; over the list a
                        // lift is dispatched so the pressed index can be read.
                        CoreString touched = panel.getCellAtTouch();
                        if (touched != null) {
                            value = touched.value;
                        } else if (panel.inCandidates) {
                            clone.setAction(1);
                            popupView.dispatchTouchEvent(clone);
                            int idx = panel.candidateList.getPressedIndex();
                            if (idx >= 0) {
                                value = panel.candidateList.getLabel(idx);
                            }
                        }

                        if (value != null) {
                            this.lastCommitted = value;
                            Speaker.speakText(this.ime, value, 0);
                            return false;
                        } else {
                            String key = null;
                            // With no item under the finger the popup's function key is named; key
                            // 4 reads "取消锁定" or "锁定标点" (unlock or lock punctuation) according to
                            // configFlags[6], and key 7 also forgets lastCommitted.
                            switch (popupView.getKeyMapCand().currentKey) {
                                case 3:
                                    key = "返回";
                                    break;
                                case 4:
                                    key = ImeGlobals.configFlags[6] ? "取消锁定" : "锁定标点";
                                    break;
                                case 5:
                                    key = "向上翻页";
                                    break;
                                case 6:
                                    key = "向下翻页";
                                    break;
                                case 7:
                                    key = "删除";
                                    this.lastCommitted = null;
                            }

                            Speaker.speakText(this.ime, key, 0);
                            return false;
                        }
                    }
                } else if (this.isAboveKeyboard(event.getX(), event.getY())) {
                    return false;
                } else if (this.handleSymbolTouch(event)) {
                    return false;
                } else {
                    int keyCode = this.keyAt(event);
                    if (keyCode == 0) {
                        return false;
                    } else {
                        this.pressedKeyCode = keyCode;
                        this.lastTouchPoint.x = (int) event.getX();
                        this.lastTouchPoint.y = (int) event.getY();
                        String label = this.keyLabel(keyCode);
                        if (this.ime.messageHandler != null && this.ime.messageHandler.hasMessages(3)) {
                            this.ime.messageHandler.removeMessages(3);
                        }

                        Speaker.speakText(this.ime, "" + label, 0);
                        // Touching delete schedules 1001 only when speakOnLongPress is on and none
                        // is pending; any other key cancels it.
                        if (this.speakOnLongPress && TextUtils.equals(label, this.ime.getResources().getString(R.string.key_label_delete))) {
                            this.startY = (int) event.getY();
                            if (!this.mHandler.hasMessages(1001)) {
                                this.mHandler.sendEmptyMessageDelayed(1001, (long) longPressDelay);
                            }
                        } else {
                            this.mHandler.removeMessages(1001);
                        }

                        this.scheduleNewline();
                        return true;
                    }
                }
            }
        }
    }

    @Override
    public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {
    }

    /**
     * Cancels the line-break timer and resets the hold flags. Outside the keyboard it opens the
     * rotor; with the host's hover listener installed, only a hover-enter event goes on to the
     * shift cue and the base class, and any other returns at once.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        if (this.mHandler.hasMessages(1002)) {
            this.mHandler.removeMessages(1002);
        }

        this.longPressArmed = false;
        this.scrollHintShown = false;
        if (!this.isInKeyboardArea(event.getX(), event.getY())) {
            this.showRotor(event);
            if (this.host.hoverListenerSet &&
                    event.getAction() != MotionEvent.ACTION_HOVER_ENTER) {
                return;
            }
            this.vibrateFor(5);
        }

        super.onLongPress(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float adjustedY;
        if (this.rotorView != null && this.rotorView.isShowRotor()) {
            this.rotorView.dispatchTouchEvent(e2);
            return true;
        } else {
            if (this.ime.imeController.inputSession != null && VoiceInputController.voiceActive) {
                if (this.longPressArmed && (float) this.startY - e2.getY() > 200.0F && (!this.scrollHintShown || distanceY > 200.0F)) {
                    Speaker.speakText(this.ime, this.ime.getResources().getString(R.string.voice_slide_up_hint), 0);
                    this.scrollHintShown = true;
                }

                return true;
            } else {
                if (this.stillTouch) {
                    adjustedY = e2.getY();
                    int dx = (int) (e2.getX() - this.startDownEvent.getX());
                    int dy = (int) (adjustedY - this.startDownEvent.getY());
                    int distSq = dx * dx + dy * dy;
                    if (distSq > this.touchSlopSq) {
                        this.stillTouch = false;
                    }

                    // 400 is 20 squared, so moving more than 20 px from the down ends double-tap
                    // eligibility whatever the touch slop is.
                    if (distSq > 400) {
                        this.doubleTapArmed = false;
                    }
                }

                ++this.scrollCount;
                MoreCandidateWordView popupView = this.ime.getMoreCandWordView();
                // distanceX and distanceY are previous minus current position, so the sums grow
                // positive as the finger moves left or up.
                this.scrollDx = (int) ((float) this.scrollDx + distanceX);
                this.scrollDy = (int) ((float) this.scrollDy + distanceY);
                int offset = this.screenHeight - (this.ime.softKeyboard.getHeight() + this.ime.candidateView.getHeight());
                // Candidate paging needs the finger above the keyboard and candidate view, more
                // than 20 scroll steps, and the feature enabled. Each 100 px of accumulated travel
                // sends one navigation step; horizontal travel is checked first and resets both
                // sums, vertical travel resets only the y sum.
                if (e2.getY() < (float) offset && this.scrollCount > 20 && this.candidateScrollEnabled) {
                    CandidateDrawer drawer = this.ime.candidateView.getCandHandler();
                    if (drawer != null && drawer.itemCount > 0) {
                        if (this.scrollDx >= 100) {
                            this.vibrateFor(1);
                            this.scrollDx = 0;
                            this.scrollDy = 0;
                            this.ime.handle4WayKey(21);
                        } else if (this.scrollDx < -100) {
                            this.scrollDx = 0;
                            this.scrollDy = 0;
                            this.vibrateFor(1);
                            this.ime.handle4WayKey(22);
                        } else if (this.scrollDy < -100) {
                            this.scrollDy = 0;
                            this.vibrateFor(2);
                            this.ime.handle4WayKey(20);
                        } else if (this.scrollDy >= 100) {
                            this.scrollDy = 0;
                            this.vibrateFor(2);
                            this.ime.handle4WayKey(19);
                        }
                    }

                    // The selected candidate is announced only when its index differs from the one
                    // spoken last during paging.
                    short selIdx = drawer == null ? -1 : drawer.selectedIndex;
                    if (selIdx >= 0 && drawer.itemCount > 0 && this.lastCandIndex != selIdx) {
                        this.commitCandidate(drawer, selIdx);
                    }

                    this.lastCandIndex = selIdx;
                    return true;
                } else {
                    int candidateIdx = this.candidateIndexAt(e2.getX(), e2.getY());
                    if (candidateIdx != -1) {
                        // Entering a different function slot speaks its name, and pressedKeyCode
                        // becomes -1 so the next key reached is announced even if it is the one
                        // left earlier.
                        if (this.hitKeyIndex != candidateIdx) {
                            this.hitKeyIndex = candidateIdx;
                            this.pressedKeyCode = -1;
                            this.speakCurrentMode();
                        }

                        return true;
                    } else {
                        this.hitKeyIndex = -1;
                        if (!this.isInKeyboardArea(e2.getX(), e2.getY()) && !popupView.isShowing()) {
                            return true;
                        } else {
                            // Movement is measured from the previous processed point, which is
                            // then replaced; a step under 1 px on both axes changes nothing else.
                            int dxAbs = Math.abs((int) (e2.getX() - this.firstDownEvent.getX()));
                            int dyAbs = Math.abs((int) (e2.getY() - this.firstDownEvent.getY()));
                            if (this.firstDownEvent != null) {
                                this.firstDownEvent.recycle();
                            }

                            this.firstDownEvent = MotionEvent.obtain(e2);
                            if (dxAbs >= 1 || dyAbs >= 1) {
                                float adjustedX;
                                MotionEvent cloned;
                                if (popupView.isShowing()) {
                                    adjustedX = e2.getX();
                                    adjustedY = e2.getY();
                                    this.lastTouchPoint.x = (int) e2.getX();
                                    this.lastTouchPoint.y = (int) e2.getY();
                                    offset = popupView.getHeight();
                                    if (offset <= 0) {
                                        return true;
                                    } else {
                                        adjustedY -= (float) (this.screenHeight - offset);
                                        adjustedY += (float) this.getKeyboardOffset();
                                        cloned = MotionEvent.obtain(e2);
                                        cloned.setAction(0);
                                        cloned.setLocation(adjustedX, adjustedY);
                                        popupView.dispatchTouchEvent(cloned);
                                        MoreKeymapPanel panel = popupView.getKeyMapCand();
                                        String cand = null;
                                        String hint = null;
                                        CoreString core = panel.getCellAtTouch();
                                        if (core != null) {
                                            if (core != null) {
                                                cand = core.value;
                                            }
                                        } else if (panel.inCandidates) {
                                            int idx = panel.candidateList.getPressedIndex();
                                            if (idx >= 0) {
                                                cand = panel.candidateList.getLabel(idx);
                                            }
                                        }

                                        // A candidate or cell is spoken only when it differs from
                                        // lastCommitted; with no item, the function key hint is
                                        // spoken only when it changes.
                                        if (cand != null) {
                                            if (!cand.equals(this.lastCommitted)) {
                                                this.vibrateFor(6);
                                                this.lastCommitted = cand;
                                                Speaker.speakText(this.ime, cand, 0);
                                                return true;
                                            }
                                        } else {
                                            this.lastCommitted = null;
                                            switch (popupView.getKeyMapCand().currentKey) {
                                                case 3:
                                                    hint = "返回";
                                                    break;
                                                case 4:
                                                    hint = ImeGlobals.configFlags[6] ? "取消锁定" : "锁定标点";
                                                    break;
                                                case 5:
                                                    hint = "向上翻页";
                                                    break;
                                                case 6:
                                                    hint = "向下翻页";
                                                    break;
                                                case 7:
                                                    hint = "删除";
                                            }

                                            if (this.lastHint != hint) {
                                                Speaker.speakText(this.ime, hint, 0);
                                                this.lastHint = hint;
                                            }
                                        }

                                        return true;
                                    }
                                } else {
                                    if (this.handleSymbolTouch(e2)) {
                                        return true;
                                    }

                                    candidateIdx = this.keyAt(e2);
                                    if (candidateIdx == 0) {
                                        return false;
                                    }

                                    // A new key updates pressedKeyCode and lastTouchPoint, which
                                    // handleTap replays, and restarts the hold timers the same way
                                    // onDown does.
                                    if (this.pressedKeyCode != candidateIdx) {
                                        this.pressedKeyCode = candidateIdx;
                                        this.lastTouchPoint.x = (int) e2.getX();
                                        this.lastTouchPoint.y = (int) e2.getY();
                                        this.vibrateFor(6);
                                        String label = this.keyLabel(candidateIdx);
                                        Speaker.speakText(this.ime, "" + label, 0);
                                        if (TextUtils.equals(label, this.ime.getResources().getString(R.string.key_label_delete))) {
                                            if (this.speakOnLongPress && !this.mHandler.hasMessages(1001)) {
                                                this.mHandler.sendEmptyMessageDelayed(1001, (long) longPressDelay);
                                            }
                                        } else {
                                            this.mHandler.removeMessages(1001);
                                        }

                                        this.scheduleNewline();
                                    }
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent event) {
        super.onShowPress(event);
    }

    /**
     * Converts dp to px rounding half away from zero: 10 dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, truncated to 26, and -10 dp gives -26.75, truncated to -26.
     */
    public int dpToPx(Context ctx, int dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * scale + 0.5F * (float) (dp >= 0 ? 1 : -1));
    }

    static {
        editing = false;
    }
}
