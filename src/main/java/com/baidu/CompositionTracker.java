/*
 * Keeps a tracked span of editor text in step with what the editor actually holds, where the span
 * is split into segments that each carry recognition candidates. Editor selection updates arrive
 * through onTextChanged. If the tracked text is unchanged and the cursor lands inside a segment,
 * that segment is selected and its candidates are shown. Otherwise the edit is replayed into the
 * buffer through handleChange and then checked against the editor, and any mismatch drops all
 * state via clean. Selecting a segment is asynchronous: a Handler reruns run() every 100 ms, up to
 * five retries, until the editor reports the wanted range through updateSelection.
 */
package com.baidu;

import android.os.Handler;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.baidu.input.ImeService;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.voicerecognition.android.Candidate;

import java.util.ArrayList;
import java.util.List;

public class CompositionTracker implements Runnable {
    private ImeService imeService;
    private InputConnection inputConnection;
    public ComposingBuffer segments = new ComposingBuffer();
    /**
     * Picks the branch run() takes: 1 after scheduleRecognition, 2 while beginPendingSelect is
     * waiting for the editor to show a segment's selection.
     */
    private byte pendingAction = 0;
    private Handler mHandler;
    /**
     * selStart and selEnd bound the active segment relative to segments.startOffset, or are -1
     * when none is active; lastCursor is an absolute editor offset.
     */
    private int selStart = -1, selEnd = -1, lastCursor = -1;
    private boolean hasCandidates = false, awaitingSelection = false;
    /**
     * Static and replaced by reference in applyCandidates, so it can be the very list owned by a
     * segment.
     */
    public static List<Candidate> candidates = new ArrayList<Candidate>();
    /**
     * Editor text from the previous update; an equal length is taken to mean the text was not
     * edited, only the cursor moved.
     */
    private CharSequence lastText;
    /**
     * Only slots 2 and 3 are used, holding the editor's last reported selection start and end.
     */
    private int[] selectionRange;
    private boolean cursorMoved;
    public boolean isSettingCursor;
    /**
     * Index of the segment whose candidates were last applied; -1 when none.
     */
    private int currentIndex;
    private byte retryCount;
    private boolean isCandidateShowing;
    private boolean voiceInput;

    public CompositionTracker(ImeService service, InputConnection connection) {
        imeService = service;
        inputConnection = connection;
        // Created on the constructing thread, so every posted run() executes on that thread's
        // looper.
        mHandler = new Handler();
        init();
    }

    private void init() {
        selectionRange = new int[4];
        cursorMoved = false;
        isSettingCursor = false;
        currentIndex = -1;
        retryCount = 5;
    }

    private void setRange(CandidateSegment seg, int start, int end) {
        selStart = start;
        selEnd = end;
    }

    /**
     * Re-reads the editor and clears all tracking unless the text at the tracked offset still
     * equals the composing buffer.
     */
    private void syncFromEditor() {
        ExtractedText text = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if (text == null || text.text == null) {
            clean();
        } else {
            String after = (String) text.text.subSequence(segments.startOffset,
                    segments.startOffset + segments.getLength());
            if (!segments.equalsComposing(after)) {
                clean();
            }
        }
    }

    /**
     * First step of selecting a segment: collapse the cursor to the segment's start now, and let
     * run() extend the selection once the editor confirms it. It always returns true.
     */
    private boolean beginPendingSelect() {
        isSettingCursor = true;

        inputConnection.setSelection(selStart + segments.startOffset, selStart + segments.startOffset);

        pendingAction = 2;
        mHandler.postDelayed(this, 100);
        awaitingSelection = true;

        return true;
    }

    /**
     * Replays an edit made outside a candidate selection into the buffer. The parameters selStart
     * and selEnd hide the fields of the same name and hold the editor's old selection. Example:
     * old cursor 5, new cursor 8, and the text got longer, so value[5..8) is the inserted text.
     */
    private void handleChange(String value, int selStart, int selEnd, int newStart, int newEnd) {
        boolean hasSelection = selStart != selEnd;
        boolean newSelection = newStart != newEnd;
        String selectedText;
        if ((hasSelection == false) && (newSelection == false)) {
            if (lastText != null && lastText.length() < value.length()) {
                selectedText = value.substring(selStart, newStart);
                commitText(selectedText);
            } else {
                // The text did not grow, so it is treated as a deletion between the old and new
                // cursor.
                removeRange(selEnd, newStart);
            }
        } else if (hasSelection) {
            // A selection before and after is taken as a replacement typed over the old selection,
            // and it returns without resetting the active range.
            if (newSelection) {
                commitText(value.substring(selStart, newEnd));
                return;
            } else {
                // An empty span means the selection was deleted; anything else is the text that
                // replaced it.
                selectedText = value.substring(selStart, newEnd);
                if ((selectedText != null) && selectedText.equals("")) {
                    removeRange(selEnd, newStart);
                } else {
                    commitText(selectedText);
                }
            }
        } else {
            // Going from no selection to a selection changes no text, so the buffer is left alone.
            return;
        }
        resetRange();
        awaitingSelection = false;
        lastCursor = newStart;
    }

