/*
 * Holds the composing state of the input method and turns it into queries against the shared
 * native engine in ImeGlobals.core. The state is the typed keys, the text already chosen from
 * them, and a stack of segments that records each choice or match. Keys enter through addChar;
 * prepareInput copies the uncommitted ones into inputCodes and inputFlags; queryCandidates runs
 * the lookup and reads back per-key display lengths; fillCandidates then pages the results into
 * CoreString arrays for the candidate bar. commitSegment moves composedStart forward, while
 * undoSegment and deleteBackward move it back and keep committedText and the per-segment length
 * arrays in step. Most engine calls sit in a block synchronized on ImeGlobals.core, and reset
 * clears the local state together with the engine's.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.KeyRegion;
import com.baidu.SkinTheme;
import com.baidu.CompositionTracker;
import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.ImeService;
import com.baidu.input.R;
import com.baidu.input.ime.cand.CandidateDrawer;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one ImeService, but the lexicon helper it sets up on first construction
 * lives in ImeGlobals and is shared by every later instance.
 */
public final class ImeComposer {
    private ImeService ime;
    /**
     * Text waiting to be handed to the engine by flushPending; only the first pendingLength chars
     * are meaningful.
     */
    private char inputBuffer[];
    /**
     * One flag byte per input code plus trailing slots, rebuilt by prepareInput and passed to
     * PlSetEncase; bit 1 copies bit 0 of the key's flags and bit 4 is added for some keys in input
     * type 33.
     */
    public byte inputFlags[] = new byte[64];
    /**
     * Zero-terminated key codes of the uncommitted keys, rebuilt by prepareInput and passed to
     * PlFind; inputLength counts the codes before the terminator.
     */
    public byte inputCodes[] = new byte[64];
    public byte inputLength = 0;
    /**
     * Running total of characters handed over by flushPending; flushStudy only flushes the engine
     * once this reaches 512 or when forced.
     */
    private short pendingFlush = 0;
    /**
     * Number of chars awaiting flushPending; 0 means nothing is pending.
     */
    private int pendingLength = 0;
    /**
     * Chosen by loadCandidates (0, 1 or 2); only mode 1 lets tryMatchSegment record a match
     * segment, and it picks engine command 31 over 33.
     */
    public byte matchMode;
    /**
     * Extra delimiter characters read from the mmseg asset; isDelimiter also accepts the ASCII and
     * ideographic space.
     */
    public char delimiters[];
    public boolean multimediaPending = false;
    public boolean flagExtra = false;
    /**
     * Slot map built by buildDisplayOrder: the first displayCount candidate offsets map through
     * this array, where negative entries mark special slots, and later offsets continue from
     * displayBase.
     */
    private byte displayOrder[];
    private byte displayBase;
    private byte displayCount;
    /**
     * Number of leading slots before the optional -18 slot; when cursorMode is above 1 the next
     * buildDisplayOrder reuses it as the end of the plain run.
     */
    public int displayLimit;
    public int candidateCount = 0;
    public String candidateLabels[];
    public int labelCount;
    public byte inputMode;
    /**
     * Select the flushPending path: temp input only touches engine commands, non-temp input is
     * handed over as English words when isPinyinHw is set and as handwritten Chinese words when it
     * is not.
     */
    private boolean isPinyinHw;
    private boolean isTempInput;
    public CoreString multimediaResult;
    public String handwritingText;
    public int candidateIndex;
    /**
     * Codes of the uncommitted keys as characters, rebuilt by prepareInput; isComplete falls back
     * to it when the segment text cannot be built.
     */
    private StringBuilder rawInput;
    /**
     * Text of every commitSegment so far, in order; null when nothing is committed, and shortened
     * from its end by undo and delete.
     */
    private StringBuilder committedText;
    /**
     * Every typed key in display order; entries before composedStart are covered by committed
     * segments.
     */
    private List<KeyInfo> composedChars;
    public String composingText;
    /**
     * Undo stack of segments: kind 0 is pushed by commitSegment, kind 1 (a match over keys past
     * composedStart) by tryMatchSegment.
     */
    private List<Segment> segments;
    /**
     * Index in composedChars of the first key not yet committed.
     */
    private int composedStart;
    /**
     * Parallel arrays with one entry per kind-0 segment: keys consumed and characters produced;
     * segmentCount is the number of used entries, so it lags segments.size() when matches are
     * present.
     */
    private int segmentCount;
    private byte segCodeLengths[];
    private byte segCharLengths[];
    /**
     * Index in composedChars up to which keys are covered by commits or kind-1 matches;
     * commitSegment keeps it at or above composedStart.
     */
    private int selectionEnd;
    /**
     * In symbolMode, the cursor in display units, where each committed char and each uncommitted
     * key counts as one; adjustedIndex turns it into an index into composedChars.
     */
    public int cursorPos;
    /**
     * Number of committed characters tracked for split editing, capped at 63 by setSplitPositions.
     */
    private int selectedCount;
    /**
     * Per committed character, how many keys it consumed; deleteBackward reads the last recorded
     * entry to know how many keys to remove.
     */
    private int splitPositions[];
    /**
     * Per uncommitted key, the number of chars it occupies in the engine's display string, filled
     * by PlGetShow in queryCandidates.
     */
    private byte showCharLengths[];
    private String resourceLabels[];
    public byte maxLength;
    public boolean dirty;
    private boolean needsRebuild;
    /**
     * Set by updateSmartMode; turns on cursor-positioned insert and delete in addChar and
     * deleteBackward.
     */
    public boolean symbolMode;
    /**
     * Packed values loaded by loadKeyCodes; encodeSyllable maps a value to a code derived from its
     * position here.
     */
    public int keyCodes[];

    public ImeComposer(ImeService service) {
        inputBuffer = new char[63];
        ime = service;
        // The helper is created and initialised only when absent, so later composers reuse the
        // same instance.
        if (ImeGlobals.lexiconHelper == null) {
            ImeGlobals.lexiconHelper = new InputHistory();
            ImeGlobals.lexiconHelper.init(service);
        }
    }

    /**
     * Both spaces count as delimiters even when no mmseg table has been loaded; an empty table
     * only means no extra delimiters.
     */
    private boolean isDelimiter(char c) {
        if (c == '\u3000' || c == ' ')
            return true;
        if (delimiters != null) {
            if (delimiters.length == 0)
                return false;
            for (int i = 0; i < delimiters.length; i++)
                if (c == delimiters[i])
                    return true;
        }
        return false;
    }

    /**
     * Reads the engine's initial and final lists for one key and returns their encoded codes
     * joined by '|', appended as decimal integers (-1 for values not found in keyCodes). Each list
     * is comma-separated packed bytes accumulated big-endian, so bytes 0x7A,0x68,',' give 0x7A68.
     * The initials part ends with '|' while the finals part does not. A trailing group is written
     * only when its value is non-zero.
     */
    private String getSyllableCodes(int code) {
        StringBuilder builder = new StringBuilder();
        byte buffer[] = new byte[128];
        byte key = (byte) code;
        int value = 0;
        int count = ImeGlobals.core.PlGetSPMapSheng(key, buffer);
        for (int i = 0; i < count; i++)
            if (',' == buffer[i]) {
                builder.append(encodeSyllable(value));
                builder.append('|');
                value = 0;
            } else {
                // Shifts the previous bytes up and masks the new one so a negative byte does not
                // sign-extend into the value.
                value = value << 8 | 0xFF & buffer[i];
            }
        if (value != 0) {
            builder.append(encodeSyllable(value));
            builder.append('|');
            value = 0;
        }
        // The same buffer is reused; the engine overwrites it and count limits the read to the new
        // data.
        count = ImeGlobals.core.PlGetSPMapYun(key, buffer);
        for (int i = 0; i < count; i++)
            if (',' == buffer[i]) {
                builder.append(encodeSyllable(value));
                builder.append('|');
                value = 0;
            } else {
                value = value << 8 | 0xFF & buffer[i];
            }
        if (value != 0)
            builder.append(encodeSyllable(value));
        return builder.toString();
    }

