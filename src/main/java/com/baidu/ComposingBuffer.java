/*
 * Tracks composing text alongside a chain of candidate segments that cover parts of it, keeping
 * each segment's start position in step as text is replaced, deleted or inserted. Segment
 * positions are relative to the composing text, and isRangeValid subtracts startOffset from the
 * positions it is given before comparing. Each edit first shifts or drops segments and then
 * applies the same change to composingText, so the two stay aligned only if callers pass positions
 * in composing-text coordinates.
 */
package com.baidu;

import com.baidu.voicerecognition.android.Candidate;

import java.util.ArrayList;
import java.util.List;

public class ComposingBuffer {

    private boolean finished = false;
    // candidate segement chain
    private List<CandidateSegment> segments = new ArrayList<CandidateSegment>();
    private StringBuilder composingText = new StringBuilder();
    public int startOffset;

    /**
     * True only when start..end, less startOffset, matches a segment's bounds exactly; with
     * startOffset 10 and a segment at 2 of length 3, only (12, 15) matches.
     */
    private boolean isSegmentRange(int start, int end) {
        for (int i = 0; i < segments.size(); i++) {
            CandidateSegment seg = segments.get(i);
            if ((start - startOffset) == seg.startPos && (end - startOffset) == (seg.startPos + seg.length)) {
                return true;
            }
        }
        return false;
    }

    public void replaceText(String replaced, int index, int from, int to) {
        // index is the segment being replaced and from..to its span in composingText. delta is the
        // length change: replacing "ab" at 0..2 with "xyz" gives delta 1, so every later segment
        // moves right by one.
        final int delta = replaced.length() - (to - from);
        int removedIndex = -1;
        for (int i = index; i < segments.size(); i++) {
            CandidateSegment seg = segments.get(i);
            if (i == index) {
                // first element, update segment length, possible movement of candidate elements
                seg.length = replaced.length();
                // If replaced equals one of this segment's candidates, that candidate is swapped
                // into position 0 and the old first one takes its slot; if none matches, the
                // segment is marked for removal.
                Candidate first = seg.candidates.get(0);
                Candidate original = null;
                int pos;
                for (pos = 0; pos < seg.candidates.size(); pos++) {
                    if (seg.candidates.get(pos).getWord().equals(replaced)) {
                        original = seg.candidates.get(pos);
                        break;
                    }
                }
                if (pos >= seg.candidates.size()) {
                    pos = -1;
                }

                if (pos == -1) {
                    removedIndex = i;
                } else {
                    seg.candidates.set(0, original);
                    seg.candidates.set(pos, first);
                }
            } else {
                // update following segments, only position change
                seg.startPos += delta;
            }
        }
        // Removal is deferred until after the loop so indices stay valid while later segments are
        // shifted.
        if (removedIndex > -1) {
            segments.remove(removedIndex);
        }

        // The text edit follows the segment updates, using the same from..to span.
        composingText.replace(from, to, replaced);

    }

    /**
     * Check the containing relationship between composing text and param
     * @param text text param to be checked
     * @return true if param just contains existing composingtext </br>
     * false if vice versa
     */
    public boolean containsComposing(String text) {
        // True when the whole composing text appears somewhere inside text.
        return text.contains(composingText) ? true :false;
    }
    
    /**
     * Check the equality between composing text and param
     * @param text text param to be checked
     * @return true if param just equals existing composingtext </br>
     * false if vice versa
     */
    public boolean equalsComposing(String text) {
        // The composing text is trimmed before comparing, but text is compared as given.
        return text.equals(composingText.toString().trim()) ? true : false;
    }

    public void deleteText(int len, int offset) {
        final int pos = offset;
        int index = -1;

        // A segment that holds offset is marked for removal, and segments starting after offset
        // shift left by len; deleting 2 characters at 5 moves a segment at 8 to 6.
        for (int i = 0; i < segments.size(); i++) {
            CandidateSegment seg = segments.get(i);
            if (pos >= seg.startPos && pos < (seg.startPos + seg.length)) {
                index = i;
            } else if (pos < seg.startPos) {
                seg.startPos -= len;
            }
        }

        if (index >= 0) {
            segments.remove(index);
        }
        composingText.delete(offset, offset + len);
    }

    public void insertText(String str, int from, boolean split) {
        final int len = str.length();
        // a lazy solution of composing text insertion, simply remove any segment contain offset pointer and then insert text
        int removedIndex = -1;
        // Segments starting at or after from shift right by len. With split true, a segment that
        // from falls inside or at the end of is removed: inserting "ab" at 4 into a segment
        // spanning 2..6 drops it, while without split it stays as it was.
        for (int i = 0; i < segments.size(); i++) {
            CandidateSegment seg = segments.get(i);
            if (seg.startPos >= from) {
                seg.startPos += len;
            } else if (split && from > seg.startPos && from <= (seg.startPos + seg.length)) {
                removedIndex = i;
            }
        }
        if (removedIndex > -1) {
            segments.remove(removedIndex);
        }
        composingText.insert(from, str);
    }

    /**
     * Resets to an empty, unfinished buffer at offset 0.
     */
    public void clear() {
        if (segments != null) {
            segments.clear();
        }
        startOffset = 0;
        composingText = new StringBuilder();
        finished = false;
    }

    public CandidateSegment getSegment(int i) {
        return segments.get(i);
    }

    public boolean isRangeValid(int selStart, int selEnd, int compStart, int compEnd) {
        // An empty range (start equal to end) counts as valid; a non-empty selection or composing
        // range must match one segment exactly.
        final boolean validStart = selStart == selEnd ? true : isSegmentRange(selStart, selEnd);
        final boolean validEnd = compStart == compEnd ? true : isSegmentRange(compStart, compEnd);
        return validStart && validEnd;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public boolean isFinished() {
        return finished;
    }

    public int getLength() {
        return composingText.length();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[").append(startOffset).append(',').append(composingText).append("]");
        return buf.toString();
    }
}