    /**
     * Receives the editor's old and new selection. Leaving the valid range, or any text edit while
     * the composing text is still present, clears tracking; a pure cursor move picks a segment;
     * other changes go to handleChange. Early returns leave lastText as it was.
     */
    public void onTextChanged(int oldStart, int oldEnd, int newStart, int newEnd) {
        if (!segments.isRangeValid(oldStart, oldEnd, newStart, newEnd)) {
            clean();
            return;
        }

        isCandidateShowing = false;
        // A showing keymap popup of type 2 counts as the candidate list already being up, which
        // stops findCandidate from re-selecting the segment in the editor.
        if ((ImeGlobals.keymapPopup != null)
                && ImeGlobals.keymapPopup.isShowing()) {
            if (ImeGlobals.keymapPopup.getType() == 2) {
                isCandidateShowing = true;
            }
        }

        ExtractedText extractText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if ((extractText == null) || (extractText.text == null)) {
            clean();
            return;
        }
        String value = (String) extractText.text;
        if (value == null) {
            return;
        }

        if (segments.containsComposing(value)) {
            // The composing text is found but the length changed, so the segments no longer line
            // up with the editor.
            if (!(lastText != null && lastText.length() == value.length())) {
                clean();
                return;
            }
            int index = findCandidate(newStart);
            if (index >= 0) {
                if (!isCandidateShowing) {
                    imeService.imeController.reset();
                    applyCandidates(index);
                }
            } else {
                imeService.imeController.reset();
            }
        } else {
            handleChange(value, oldStart, oldEnd, newStart, newEnd);
        }

        // Kept for the next call's grow-or-shrink and unchanged-length tests.
        lastText = value;
    }

    /**
     * Points the shared candidate list at the chosen segment's candidates and switches the global
     * input state so the candidate view redraws them.
     */
    private void applyCandidates(int index) {
        ImeGlobals.selectionStart = 0;

        candidates = segments.getSegment(index).candidates;
        ImeGlobals.configFlags[9] = false;
        ImeGlobals.inputMode = 9;
        imeService.candidateView.setStrings();
        ImeGlobals.lastState = 1;
        imeService.imeController.update();
    }