    /**
     * Maps a value to a code derived from its position in keyCodes: positions 0 to 23 give 129 to
     * 152, and later positions add 153, so position 24 gives 177 and codes 153 to 176 are never
     * produced. It returns -1 when keyCodes is not loaded or the value is absent.
     */
    private int encodeSyllable(int value) {
        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; i++)
                if (keyCodes[i] == value) {
                    if (i < 24)
                        return i + 129;
                    return i + 153;
                }
        }
        return -1;
    }

    /**
     * Adds the unselected icon's width and, if requested, the selected icon's width plus a gap of
     * 4 px scaled by scaleX; modes without an icon id (getModeId returns -1, for example mode 4)
     * add nothing.
     */
    public final int getIconWidth(boolean withSelected, byte mode) {
        int width = 0;
        if (getModeId(mode, false) != -1)
            width = 0 + SkinTheme.getPageBitmap(getModeId(mode, false)).getWidth();
        if (withSelected && getModeId(mode, true) != -1)
            width = width + (SkinTheme.getPageBitmap(getModeId(mode, true)).getWidth() + (int) (4.0F * ImeGlobals.scaleX));
        return width;
    }

    /**
     * positions[0] is the count, and a well-formed array holds 2 + 2 * count entries, the second
     * half starting at index 2 + count; with count 2 and length 6, entries 4 and 5 are recorded.
     * The array is created only for key group 32 with key code 33, yet selectedCount advances for
     * every entry until it reaches 63.
     */
    public final void setSplitPositions(int positions[]) {
        int count = positions[0];
        if (ime.imeState.keyGroup == 32 && ime.imeState.keyCode == 33 && positions.length == count * 2 + 2 && splitPositions == null)
            splitPositions = new int[63];
        for (int i = 0; i < count; i++) {
            if (selectedCount < 63) {
                if (ime.imeState.keyGroup == 32 && ime.imeState.keyCode == 33 && splitPositions != null)
                    splitPositions[selectedCount] = positions[2 + i + count];
                selectedCount++;
            }
        }
        needsRebuild = true;
    }

    public final boolean hasLabels() {
        return candidateLabels != null && labelCount > 0;
    }

    /**
     * Appends a copy of the key, or in symbolMode inserts it at the cursor, and marks the
     * composition for redisplay. Keys past maxLength are dropped silently. The lists and the
     * 64-entry length arrays are created on first use; reset sets them back to null.
     */
    public final void addChar(KeyInfo key) {
        if (composedChars == null) {
            composedChars = new ArrayList<>();
            segments = new ArrayList<>();
            segmentCount = 0;
            segCodeLengths = new byte[64];
            segCharLengths = new byte[64];
        }
        int size = composedChars.size();
        if (size < maxLength) {
            // never put two separators next to each other
            if (key.code == 39 && size > 0 && inputMode != 3) {
                int before = size - 1;
                if (symbolMode && (inputMode != 1 || !ImeSettings.doublePinyin))
                    before = adjustedIndex(cursorPos) - 1;
                int after = before + 1;
                if (before >= 0 && before < size && composedChars.get(before).code == 39
                        || after >= 0 && after < size && composedChars.get(after).code == 39)
                    return;
            }
            // A new KeyInfo filled from the argument is stored, not the caller's instance.
            KeyInfo copy = new KeyInfo();
            copy.copyFrom(key);
            if (symbolMode) {
                int index = adjustedIndex(cursorPos);
                // Matches that touch the insertion point, including ones ending exactly there, are
                // dropped before the insert shifts later keys.
                removeSegmentsFrom(index, false);
                composedChars.add(index, copy);
                cursorPos++;
            } else {
                composedChars.add(copy);
            }
            // Clearing composingText and setting dirty makes the next redisplay rebuild the text
            // from the new key list.
            composingText = null;
            dirty = true;
            needsRebuild = false;
        }
    }

    /**
     * Drops kind-1 matches, newest first, that begin at or after composedStart, are non-empty and
     * either start after index or cover it; with inside false a match that ends exactly at index
     * also goes. Example: a match at start 2 with length 3 covers keys 2 to 4, so index 5 removes
     * it only when inside is false. Each removal pulls selectionEnd back to the match's start and
     * sends one undo command to the engine.
     */
    public final void removeSegmentsFrom(int index, boolean inside) {
        if (index < selectionEnd) {
            for (int i = segments.size() - 1; i >= 0; i--) {
                Segment segment = segments.get(i);
                if (segment.kind == 1 && segment.start >= composedStart && segment.length > 0
                        && (segment.start > index || segment.start <= index && segment.start + segment.length > index
                        || !inside && segment.start <= index && segment.start + segment.length >= index)) {
                    selectionEnd = segment.start;
                    segments.remove(i);
                    synchronized (ImeGlobals.core) {
                        ImeGlobals.core.PlQueryCmd(1, 32);
                    }
                }
            }
        }
    }

    /**
     * With reset the engine list is re-queried with command 42; otherwise the chosen index is
     * stored, handwriting text is cleared and command 41 moves the engine to that index. Either
     * way candidateCount is re-read from list 0.
     */
    public final void setCandidateOffset(String text, int index, boolean reset) {
        if (reset) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlQueryCmd(0, 42);
                candidateCount = ImeGlobals.core.PlCount(0);
                return;
            }
        }
        candidateIndex = index;
        handwritingText = null;
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlQueryCmd(index, 41);
            candidateCount = ImeGlobals.core.PlCount(0);
            return;
        }
    }

    /**
     * Looks up follow-on words for handwriting text of 1 to 7 characters, using the last
     * text.length() entries of codes. codes[0] holds the count and entries start at index 2.
     * Example: count 5 and a two-char text take codes[5] and codes[6] in that order.
     * handwritingText and candidateIndex are updated even when no lookup happens, and
     * candidateCount then stays unchanged.
     */
    public final void queryByHandwriting(String text, int codes[], boolean reset) {
        if (reset) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlQueryCmd(0, 42);
                candidateCount = ImeGlobals.core.PlCount(0);
                return;
            }
        }
        handwritingText = text;
        candidateIndex = -1;
        if (text != null && text.length() > 0 && text.length() < 8 && codes != null) {
            int count = codes[0];
            int length = text.length();
            if (count >= length) {
                // the last characters of the input, in order
                char chars[] = new char[length];
                for (int i = 0; i < length; i++)
                    chars[length - 1 - i] = (char) codes[count + 1 - i];
                synchronized (ImeGlobals.core) {
                    ImeGlobals.core.PlFindLianbyHW(chars, length);
                    candidateCount = ImeGlobals.core.PlCount(0);
                    return;
                }
            }
        }
    }

    /**
     * Replaces any pending text with up to 8 codes taken from codes[2] on; the old pending text is
     * flushed first, and longer or missing input leaves nothing pending.
     */
    public final void setSymbolInput(int codes[], boolean unused) {
        flushPending();
        int i = 0;
        if (codes == null)
            pendingLength = 0;
        else
            pendingLength = codes[0];
        if (pendingLength > 0 && pendingLength <= 8) {
            isPinyinHw = false;
            // Marks the text for the handwritten-word path of flushPending.
            isTempInput = false;
            for (; i < pendingLength; i++)
                inputBuffer[i] = (char) codes[2 + i];
        } else {
            pendingLength = 0;
        }
    }

    /**
     * Only texts of two or more chars become pending; a temp text is not copied, because
     * flushPending's temp path never reads the buffer.
     */
    public final void setTempInput(String text, boolean temp) {
        flushPending();
        if (text != null && text.length() > 1) {
            isPinyinHw = true;
            pendingLength = text.length();
            isTempInput = temp;
            if (!isTempInput)
                System.arraycopy(text.toCharArray(), 0, inputBuffer, 0, pendingLength);
        }
    }

    /**
     * Sets multimediaPending and redraws the candidate bar when multimedia applies. In keyword
     * mode the engine is reset and asked for the keyword sentence of the text, and a copy of the
     * result is kept when it is multimedia. Otherwise a one- or two-char text ending in a
     * delimiter qualifies. Keyword mode expects a non-null text.
     */
    public final void checkMultimedia(String text, boolean keyword) {
        boolean found = false;
        if (keyword) {
            resetEngine();
            resetCandidates();
            CoreString string;
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlKeywordFindLian(text, text.length());
                string = new CoreString();
                ImeGlobals.core.PlKeywordGetSentenceKeyword(string);
            }
            if (string != null && string.isMultimedia()) {
                multimediaResult = new CoreString();
                multimediaResult.copy(string);
                found = true;
            }
        } else if (text != null && text.length() > 0 && text.length() <= 2 && isDelimiter(text.charAt(text.length() - 1))) {
            found = true;
        }
        if (found) {
            multimediaPending = true;
            ime.candidateView.invalidate();
            CandidateDrawer.needsRedraw = true;
        }
    }

    /**
     * Parses CR/LF-separated records of big-endian bytes into keyCodes. Byte 13 stores the
     * accumulated value and byte 10 clears it, so 0x61, 0x69, 13, 10 gives keyCodes[0] = 0x6169.
     * The array always has 62 slots.
     */
    public void loadKeyCodes(byte[] data) {
        keyCodes = new int[62];
        int index = 0;
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 13) {
                keyCodes[index] = value;
                index++;
            } else if (data[i] == 10) {
                value = 0;
            } else {
                value = value << 8 | 0xFF & data[i];
            }
        }
    }

    /**
     * Loads the delimiter table only once, while delimiters is still null. data[0] is the count
     * and each char follows as a big-endian pair, so 0x00, 0x2C gives ','. A truncated file stops
     * the loop early and leaves the remaining slots as '\0'.
     */
    public final void loadMmseg(Context context) {
        byte data[] = FileHelper.readAsset(ime, "mmseg");
        if (delimiters == null && data != null && data.length > 0) {
            byte count = data[0];
            delimiters = new char[count];
            int pos = 1;
            for (int i = 0; i < count; i++) {
                int next = pos + 1;
                if (next >= data.length)
                    return;
                int high = (0xFF & data[pos]) << 8;
                char c = (char) (0xFF & data[next] | high);
                pos += 2;
                delimiters[i] = c;
            }
        }
    }

    /**
     * The candidate editor is closed before the activity for the multimedia result starts.
     */
    public final void openMultimedia(CoreString string) {
        byte type = string.getMultimediaType();
        String value = string.value;
        ime.candidateView.editor.close();
        openMultiMedia(type, value);
    }

    /**
     * labelCount always matches the array, with 0 for null; hasLabels checks both.
     */
    public final void setLabels(String[] labels) {
        int count;
        if (labels == null) {
            candidateLabels = null;
            count = 0;
        } else {
            candidateLabels = labels;
            count = candidateLabels.length;
        }
        labelCount = count;
    }

    /**
     * True only for a single U+2665 candidate while the manager's last result is 2 or 3;
     * fillCandidates type 4 skips these entries.
     */
    public final boolean isHeartSymbol(int index) {
        if (index >= 0 && ImeGlobals.candidateStrings != null && ImeGlobals.candidateStrings.length > index
                && ImeGlobals.candidateStrings[index] != null && ImeGlobals.candidateStrings[index].value != null
                && ImeGlobals.candidateManager != null) {
            switch (ImeGlobals.candidateManager.getLastResult()) {
                case 2:
                case 3:
                    if (ImeGlobals.candidateStrings[index].value.length() == 1
                            && ImeGlobals.candidateStrings[index].value.charAt(0) == '\u2665')
                        return true;
                    break;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Fills one page of strings from candidate position offset, using the source chosen by type,
     * and finally copies strings[0] into ImeGlobals.candidateString. Slots past the end become
     * null. Most types reset candidateCount from their source; types 6 and 8 leave it unchanged.
     */
    public final void fillCandidates(CoreString[] strings, byte type, int offset) {
        int length = strings.length;
        switch (type) {
            case 1: {
                CoreString string = new CoreString();
                int skipped = 0;
                // The loop index is kept as a byte.
                for (int i = 0; i < length; i = (byte) (i + 1)) {
                    if (offset < candidateCount) {
                        // negative entries of displayOrder mark special slots
                        int index;
                        // Example: with displayCount 3 and displayBase 2, offset 5 maps to engine
                        // index 2 + (5 - 3) = 4.
                        if (offset < displayCount)
                            index = displayOrder[offset];
                        else
                            index = displayBase + (offset - displayCount);
                        // -20 shows the committed text itself as a candidate, flagged when the
                        // engine has candidates for it.
                        if (index == -20) {
                            string.value = committedText != null && committedText.length() > 0 ? committedText.toString() : "";
                            if (ImeGlobals.core.getCandidateCount(string) > 0)
                                string.setFlag((short) 1);
                            string.index = -20;
                            strings[i] = new CoreString();
                            strings[i].copy(string);
                        } else if (index == -18) {
                            strings[i] = new CoreString();
                            strings[i].copy(ImeGlobals.commitString);
                        } else if (index == -10) {
                            string.value = ImeGlobals.userDictPath;
                            string.index = -10;
                            strings[i] = new CoreString();
                            strings[i].copy(string);
                        } else {
                            synchronized (ImeGlobals.core) {
                                ImeGlobals.core.PlGetStr(string, index, 0);
                                if (string.isAvailable()) {
                                    string.index = index;
                                    if (!string.isCsEmoji() && !string.isCsEmojiLX()) {
                                        if (inputMode != 6 && !string.isLX() && string.isAvailable()
                                                && ImeGlobals.core.getCandidateCount(string) > 0)
                                            string.setFlag((short) 1);
                                    } else {
                                        boolean loaded;
                                        if (ImeGlobals.cloudHelper != null)
                                            loaded = ImeGlobals.cloudHelper.loadEmoji(string, false);
                                        else
                                            loaded = false;
                                        if (!loaded && ImeGlobals.syncHelper != null)
                                            loaded = ImeGlobals.syncHelper.matchCharEmoji(string);
                                        // An emoji that neither helper can load is skipped: the
                                        // slot index steps back so the next candidate fills the
                                        // same slot, and skipped is later subtracted from
                                        // candidateCount. Example: with emoji 2 skipped, slot 2
                                        // gets candidate 3.
                                        if (!loaded) {
                                            // skip an emoji that cannot be shown
                                            i = (byte) (i - 1);
                                            offset++;
                                            skipped++;
                                            continue;
                                        }
                                    }
                                    if (string.isMultimedia()) {
                                        multimediaResult = new CoreString();
                                        multimediaResult.copy(string);
                                    }
                                    strings[i] = new CoreString();
                                    strings[i].copy(string);
                                } else {
                                    // An unavailable string marks the end of the list, so
                                    // candidateCount is cut to this offset.
                                    candidateCount = offset;
                                    strings[i] = null;
                                }
                            }
                        }
                        offset++;
                    } else {
                        strings[i] = null;
                    }
                }
                candidateCount = candidateCount - skipped;
                break;
            }
            // Symbol table entries, with the table index as the candidate index.
            case 3: {
                String[] symbols = ImeGlobals.symbolTable;
                candidateCount = symbols.length;
                for (int i = 0; i < length; i = (byte) (i + 1)) {
                    if (offset < candidateCount) {
                        strings[i] = new CoreString();
                        strings[i].value = symbols[offset];
                        strings[i].index = offset;
                        offset++;
                    } else {
                        strings[i] = null;
                    }
                }
                break;
            }
            // Handwriting candidates from ImeGlobals.candidateStrings. Heart-only entries are
            // stepped over, unloadable emoji are skipped as in type 1, single-char entries try a
            // cloud emoji lookup, and the entry at offset 0, if single-char, also gets its pinyin.
            case 4: {
                candidateCount = ImeGlobals.candidateStrings == null ? 0 : ImeGlobals.candidateStrings.length;
                int skipped = 0;
                for (int i = 0; i < length; i = (byte) (i + 1)) {
                    while (isHeartSymbol(offset))
                        offset++;
                    if (offset < candidateCount) {
                        if (ImeGlobals.candidateStrings[offset] != null) {
                            strings[i] = new CoreString();
                            strings[i].copy(ImeGlobals.candidateStrings[offset]);
                            strings[i].index = offset;
                            if (ImeGlobals.core.getCandidateCount(strings[i]) > 0)
                                strings[i].setFlag((short) 1);
                            if (!strings[i].isCsEmoji() && !strings[i].isCsEmojiLX()) {
                                if (strings[i].value != null && strings[i].value.length() == 1
                                        && ImeGlobals.cloudHelper != null)
                                    ImeGlobals.cloudHelper.loadEmoji(strings[i], true);
                            } else {
                                boolean loaded;
                                if (ImeGlobals.cloudHelper != null)
                                    loaded = ImeGlobals.cloudHelper.loadEmoji(strings[i], false);
                                else
                                    loaded = false;
                                if (!loaded && ImeGlobals.syncHelper != null)
                                    loaded = ImeGlobals.syncHelper.matchCharEmoji(strings[i]);
                                if (!loaded) {
                                    i = (byte) (i - 1);
                                    offset++;
                                    skipped++;
                                    continue;
                                }
                            }
                            if (offset == 0 && strings[i].value != null && strings[i].value.length() == 1) {
                                char c = strings[i].value.charAt(0);
                                byte[] pinyin = ImeGlobals.core.PlGetHWPinyin(c);
                                strings[i].setPinyin(pinyin);
                            }
                            offset++;
                        } else {
                            candidateCount = offset;
                            strings[i] = null;
                        }
                    } else {
                        strings[i] = null;
                    }
                }
                candidateCount = candidateCount - skipped;
                break;
            }
            case 6:
                ImeGlobals.lexiconHelper.fillCandidates(strings, offset);
                break;
            // Builds one candidate from the raw input, turning lowercase letters whose flag byte
            // equals 1 into uppercase in inputCodes itself, for example 'a' (97) to 'A' (65).
            case 7:
                for (int i = 0; i < inputLength; i++) {
                    if (inputCodes[i] >= 97 && inputCodes[i] <= 122 && inputFlags[i] == 1)
                        inputCodes[i] -= 32;
                }
                strings[0] = new CoreString();
                strings[0].value = new String(inputCodes, 0, inputLength);
                strings[0].index = -15;
                strings[1] = null;
                break;
            case 8:
                if (ImeGlobals.cloudHelper != null)
                    ImeGlobals.cloudHelper.fillCandidates(strings, offset);
                break;
            // Voice results: entry 0 of the tracker list is never shown, because offset is
            // advanced before the read, so offset 0 fills the slot from entry 1.
            case 9:
                ImeGlobals.voiceResultShown = true;
                candidateCount = CompositionTracker.candidates.size() - 1;
                for (int i = 0; i < length; i = (byte) (i + 1)) {
                    if (offset < candidateCount) {
                        strings[i] = new CoreString();
                        CoreString string = strings[i];
                        offset++;
                        string.value = CompositionTracker.candidates.get(offset).getWord();
                        strings[i].index = -13;
                    } else {
                        strings[i] = null;
                    }
                }
                break;
            // The label array is read from resources on first use and kept for later pages.
            case 10:
            case 11:
                if (resourceLabels == null)
                    resourceLabels = ime.getResources().getStringArray(R.array.composer_labels);
                candidateCount = resourceLabels.length;
                for (int i = 0; i < length; i = (byte) (i + 1)) {
                    if (offset < candidateCount) {
                        strings[i] = new CoreString();
                        strings[i].value = resourceLabels[offset];
                        strings[i].index = -19;
                        offset++;
                    } else {
                        strings[i] = null;
                    }
                }
                break;
            case 12:
                candidateCount = 0;
                if (ImeGlobals.statHelper != null)
                    candidateCount = ImeGlobals.statHelper.fillStrings((byte) 2, strings, offset);
                break;
            case 13:
                candidateCount = 0;
                if (ImeGlobals.statHelper != null)
                    candidateCount = ImeGlobals.statHelper.fillStrings((byte) 1, strings, offset);
                break;
            case 14:
                candidateCount = 0;
                if (ImeGlobals.syncHelper != null)
                    candidateCount = ImeGlobals.syncHelper.fillCandidatesByIndex(strings, offset, ImeGlobals.syncState);
                break;
            case 15:
                candidateCount = 0;
                if (ImeGlobals.statHelper != null)
                    candidateCount = ImeGlobals.statHelper.fillStrings((byte) 3, strings, offset);
                break;
            default:
                candidateCount = 0;
                for (int i = 0; i < length; i = (byte) (i + 1))
                    strings[i] = null;
                break;
        }
        ImeGlobals.candidateString.copy(strings[0]);
    }

    /**
     * Symbol mode needs key code 33, 34 or 35, plus either dictionary type 1 with soft input
     * enabled or type 2 with hard input enabled.
     */
    public final void updateSmartMode() {
        symbolMode = ime.imeState != null
                && (ime.imeState.keyCode == 33 || ime.imeState.keyCode == 34 || ime.imeState.keyCode == 35)
                && (ImeGlobals.dictType == 1 && ImeSettings.softInput || ImeGlobals.dictType == 2 && ImeSettings.hardInput);
    }

    /**
     * Clears the pending multimedia state, then starts the multimedia activity. For every type
     * except 4 it first checks readiness, and for type 1 also the network, showing a toast and
     * returning when a check fails. Before the launch it records the field id, commits an
     * ideographic space and hides the soft keyboard.
     */
    public final void openMultiMedia(byte type, String guide) {
        multimediaPending = false;
        multimediaResult = null;
        if (type != 4) {
            DeviceEnv.initDirectories(ime);
            int messageId;
            if (!ImeGlobals.isInitDone)
                messageId = R.string.mm_not_ready;
            else
                messageId = 0;
            if (messageId == 0 && type == 1) {
                DeviceEnv.initNetwork(ime);
                if (ImeGlobals.upgradeStatus == 0)
                    messageId = R.string.mm_no_network;
            }
            if (messageId > 0) {
                Toast.makeText(ime, messageId, 0).show();
                return;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("tIndex", type);
        intent.putExtra("guide", guide);
        intent.putExtra("from", (byte) 1);
        intent.putExtra("finish_type", ime.imeController.getInputKind());
        // The activity receives the screen row height plus the candidate view's height.
        intent.putExtra("rect_btm", ImeGlobals.rowHeight + ime.candidateView.getHeight());
        intent.putExtra("night", ImeSettings.hasFlag32);
        intent.setClass(ime, ImeMultiMediaActivity.class);
        intent.addFlags(268435456);
        intent.addFlags(134217728);
        ImeGlobals.pendingCount = ime.fieldId;
        ime.imeController.commitText(String.valueOf('\u3000'));
        ime.hideSoft(true);
        ime.startActivity(intent);
        ime.registerMmRec();
    }

    /**
     * Total keys consumed by kind-0 segments; adjustedIndex pairs it with the characters those
     * commits produced.
     */
    private final int getMatchLength() {
        if (segmentCount <= 0)
            return 0;
        int length = 0;
        for (int i = 0; i < segmentCount; i++)
            length += segCodeLengths[i];
        return length;
    }

    private final int getCodeLengthSum() {
        if (segmentCount <= 0)
            return 0;
        int length = 0;
        for (int i = 0; i < segmentCount; i++)
            length += segCharLengths[i];
        return length;
    }

    /**
     * Converts a display position into an index into composedChars. Example: one commit took 4
     * keys and produced 2 chars, so position 3 (2 chars and 1 key) maps to 3 + 4 - 2 = 5.
     */
    private final int adjustedIndex(int index) {
        return index + getMatchLength() - getCodeLengthSum();
    }

    /**
     * Each supported mode has an icon id pair where the selected id is one less, for example mode
     * 1 gives 9 selected and 10 otherwise; modes 4 and above 6 give -1.
     */
    public final byte getModeId(byte mode, boolean selected) {
        switch (mode) {
            case 1:
                if (selected)
                    return 9;
                return 10;
            case 2:
                if (selected)
                    return 11;
                return 12;
            case 3:
                if (selected)
                    return 13;
                return 14;
            case 5:
                if (selected)
                    return 15;
                return 16;
            case 6:
                if (selected)
                    return 17;
                return 18;
            default:
                return -1;
        }
    }

    /**
     * For a key region, collects the syllable codes of up to 5 keys. While selecting only digit
     * keys count and their parts are not separated; otherwise only lowercase letters and the
     * apostrophe count, and their parts are joined with '|'.
     */
    public String buildCodeString(boolean fromElement, KeyRegion element, int code) {
        StringBuilder builder = new StringBuilder();
        if (fromElement && element != null) {
            for (int i = 0; i < 5; i++) {
                int key = element.getIndexFor((byte) i);
                if (ImeGlobals.isSelecting) {
                    if (key < 48 || key > 57)
                        continue;
                } else {
                    if ((key < 97 || key > 122) && key != 39)
                        continue;
                    if (builder.length() > 0)
                        builder.append('|');
                }
                builder.append(getSyllableCodes(key));
            }
        } else {
            builder.append(getSyllableCodes(code));
        }
        return builder.toString();
    }

    /**
     * Builds a comma-separated key string for the keys past selectionEnd, led by the engine's
     * shown text one char per entry. Example: shown "ni" with unflagged keys h and a and withText
     * false gives "n,i,',h,a". A flagged key expands to all lowercase letters of its region with
     * no commas between them. Keys whose index is 0 or out of range appear only as text when
     * withText is set. Returns null when nothing is built. Expects composedChars to be non-null.
     */
    public final String buildKeyString(KeyRegion[] elements, boolean withText) {
        String result = null;
        if (elements != null) {
            StringBuilder builder = new StringBuilder();
            int remaining = composedChars.size() - selectionEnd;
            if (getShowCount() > 0) {
                String showText = getShowText();
                int length;
                if (showText != null)
                    length = showText.length();
                else
                    length = 0;
                for (int i = 0; i < length; i++) {
                    builder.append(showText.charAt(i));
                    int last = length - 1;
                    if (i < last) {
                        builder.append(',');
                    } else if (i == last && showText.charAt(i) != '\'' && remaining > 0) {
                        builder.append(',');
                        builder.append('\'');
                    }
                }
            }
            if (remaining > 0) {
                int index = selectionEnd;
                for (int i = 0; i < remaining; i++) {
                    KeyInfo key = composedChars.get(index);
                    index++;
                    short keyIndex = key.index;
                    if (keyIndex > 0 && keyIndex < elements.length) {
                        if (builder.length() > 0)
                            builder.append(',');
                        if (!withText) {
                            if (key.flagged) {
                                for (int j = 0; j < 5; j++) {
                                    int code = elements[keyIndex].getIndexFor((byte) j);
                                    if (code >= 97 && code <= 122)
                                        builder.append((char) code);
                                }
                                continue;
                            }
                            builder.append((char) key.code);
                            continue;
                        }
                    } else {
                        if (!withText)
                            continue;
                        if (builder.length() > 0)
                            builder.append(',');
                    }
                    builder.append(key.text);
                }
            }
            if (builder.length() > 0)
                result = builder.toString();
        }
        return result;
    }

    /**
     * Runs under the lock taken by queryCandidates. Sends command 34, then, if a selection is
     * pending, asks the engine to match from selectionStart - 1. In match mode 1, a result of 1 to
     * 63 pushes a kind-1 segment covering that many keys from selectionEnd and extends
     * selectionEnd. The return value becomes PlFind's find type. Without a selection it is the
     * selectionStart value read before command 34.
     */
    private final int tryMatchSegment() {
        int result = ImeGlobals.selectionStart;
        ImeGlobals.core.PlQueryCmd(0, 34);
        if (ImeGlobals.selectionStart > 0) {
            result = ImeGlobals.core.PlQueryCmd(ImeGlobals.selectionStart - 1, matchMode == 1 ? 31 : 33);
            if (matchMode == 1 && result > 0 && result < 64) {
                segments.add(new Segment((byte) 1, ImeGlobals.selectionStart - 1, selectionEnd, result));
                selectionEnd += result;
                // The hint event is sent once, and configFlags[45] stays set to mark it as shown.
                if (ime.imeController.hintView != null && !ImeGlobals.configFlags[45]) {
                    ImeGlobals.notifyEvent3((byte) 18, (byte) 9, (byte) 3);
                    ImeGlobals.configFlags[45] = true;
                }
                if (symbolMode) {
                    // In symbol mode the cursor jumps to the end of the composed text, converted
                    // from chars to display units.
                    String text = getComposedText(true);
                    cursorPos = countNonSpace(text, text.length());
                    cursorPos = getCharCountForLength(cursorPos);
                }
                ImeGlobals.selectionStart = 0;
                needsRebuild = true;
            }
        }
        return result;
    }

    private final int getCharLength(int index) {
        return showCharLengths[index];
    }

    /**
     * True when there is no key list, no key past selectionEnd, or any such key is flagged;
     * loadCandidates picks match mode 2 only when this is false.
     */
    private final boolean hasAnnotatedChar() {
        boolean result = true;
        if (composedChars != null) {
            if (composedChars.size() <= selectionEnd)
                return true;
            for (int i = selectionEnd; i >= 0 && i < composedChars.size(); i++) {
                if (composedChars.get(i).flagged)
                    return true;
            }
            result = false;
        }
        return result;
    }

    /**
     * Rebuilds composingText one piece per uncommitted key using showCharLengths, and drops a
     * leading apostrophe from pieces longer than one char. Example: "ni'hao" with lengths
     * 1,1,2,1,1 gives "nihao". An out-of-range substring returns null through the catch, and
     * isComplete then falls back to rawInput.
     */
    private final String getSegmentText() {
        if (showCharLengths != null && composedChars != null) {
            if (composedChars.isEmpty())
                return null;
            String text = composingText;
            if (text == null)
                return null;
            int size = composedChars.size();
            StringBuffer buffer = new StringBuffer();
            try {
                int start = 0;
                for (int i = composedStart; i < size; i++) {
                    int end = showCharLengths[i - composedStart] + start;
                    String part = text.substring(start, end);
                    if (part.length() > 1 && part.charAt(0) == '\'')
                        part = part.substring(1);
                    buffer.append(part);
                    start = end;
                }
                return buffer.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Chooses the engine's side list: input mode 1 uses list 6 with match mode 2, or list 5 with
     * match mode 1 when annotated keys exist or configFlags[36] is set; other modes use list 1. It
     * copies the list's values and lock states into candidateLabels and ImeGlobals.keyStates. When
     * the list is empty, both arrays are cleared.
     */
    public final void loadCandidates() {
        int listType;
        if (inputMode == 1) {
            if (!hasAnnotatedChar() && !ImeGlobals.configFlags[36]) {
                matchMode = 2;
                listType = 6;
            } else {
                matchMode = 1;
                listType = 5;
            }
        } else {
            matchMode = 0;
            listType = 1;
        }
        int count;
        synchronized (ImeGlobals.core) {
            count = ImeGlobals.core.PlCount(listType);
        }
        if (count > 0) {
            CoreString string = new CoreString();
            if (inputMode == 6) {
                // slots 0, 3 and 5, where present, hold fixed labels
                count += 3;
                candidateLabels = new String[count];
                ImeGlobals.keyStates = new boolean[count];
                candidateLabels[0] = ResourceStrings2.iconNames[0];
                candidateLabels[3] = ResourceStrings2.iconNames[1];
                if (count > 5)
                    candidateLabels[5] = ResourceStrings2.iconNames[2];
                ImeGlobals.keyStates[0] = false;
                ImeGlobals.keyStates[3] = false;
                if (count > 5)
                    ImeGlobals.keyStates[5] = false;
                synchronized (ImeGlobals.core) {
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        if (i != 0 && i != 3 && i != 5) {
                            ImeGlobals.core.PlGetStr(string, index, listType);
                            candidateLabels[i] = string.value;
                            ImeGlobals.keyStates[i] = string.isListItemLock();
                            index++;
                        }
                    }
                }
            } else {
                candidateLabels = new String[count];
                ImeGlobals.keyStates = new boolean[count];
                synchronized (ImeGlobals.core) {
                    for (int i = 0; i < count; i++) {
                        ImeGlobals.core.PlGetStr(string, i, listType);
                        candidateLabels[i] = string.value;
                        ImeGlobals.keyStates[i] = string.isListItemLock();
                    }
                }
            }
            labelCount = count;
            return;
        }
        candidateLabels = null;
        ImeGlobals.keyStates = null;
    }

    /**
     * Builds one label per emoji category plus a trailing "+". A category name longer than one
     * char is shown as the letter 'A' + i, so a long name at position 2 becomes "C". Requires
     * syncHelper to be set.
     */
    public final void loadSymbolLabels() {
        labelCount = ImeGlobals.syncHelper.emojiKeys.size() + 1;
        candidateLabels = new String[labelCount];
        for (int i = 0; i < labelCount - 1; i++) {
            String category = ImeGlobals.syncHelper.emojiKeys.get(i);
            if (category.length() > 1)
                candidateLabels[i] = String.valueOf((char) (65 + i));
            else
                candidateLabels[i] = String.valueOf(category);
        }
        candidateLabels[labelCount - 1] = "+";
    }

    /**
     * Tells whether the composition can end; with commit it also writes the final text into
     * ImeGlobals.candidateString. When every key is committed the answer is true. With keys left
     * and commit, the text is the committed text followed by the raw input (configFlags[11]) or
     * the segment text, and the added part is reported to PlAdjustEnWord. Without commit, it is
     * true only if no key past selectionEnd is flagged. An empty or missing key list gives false.
     */
    public final boolean isComplete(boolean commit) {
        if (composedChars != null) {
            if (composedChars.isEmpty())
                return false;
            int size = composedChars.size();
            if (size < composedStart)
                return false;
            if (size == composedStart) {
                if (commit) {
                    // In key group 32, the committed length becomes pending text so the engine can
                    // learn from it.
                    if (committedText != null && ime.imeState.keyGroup == 32 && getTotalCount() > 0)
                        setPendingLength(committedText.length());
                    ImeGlobals.candidateString.value = getComposedText(false);
                }
                return true;
            }
            if (commit) {
                StringBuilder builder = new StringBuilder();
                if (committedText != null) {
                    builder.append(committedText);
                    // setPendingLength must run before resetAll, whose flushPending then hands
                    // that length to the engine before clearing it.
                    if (ime.imeState.keyGroup == 32) {
                        if (getTotalCount() > 0)
                            setPendingLength(committedText.length());
                        resetAll();
                    }
                }
                if (ImeGlobals.configFlags[11]) {
                    if (rawInput != null) {
                        builder.append(rawInput);
                        ImeGlobals.core.PlAdjustEnWord(rawInput.toString(), 0);
                    }
                } else {
                    String text = getSegmentText();
                    if (text != null) {
                        builder.append(text);
                        ImeGlobals.core.PlAdjustEnWord(text, 0);
                    } else if (rawInput != null) {
                        builder.append(rawInput);
                        ImeGlobals.core.PlAdjustEnWord(rawInput.toString(), 0);
                    }
                }
                ImeGlobals.candidateString.value = builder.toString();
                return true;
            }
            for (int i = selectionEnd; i < size; i++) {
                if (composedChars.get(i).flagged)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Unless forced, waits until at least 512 chars have been handed over; the engine flush runs
     * only when something was counted, and the counter restarts at 0.
     */
    public final void flushStudy(boolean force) {
        if (!force && pendingFlush < 512)
            return;
        synchronized (ImeGlobals.core) {
            if (pendingFlush > 0) {
                ImeGlobals.core.PlFlush();
                ImeGlobals.core.PlClean();
            }
        }
        pendingFlush = 0;
    }

    /**
     * Hands the pending text to the engine and counts it toward flushStudy. Non-temp text is
     * adjusted as English words (pinyin handwriting) or as handwritten Chinese words. Temp input
     * only sends command 3 when the engine reports a positive total and, with configFlags[9],
     * re-queries the list, adding one slot while recording. The pending length is cleared
     * afterwards.
     */
    public final void flushPending() {
        if (pendingLength > 0) {
            synchronized (ImeGlobals.core) {
                pendingFlush += pendingLength;
                if (!isTempInput) {
                    if (isPinyinHw)
                        ImeGlobals.core.PlAdjustEnWord(new String(inputBuffer, 0, pendingLength), 0);
                    else
                        ImeGlobals.core.PlAdjustCnWordbyHW(inputBuffer, pendingLength);
                } else if (getTotalCount() > 0) {
                    ImeGlobals.core.PlQueryCmd(0, 3);
                    if (ImeGlobals.configFlags[9]) {
                        ImeGlobals.core.PlQueryCmd(0, 42);
                        candidateCount = ImeGlobals.core.PlCount(0);
                        if (ImeGlobals.isRecording)
                            candidateCount++;
                    }
                }
            }
            clearPendingLength();
        }
    }

    /**
     * Label 0 switches to the cloud list (input mode 8) and label 1 to the stat list of kind 3
     * (mode 15); other labels, or an out-of-range index, change nothing.
     */
    public final void setSpecialKey(int index) {
        if (candidateLabels != null && index >= 0 && index < candidateLabels.length) {
            switch (index) {
                case 0:
                    candidateCount = 0;
                    if (ImeGlobals.cloudHelper != null)
                        candidateCount = ImeGlobals.cloudHelper.getCount();
                    ImeGlobals.inputMode = 8;
                    break;
                case 1:
                    ImeGlobals.inputMode = 15;
                    candidateCount = 0;
                    if (ImeGlobals.statHelper != null) {
                        candidateCount = ImeGlobals.statHelper.count((byte) 3);
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * The candidate that covers the first `length` input codes can be taken only while candidates
     * are listed and the length lies within the input (1 to inputLength).
     */
    public final boolean selectByLength(int length) {
        if (candidateCount <= 0)
            return false;
        return length > 0 && length <= inputLength;
    }

    /**
     * True when no keys exist or offset reaches past the last uncommitted key.
     */
    public final boolean isAtEnd(int offset) {
        if (composedChars == null)
            return true;
        return composedStart + offset >= composedChars.size();
    }

    /**
     * Converts a count of visible chars into display units: each committed char is one unit, and
     * each further key is one unit while using up its showCharLengths entry. Example: 2 committed
     * chars, show lengths 1,1,2, length 5: totals 3, 4, 6 stop after three keys, giving 5. A
     * length within the committed text is returned unchanged.
     */
    public final int getCharCountForLength(int length) {
        int i = 0;
        if (composedChars != null) {
            if (composedChars.isEmpty())
                return 0;
            if (committedText == null || length > committedText.length()) {
                int total;
                if (committedText == null)
                    total = 0;
                else
                    total = committedText.length();
                int count = total;
                for (; composedStart + i < composedChars.size() && total < length; i++) {
                    total += getCharLength(i);
                    count++;
                }
                length = count;
            }
            return length;
        }
        return 0;
    }

    /**
     * Flushes any earlier text first, then accepts 1 to 8 as a temp pending length; other values
     * leave nothing pending.
     */
    public final void setPendingLength(int length) {
        flushPending();
        pendingLength = length;
        if (pendingLength > 0 && pendingLength <= 8) {
            isPinyinHw = false;
            isTempInput = true;
            return;
        }
        pendingLength = 0;
    }

    /**
     * Lays out the leading candidate slots: -20 for the committed text when all keys are
     * committed, -10 while recording, then a run of engine indexes, then -18 when cursorMode is
     * above 1, then one more index. Example with committed text, recording and cursorMode 1: order
     * -20, -10, 0, 1, with displayBase 2 for later offsets and displayLimit 3. The -20 slot also
     * sets candidateCount to 1.
     */
    public final void buildDisplayOrder() {
        if (displayOrder == null)
            displayOrder = new byte[16];
        displayCount = 0;
        if (composedChars != null && composedChars.size() > 0 && composedChars.size() <= composedStart
                && committedText != null && committedText.length() > 0) {
            displayOrder[displayCount] = -20;
            displayCount++;
            candidateCount = 1;
        }
        if (ImeGlobals.isRecording) {
            displayOrder[displayCount] = -10;
            displayCount++;
        }
        int end = displayCount + 1;
        if (ImeGlobals.cursorMode > 1 && displayLimit > 0)
            end = displayLimit;
        displayBase = 0;
        while (displayCount < end) {
            displayOrder[displayCount] = displayBase;
            displayBase++;
            displayCount++;
        }
        displayLimit = displayCount;
        if (ImeGlobals.cursorMode > 1) {
            displayOrder[displayCount] = -18;
            displayCount++;
        }
        displayOrder[displayCount] = displayBase;
        displayBase++;
        displayCount++;
    }

    /**
     * Acts on the label at ImeGlobals.selectionStart and then rebuilds the display order. Label 0
     * opens the lexicon list, 3 the cloud list and 4 the stat list. Others rerun PlFind in mode 6,
     * with find type 1 or 2 for labels 1 and 2 and label minus 2 beyond, so label 6 gives type 4.
     * The count from PlFind is replaced by list 0's count.
     */
    public final void selectLabel() {
        if (candidateLabels != null && ImeGlobals.selectionStart >= 0 && ImeGlobals.selectionStart < candidateLabels.length) {
            int selection = ImeGlobals.selectionStart;
            if (selection != 0) {
                switch (selection) {
                    case 3:
                        candidateCount = 0;
                        if (ImeGlobals.cloudHelper != null)
                            candidateCount = ImeGlobals.cloudHelper.getCount();
                        ImeGlobals.inputMode = 8;
                        break;
                    case 4:
                        ImeGlobals.inputMode = 15;
                        candidateCount = 0;
                        if (ImeGlobals.statHelper != null)
                            candidateCount = ImeGlobals.statHelper.count((byte) 3);
                        break;
                    default:
                        synchronized (ImeGlobals.core) {
                            int findType;
                            switch (ImeGlobals.selectionStart) {
                                case 1:
                                    findType = 1;
                                    break;
                                case 2:
                                    findType = 2;
                                    break;
                                default:
                                    findType = ImeGlobals.selectionStart - 2;
                                    break;
                            }
                            candidateCount = ImeGlobals.core.PlFind(inputCodes, findType, 6);
                            candidateCount = ImeGlobals.core.PlCount(0);
                            ImeGlobals.inputMode = 1;
                            break;
                        }
                }
            } else {
                candidateCount = ImeGlobals.lexiconHelper.getEntryCount();
                ImeGlobals.inputMode = 6;
            }
            buildDisplayOrder();
        }
    }

    /**
     * Copies the uncommitted keys into inputCodes, inputFlags and rawInput, then sends the flags
     * to PlSetEncase. Inputs are cleared first, so an absent or fully committed key list leaves
     * empty input. inputLength grows from the 0 set there.
     */
    public final void prepareInput(byte inputType) {
        clearInputCodes();
        if (composedChars == null)
            return;
        int count = composedChars.size() - composedStart;
        if (count > 0) {
            boolean useMainCode = false;
            // For input type 34 with dictionary type 2, alternate codes are used unless any is 0
            // or an apostrophe is first or doubled; then all keys fall back to their main codes.
            // Example: alternate codes starting with 39 use main codes.
            if (inputType == 34 && ImeGlobals.dictType == 2) {
                int previous = 0;
                for (int i = 0; i < count; i++) {
                    int altCode = composedChars.get(composedStart + i).altCode;
                    if (altCode == 0 || altCode == 39 && (i == 0 || previous == 39)) {
                        useMainCode = true;
                        break;
                    }
                    previous = altCode;
                }
            }
            rawInput = new StringBuilder();
            int n;
            for (n = 0; n < count; n++) {
                KeyInfo key = composedChars.get(composedStart + n);
                int code;
                if (key.flagged || inputType != 34 || useMainCode)
                    code = key.code;
                else
                    code = key.altCode;
                if ((0x1 & key.flags) != 0)
                    inputFlags[n] = 1;
                else
                    inputFlags[n] = 0;
                if (inputType == 33 && key.type != 2 && !key.flagged)
                    inputFlags[n] |= 4;
                rawInput.append((char) code);
                inputCodes[n] = (byte) code;
                inputLength++;
            }
            inputCodes[n] = 0;
            if (n >= 0 && n < inputFlags.length) {
                // After the input, configFlags[1] sets the first flag slot to 1 and configFlags[2]
                // decides every remaining slot.
                if (ImeGlobals.configFlags[1] && n < inputFlags.length) {
                    inputFlags[n] = 1;
                    n++;
                }
                for (; n < inputFlags.length; n++) {
                    if (ImeGlobals.configFlags[2])
                        inputFlags[n] = 1;
                    else
                        inputFlags[n] = 0;
                }
            }
            ImeGlobals.core.PlSetEncase(inputFlags);
        }
    }

    public final void clearInputCodes() {
        inputCodes[0] = 0;
        inputLength = 0;
    }

    /**
     * Command 8 gives an entry count; the positive values from command 9 for each entry are
     * summed, and negative ones are ignored.
     */
    public final int getTotalCount() {
        synchronized (ImeGlobals.core) {
            int count = ImeGlobals.core.PlQueryCmd(0, 8);
            int total = 0;
            for (int i = 0; i < count; i++) {
                int value = ImeGlobals.core.PlQueryCmd(i, 9);
                if (value > 0)
                    total += value;
            }
            return total;
        }
    }

    public final int getShowCount() {
        synchronized (ImeGlobals.core) {
            return ImeGlobals.core.PlQueryCmd(0, 35);
        }
    }

    /**
     * Records that the first codeLength uncommitted keys became text. The text is appended to
     * committedText and a kind-0 segment is pushed. composedStart and the per-segment arrays
     * advance, and selectionEnd is raised to at least composedStart. In symbol mode the cursor is
     * recomputed from the display units counted before the append. When keys remain, text must be
     * non-null, because its length is stored.
     */
    public final void commitSegment(String text, int codeLength) {
        int charCount;
        if (symbolMode && composedChars != null) {
            String composed = getComposedText(true);
            charCount = getCharCountForLength(countNonSpace(composed, composed.length()));
        } else {
            charCount = 0;
        }
        if (text != null) {
            if (committedText == null)
                committedText = new StringBuilder();
            ImeGlobals.sendEventString((byte) 18, text);
            committedText.append(text);
        }
        if (composedChars != null) {
            if (symbolMode) {
                // Records, from selectedCount on, the key run ending at each apostrophe. Example:
                // keys "ni'ha'" store 3 and 3. selectedCount itself is not advanced here.
                if (ime.imeState.keyGroup == 32 && ime.imeState.keyCode == 34) {
                    if (splitPositions == null)
                        splitPositions = new int[63];
                    int position = selectedCount;
                    int run = 0;
                    for (int i = 0; i < codeLength; i++) {
                        run++;
                        if (composedChars.get(composedStart + i).code == 39) {
                            splitPositions[position] = run;
                            run = 0;
                            position++;
                        }
                    }
                }
                if (ime.imeController.hintView != null && !ImeGlobals.configFlags[45]) {
                    ImeGlobals.notifyEvent3((byte) 18, (byte) 9, (byte) 3);
                    ImeGlobals.configFlags[45] = true;
                }
                // Example: 6 keys of one char each give charCount 6, and committing 4 keys as 2
                // chars moves the cursor to 6 + 2 - 4 = 4, still the end.
                cursorPos = charCount + text.length() - codeLength;
            }
            segments.add(new Segment((byte) 0, codeLength, composedStart, codeLength));
            composedStart += codeLength;
            if (selectionEnd < composedStart)
                selectionEnd = composedStart;
            segCodeLengths[segmentCount] = (byte) codeLength;
            segCharLengths[segmentCount] = (byte) text.length();
            segmentCount++;
        }
        composingText = null;
        dirty = true;
    }

    /**
     * Runs the lookup under one lock, writing progress stages 1 to 5 into statusBytes[17] and 0
     * when done. In input mode 1 the find type comes from tryMatchSegment. The count from PlFind
     * is replaced by list 0's count after loadCandidates. showCharLengths is zeroed before
     * PlGetShow so stale lengths never remain.
     */
    public final String queryCandidates() {
        ImeGlobals.statusBytes[17] = 1;
        String text;
        synchronized (ImeGlobals.core) {
            int findType = inputMode == 1 ? tryMatchSegment() : ImeGlobals.selectionStart;
            ImeGlobals.statusBytes[17] = 2;
            candidateCount = ImeGlobals.core.PlFind(inputCodes, findType, inputMode);
            ImeGlobals.statusBytes[17] = 3;
            loadCandidates();
            ImeGlobals.statusBytes[17] = 4;
            ImeGlobals.inputMode = 1;
            candidateCount = ImeGlobals.core.PlCount(0);
            ImeGlobals.statusBytes[17] = 5;
            if (showCharLengths == null) {
                showCharLengths = new byte[64];
            } else {
                for (int i = 0; i <= 63; i++)
                    showCharLengths[i] = 0;
            }
            text = ImeGlobals.core.PlGetShow(0, showCharLengths);
        }
        ImeGlobals.statusBytes[17] = 0;
        return text;
    }

    /**
     * Returns the committed text followed by the composing text. In symbol mode with
     * configFlags[45] set, the matched part stays attached and the rest may be split off by a
     * space. Example: committed "AB", composing "nihao" and a match over two one-char keys give
     * "ABni hao". Without a match the space appears only when committed text exists.
     */
    public final String getComposedText(boolean withSpace) {
        StringBuilder builder = new StringBuilder();
        boolean separate = true;
        boolean hasCommitted;
        if (committedText != null && committedText.length() != 0) {
            builder.append(committedText);
            hasCommitted = true;
        } else {
            hasCommitted = false;
        }
        if (symbolMode && ImeGlobals.configFlags[45]) {
            String rest = composingText;
            if (selectionEnd > composedStart) {
                int length = 0;
                for (int i = composedStart; i < selectionEnd; i++)
                    length += showCharLengths[i - composedStart];
                if (length > 0 && length <= composingText.length()) {
                    builder.append(composingText.substring(0, length));
                    rest = composingText.substring(length);
                }
            } else {
                separate = hasCommitted;
            }
            if (rest != null && rest.length() > 0) {
                if (withSpace && separate)
                    builder.append(' ');
                builder.append(rest);
            }
        } else if (composingText != null && composingText.length() > 0) {
            builder.append(composingText);
        }
        return builder.toString();
    }

    /**
     * Returns the prefix of the composed text covering count display units. Spaces are passed over
     * without using a unit. A committed char takes one position plus a following space, and a key
     * takes its show length. Example: "AB hao" with count 3 gives "AB h". When the count reaches
     * the last key, the whole text is returned.
     */
    public final String getComposedPrefix(int count) {
        if (count <= 0)
            return "";
        String text = getComposedText(true);
        if (adjustedIndex(count) == composedChars.size())
            return text;
        int pos = 0;
        int index = 0;
        while (count > 0 && pos < text.length()) {
            char c = text.charAt(pos);
            if (c != ' ' && (committedText == null || committedText.length() <= index)) {
                pos += getCharLength(index - (committedText == null ? 0 : committedText.length()));
            } else {
                pos++;
                if (c == ' ')
                    continue;
                if (pos < text.length() && text.charAt(pos) == ' ')
                    pos++;
            }
            count--;
            index++;
        }
        return text.substring(0, pos);
    }

    public final int getComposedSize() {
        if (composedChars != null)
            return composedChars.size();
        return 0;
    }

    /**
     * Stops at the first key whose code is 0.
     */
    public final String getRawString() {
        if (composedChars != null && composedChars.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < composedChars.size(); i++) {
                int code = composedChars.get(i).code;
                if (code == 0)
                    break;
                buffer.append((char) code);
            }
            return buffer.toString();
        }
        return "";
    }

    public final KeyInfo getCurrentChar() {
        if (composedChars == null)
            return null;
        if (composedChars.size() > composedStart)
            return composedChars.get(composedStart);
        return null;
    }

    public final int getSelectedCount() {
        return selectedCount;
    }

    public final boolean hasNoSegments() {
        return segments == null || segments.size() == 0;
    }

    /**
     * Returns the part of the controller's query text covered by the engine's shown entries, or
     * null when that length is 0 or longer than the text.
     */
    public final String getShowText() {
        String result = null;
        String inputText;
        if (ime != null && ime.imeController != null)
            inputText = ime.imeController.queryText;
        else
            inputText = null;
        if (inputText != null && inputText.length() > 0) {
            int count = getShowCount();
            if (count > 0) {
                int length = 0;
                for (int i = 0; i < count; i++)
                    length += showCharLengths[i];
                if (length > 0 && length <= inputText.length())
                    result = inputText.substring(0, length);
            }
        }
        return result;
    }

    /**
     * Converts the committed length into display units; with nothing committed it returns 0.
     */
    public final int getCursorCharCount() {
        int length = getCommittedLength();
        return length > 0 ? getCharCountForLength(countNonSpace(getComposedText(true), length)) : length;
    }

    /**
     * Committed chars, plus, when a match reaches past composedStart, the show lengths up to the
     * end of the newest kind-1 segment.
     */
    public final int getSelectedCodeLength() {
        int length = 0;
        if (composedStart < selectionEnd) {
            for (int i = 0; i < segmentCount; i++)
                length += segCharLengths[i];
            for (int i = segments.size() - 1; i >= 0; i--) {
                Segment segment = segments.get(i);
                if (segment.kind == 1) {
                    for (int j = composedStart; j < segment.start + segment.length; j++)
                        length += showCharLengths[j - composedStart];
                    return length;
                }
            }
            return length;
        }
        for (int i = 0; i < segmentCount; i++)
            length += segCharLengths[i];
        return length;
    }

    /**
     * Length of the text before the newest segment: for a match, the committed chars plus show
     * lengths up to its start; for a commit, the chars of every commit but the last.
     */
    public final int getLastCodeLength() {
        int length = 0;
        if (segments != null && segments.size() > 0) {
            Segment last = segments.get(segments.size() - 1);
            if (last.kind == 1) {
                for (int i = 0; i < segmentCount; i++)
                    length += segCharLengths[i];
                for (int i = composedStart; i < last.start; i++)
                    length += showCharLengths[i - composedStart];
                return length;
            }
            for (int i = 0; i < segmentCount - 1; i++)
                length += segCharLengths[i];
        }
        return length;
    }

    /**
     * Display length of the newest segment, taken from show lengths for a match and from
     * segCharLengths for a commit.
     */
    public final int getLastSegLength() {
        int length = 0;
        if (segments != null && segments.size() > 0) {
            Segment last = segments.get(segments.size() - 1);
            if (last.kind == 1) {
                for (int i = last.start; i < last.start + last.length; i++)
                    length += showCharLengths[i - composedStart];
            } else {
                length = segCharLengths[segmentCount - 1];
            }
        }
        return length;
    }

    /**
     * Pops the newest segment and returns true when something was undone. A match only moves
     * selectionEnd back and sends an engine undo. A commit returns its keys and removes its chars
     * from the end of committedText, or clears it when no commit remains. selectionEnd is then
     * reset to the end of the newest remaining match still past composedStart. Example cursor: 4
     * keys committed as 2 chars move the cursor from 3 to 3 - 2 + 4 = 5.
     */
    public final boolean undoSegment() {
        if (segments != null && segments.size() > 0) {
            Segment last = segments.remove(segments.size() - 1);
            if (segments.isEmpty())
                needsRebuild = false;
            if (last.kind != 0) {
                selectionEnd = last.start;
                synchronized (ImeGlobals.core) {
                    ImeGlobals.core.PlQueryCmd(1, 32);
                }
                dirty = true;
                return true;
            }
            if (segmentCount > 0) {
                int index = segmentCount - 1;
                byte codeLength = segCodeLengths[index];
                composedStart -= codeLength;
                byte charLength = segCharLengths[index];
                segmentCount--;
                if (symbolMode)
                    cursorPos = cursorPos - charLength + codeLength;
                if (composedStart <= 0) {
                    committedText = null;
                    selectedCount = 0;
                } else {
                    int pos = committedText.length() - 1;
                    for (int i = 0; i < charLength; i++) {
                        selectedCount--;
                        committedText.deleteCharAt(pos);
                        pos--;
                    }
                }
                synchronized (ImeGlobals.core) {
                    ImeGlobals.core.PlQueryCmd(1, 2);
                }
                selectionEnd = composedStart;
                int i = segments.size() - 1;
                while (i >= 0) {
                    Segment segment = segments.get(i);
                    if (segment.kind != 1) {
                        i--;
                        continue;
                    }
                    if (segment.start >= composedStart)
                        selectionEnd = segment.start + segment.length;
                    break;
                }
                dirty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one unit before the cursor and returns whether keys remain; statusBytes[12] records
     * the path taken and ends at 0. Symbol mode deletes the key before the cursor, or, at or
     * before the commit boundary, the keys of the last committed character. Other modes drop the
     * last key, or the boundary of the last commit when every key is committed. Emptying the list
     * calls reset. Cases not handled fall through to undoSegment.
     */
    public final boolean deleteBackward() {
        ImeGlobals.statusBytes[12] = 0;
        if (composedChars != null) {
            if (composedChars.size() == 0)
                return false;
            ImeGlobals.statusBytes[12] = 1;
            if (symbolMode) {
                ImeGlobals.statusBytes[12] = 3;
                if (segmentCount <= 0 || adjustedIndex(cursorPos) > composedStart) {
                    ImeGlobals.statusBytes[12] = 51;
                    if (cursorPos >= 1) {
                        ImeGlobals.statusBytes[12] = 52;
                        // Matches that cover the deleted key are dropped first, so selectionEnd
                        // never points past a removed key.
                        int index = adjustedIndex(cursorPos) - 1;
                        if (index < selectionEnd)
                            removeSegmentsFrom(index, true);
                        ImeGlobals.statusBytes[12] = 53;
                        composedChars.remove(index);
                        cursorPos--;
                        dirty = true;
                        if (composedChars != null && !composedChars.isEmpty()) {
                            ImeGlobals.statusBytes[12] = 54;
                            return true;
                        }
                        ImeGlobals.statusBytes[12] = 55;
                        reset();
                        ImeGlobals.statusBytes[12] = 0;
                        return false;
                    }
                    if (cursorPos == 0 && composedChars != null && !composedChars.isEmpty()) {
                        ImeGlobals.statusBytes[12] = 0;
                        return true;
                    }
                    ImeGlobals.statusBytes[12] = 56;
                    reset();
                    ImeGlobals.statusBytes[12] = 0;
                    return false;
                }
                ImeGlobals.statusBytes[12] = 31;
                if (cursorPos == 0 && composedChars != null && !composedChars.isEmpty()) {
                    ImeGlobals.statusBytes[12] = 0;
                    return true;
                }
                ImeGlobals.statusBytes[12] = 32;
                int i = segments.size() - 1;
                Segment segment;
                while (true) {
                    if (i < 0) {
                        segment = null;
                        break;
                    }
                    segment = segments.get(i);
                    if (segment.kind == 0)
                        break;
                    i--;
                }
                if (segment != null && splitPositions != null) {
                    ImeGlobals.statusBytes[12] = 33;
                    int last = segmentCount - 1;
                    // Example: the last commit took 6 keys for 2 chars with splits 3 and 3, so its
                    // last 3 keys are removed, counting from the keys of earlier commits. The
                    // commit shrinks to 1 char and 3 keys, or is dropped when it had a single
                    // char.
                    int removed = splitPositions[selectedCount - 1];
                    int offset = 0;
                    for (int j = 0; j < last; j++)
                        offset += segCodeLengths[j];
                    for (int j = segCodeLengths[last] - 1; j >= segCodeLengths[last] - removed; j--)
                        composedChars.remove(offset + j);
                    ImeGlobals.statusBytes[12] = 34;
                    int end;
                    if (segCharLengths[last] > 1) {
                        segCharLengths[last]--;
                        segCodeLengths[last] -= removed;
                        segment.length -= removed;
                        end = segment.start + segment.length;
                    } else {
                        end = segment.start;
                        segments.remove(segment);
                        segmentCount--;
                    }
                    ImeGlobals.statusBytes[12] = 35;
                    // Later matches that fall entirely within the removed range are dropped, and
                    // those after it shift back by the removed count.
                    for (int j = segments.size() - 1; j >= 0; j--) {
                        Segment other = segments.get(j);
                        if (other.kind == 1 && other.start >= end && other.length > 0) {
                            int otherEnd = other.start + other.length;
                            int removedEnd = end + removed;
                            if (otherEnd <= removedEnd)
                                segments.remove(j);
                            else if (other.start >= removedEnd)
                                other.start -= removed;
                        }
                    }
                    ImeGlobals.statusBytes[12] = 36;
                    committedText.deleteCharAt(--cursorPos);
                    if (committedText.length() == 0)
                        committedText = null;
                    composedStart -= removed;
                    selectionEnd -= removed;
                    selectedCount--;
                    ImeGlobals.statusBytes[12] = 37;
                    synchronized (ImeGlobals.core) {
                        ImeGlobals.core.PlQueryCmd(1, 5);
                    }
                    dirty = true;
                    ImeGlobals.statusBytes[12] = 0;
                    return composedChars != null && !composedChars.isEmpty();
                }
                ImeGlobals.statusBytes[12] = 0;
            } else {
                ImeGlobals.statusBytes[12] = 2;
                if (!needsRebuild) {
                    ImeGlobals.statusBytes[12] = 21;
                    int size = composedChars.size();
                    if (size > 1) {
                        ImeGlobals.statusBytes[12] = 22;
                        if (composedStart >= size) {
                            composedStart--;
                            selectionEnd--;
                            committedText.deleteCharAt(committedText.length() - 1);
                            ImeGlobals.statusBytes[12] = 23;
                        } else {
                            int index = size - 1;
                            composedChars.remove(index);
                            if (index < selectionEnd) {
                                needsRebuild = true;
                                // If the removed key lay inside the selection, the recursive call
                                // with needsRebuild set goes straight to undoSegment and pops the
                                // newest segment.
                                deleteBackward();
                                needsRebuild = false;
                            }
                            ImeGlobals.statusBytes[12] = 24;
                        }
                        dirty = true;
                        ImeGlobals.statusBytes[12] = 0;
                        return true;
                    }
                    ImeGlobals.statusBytes[12] = 25;
                    reset();
                    ImeGlobals.statusBytes[12] = 0;
                    return false;
                }
                ImeGlobals.statusBytes[12] = 0;
            }
            return undoSegment();
        }
        return false;
    }

    public final int getCommittedLength() {
        if (committedText != null)
            return committedText.length();
        return 0;
    }

    public final String getCommittedText() {
        if (committedText == null)
            return null;
        return committedText.toString();
    }

    /**
     * Counts the non-space chars among the first length chars, so "AB hao" with length 6 gives 5.
     */
    public final int countNonSpace(String text, int length) {
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) != ' ')
                count++;
        }
        return count;
    }

    /**
     * Resets the engine with command 30, clears every composing field back to its initial state
     * and resets the controller; addChar creates the lists again on the next key.
     */
    public final void reset() {
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlQueryCmd(0, 30);
        }
        matchMode = 0;
        rawInput = null;
        committedText = null;
        composedChars = null;
        segments = null;
        composingText = null;
        composedStart = 0;
        selectionEnd = 0;
        cursorPos = 0;
        selectedCount = 0;
        splitPositions = null;
        segmentCount = 0;
        segCharLengths = null;
        segCodeLengths = null;
        dirty = false;
        showCharLengths = null;
        needsRebuild = false;
        ime.imeController.reset();
    }

    public final void resetCandidates() {
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlQueryCmd(0, 50);
            return;
        }
    }

    public final void resetEngine() {
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlQueryCmd(0, 6);
        }
        ImeGlobals.queryHandWritingCmd();
    }

    public final void clearPendingLength() {
        pendingLength = 0;
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlQueryCmd(0, 2);
            return;
        }
    }

    /**
     * Shortens the pending length without going below 0, and sends an engine command only when
     * nothing is composed, configFlags[9] is off and the pending input is temp.
     */
    public final void onDelete() {
        pendingLength = pendingLength > 0 ? pendingLength - 1 : 0;
        if (getComposedSize() == 0 && !ImeGlobals.configFlags[9] && isTempInput) {
            synchronized (ImeGlobals.core) {
                ImeGlobals.core.PlQueryCmd(1, 5);
                return;
            }
        }
    }

    /**
     * Pending text is flushed before the pending length is cleared and the engine reset, so it
     * still reaches the engine.
     */
    public final void resetAll() {
        flushPending();
        clearPendingLength();
        resetEngine();
    }

    /**
     * One undo entry. Kind 0 (commit) has start at the first consumed key and length equal to the
     * key count, with origin holding that count too. Kind 1 (match) starts at selectionEnd and
     * spans the matched keys, with origin holding selectionStart - 1.
     */
    class Segment {
        int length;
        byte kind;
        int origin;
        int start;

        public Segment(byte kind, int origin, int start, int length) {
            this.kind = kind;
            this.origin = origin;
            this.start = start;
            this.length = length;
        }
    }
}