    /**
     * Re-applies the segment under the editor's current cursor. It returns false when tracking had
     * to be cleared or no segment is there.
     */
    public boolean commitCandidate() {
        isCandidateShowing = false;
        // Clearing currentIndex lets findCandidate pick the same segment again instead of treating
        // it as already active.
        currentIndex = -1;

        ExtractedText et = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        if ((et == null) || (et.text == null)) {
            clean();
            return false;
        }

        String value = (String) et.text;
        if ((value == null) || (!segments.containsComposing(value)) || lastText == null || lastText.length() != value.length()) {
            clean();
            return false;
        }

        int index = findCandidate(et.selectionStart);
        if (index >= 0) {
            applyCandidates(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps an absolute cursor to the segment containing it. A match counts only if the editor text
     * across the segment still equals the segment's first candidate; otherwise all tracking is
     * cleared.
     */
    private int findCandidate(int newStart) {
        lastCursor = newStart;

        awaitingSelection = false;
        int cursor = newStart - segments.startOffset;
        for (int i = 0; i < segments.getSegmentCount(); i++) {
            CandidateSegment seg = segments.getSegment(i);
            int start = seg.startPos;
            int end = seg.startPos + seg.length;
            // The start is excluded and the end included. With segments [0,3) and [3,5), cursor 3
            // belongs to the first and cursor 4 to the second.
            if (cursor > start && cursor <= end) {
                setRange(seg, start, end);
                // The cursor is still in the already active segment, so there is nothing new to
                // apply.
                if (currentIndex == i) {
                    return -1;
                }
                currentIndex = i;
                // The characters after and before the cursor together span exactly the segment's
                // length, rebuilding its current editor text.
                CharSequence after = inputConnection.getTextAfterCursor(end - cursor, 0);
                CharSequence before = inputConnection.getTextBeforeCursor(cursor - start, 0);
                String value = (String) before + (String) after;
                if (seg.candidates.get(0).getWord().equals(value)) {
                    if (isCandidateShowing || beginPendingSelect()) {
                        return i;
                    } else
                        return -1;
                } else {
                    clean();
                    return -1;
                }
            }
        }

        // The cursor left every segment, so drop the active one and collapse any selection the
        // tracker had made.
        if (currentIndex >= 0) {
            resetRange();
            inputConnection.setSelection(newStart, newStart);
        }

        return -1;
    }

    /**
     * Inserts typed text at lastCursor, relative to the buffer. With a buffer length of 6, cursors
     * 1 to 5 insert, cursor 6 (the end) is ignored, and 0 or 7 clear tracking.
     */
    private void commitText(String value) {
        int cursor = lastCursor - segments.startOffset;
        if (!(cursor > 0 && cursor < segments.getLength())) {
            if (cursor != segments.getLength()) {
                clean();
            }
        } else if (value == null) {
            return;
        } else if ("".equals(value)) {
            return;
        } else {
            // A cursor inside the active segment either replaces that segment, while its selection
            // is pending, or inserts with the in-segment flag set.
            if ((cursor > selStart) && (cursor <= selEnd)) {
                if (awaitingSelection) {
                    segments.replaceText(value, currentIndex, selStart, selEnd);
                } else {
                    segments.insertText(value, cursor, true);
                }
            } else {
                segments.insertText(value, cursor, false);
            }

            // Confirms the edited buffer still matches the editor, and clears tracking if it does
            // not.
            syncFromEditor();
        }
    }

    /**
     * The first argument is the count removed (old cursor minus new) and the second the new cursor
     * relative to the buffer. Example: old 8, new 7, startOffset 2 gives deleteText(1, 5).
     */
    private void removeRange(int start, int end) {
        segments.deleteText(start - end, end - segments.startOffset);
        syncFromEditor();
    }

    /**
     * Records the editor's selection for run() and hasSelection to compare against. It returns
     * true when the selection is collapsed.
     */
    public boolean updateSelection(int start, int end) {
        if (selectionRange != null) {
            selectionRange[2] = start;
            selectionRange[3] = end;
        }

        return start == end;
    }

    public boolean hasSelection() {
        return (selectionRange != null) && (selectionRange[2] != selectionRange[3]);
    }

    private void resetRange() {
        selStart = selEnd = -1;
        currentIndex = -1;
    }

    /**
     * After 500 ms, run() marks candidates pending if the buffer reports it is finished, using the
     * given move flag.
     */
    public void scheduleRecognition(boolean move) {
        cursorMoved = move;

        pendingAction = 1;
        mHandler.postDelayed(this, 500);
    }

    /**
     * Drops all tracking. A selection still pending is collapsed to its segment's end, and any
     * failure doing so is ignored. Clearing the shared candidates list also empties whichever
     * segment list it was pointing at.
     */
    public void clean() {
        if (pendingAction == 2) {
            mHandler.removeCallbacks(this);
        }
        if (awaitingSelection) {
            try {
                inputConnection.setSelection(selEnd + segments.startOffset, selEnd + segments.startOffset);
            } catch (Exception e) {
            }
        }
        lastText = null;
        segments.clear();
        candidates.clear();
        hasCandidates = false;
        resetRange();
        awaitingSelection = false;
        voiceInput = false;
    }

    /** Set once voice input has committed text that this tracker follows; clean() drops it. */
    public void setVoiceInput(boolean on) {
        voiceInput = on;
    }

    public boolean isActive() {
        return voiceInput;
    }

    public boolean hasComposing() {
        return segments.getLength() > 0;
    }

    /** True when the editor range lies within the tracked text. */
    public boolean containsRange(int start, int end) {
        return start >= segments.startOffset && end <= segments.startOffset + segments.getLength();
    }

    /**
     * Also rebuilds the selection array and restores the retry budget, which clean alone does not
     * touch.
     */
    public void restart() {
        clean();
        init();
    }

    public boolean canRecognize() {
        return true;
    }

    @Override
    public void run() {
        // In mode 2 it first waits for the editor's start to equal the segment start, then widens
        // the selection to the segment end. With startOffset 10 and segment [2,5), it places the
        // cursor at 12 and then selects 12 to 15.
        if (pendingAction == 1) {
            if (segments.isFinished()) {
                if (canRecognize()) {
                    // canRecognize always returns true here, so the pending state simply follows
                    // the cursorMoved value given to scheduleRecognition.
                    hasCandidates = cursorMoved;
                } else {
                    clean();
                }
                ExtractedText et = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                if ((et == null) || (et.text == null)) {
                    clean();
                } else {
                    lastText = et.text;
                }
            }
        } else if (pendingAction == 2) {
            if (retryCount > 0) {
                // The collapsed cursor has not landed yet, so it is placed again and checked after
                // another 100 ms.
                if (selectionRange[2] != selStart + segments.startOffset) {
                    --retryCount;
                    inputConnection.setSelection(selStart + segments.startOffset, selStart + segments.startOffset);
                    mHandler.postDelayed(this, 100);
                } else {
                    if ((selectionRange[2] == selStart +
                            segments.startOffset) && (selectionRange[3] == selEnd + segments.startOffset)) {
                        retryCount = 5;
                        isSettingCursor = false;
                    } else {
                        --retryCount;
                        inputConnection.setSelection(selStart + segments.startOffset, selEnd + segments.startOffset);
                        mHandler.postDelayed(this, 100);
                    }
                }
            } else {
                // Retries used up: give up on the selection, restore the budget and clear
                // tracking.
                retryCount = 5;
                isSettingCursor = false;
                imeService.imeController.reset();
                clean();
            }
        }
    }

    /**
     * Set by run() in mode 1; clean resets it to false.
     */
    public boolean hasPending() {
        return hasCandidates;
    }
}
