/*
 * Stand-in for the native handwriting recognition core (built by ImeGlobals.initHandWriting). No
 * recogniser is rebuilt here: a finished stroke set is answered with candidates made from the
 * strokes themselves. Each stroke becomes the basic stroke character that matches its direction
 * (horizontal, vertical, falling left, falling right, rising, or a dot), and the candidates are the
 * strokes' characters in writing order, then each distinct one alone. Points come as x,y shorts;
 * a stroke ends with the pair -1,0 and the point set with -1,-1.
 */
package com.baidu.input;

import com.baidu.input.pub.CoreString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HandWritingCore {
    /** Version of this stand-in, reported by HWGetCoreVersion. */
    private static final int CORE_VERSION = 1;

    private static final char HORIZONTAL = '\u4e00';
    private static final char VERTICAL = '\u4e28';
    private static final char FALLING_LEFT = '\u4e3f';
    private static final char DOT = '\u4e36';
    private static final char FALLING_RIGHT = '\u31cf';
    private static final char RISING = '\u31c0';

    private String[] libs;
    private int[] config;
    /** Strokes appended one by one, each a list of x,y pairs. */
    private final List<short[]> appended = new ArrayList<short[]>();
    /** The strokes of the last recognition, kept for the point log. */
    private List<short[]> recognized = new ArrayList<short[]>();
    private final List<String> candidates = new ArrayList<String>();

    public boolean HWInit(String[] libPaths) {
        libs = libPaths == null ? new String[0] : libPaths.clone();
        return true;
    }

    public int HWGetCoreVersion() {
        return CORE_VERSION;
    }

    /** One entry per library path given to HWInit: 1 when that file is there, 0 when not. */
    public int[] HWGetLibsVersion() {
        if (libs == null)
            return null;
        int[] versions = new int[libs.length];
        for (int i = 0; i < libs.length; i++)
            versions[i] = libs[i] != null && new File(libs[i]).isFile() ? 1 : 0;
        return versions;
    }

    public void HWClose() {
        appended.clear();
        recognized = new ArrayList<short[]>();
        candidates.clear();
    }

    public void HWSetConfig(int[] cfg) {
        config = cfg == null ? null : cfg.clone();
    }

    /** Recognises the whole point buffer as one character. */
    public int HWRecognizeZi(short[] points) {
        appended.clear();
        recognize(splitStrokes(points));
        return candidates.size();
    }

    /** Adds the strokes in the buffer to those written so far. */
    public int HWRecognizeAppand(short[] points) {
        appended.addAll(splitStrokes(points));
        return appended.size();
    }

    /** Recognises the strokes appended so far. */
    public int HWRecognizeCommit() {
        recognize(new ArrayList<short[]>(appended));
        return candidates.size();
    }

    public int HWCount() {
        return candidates.size();
    }

    public int HWGetStr(CoreString out, int index, int type) {
        if (out == null)
            return -1;
        CoreString fresh = new CoreString();
        if (index >= 0 && index < candidates.size()) {
            fresh.value = candidates.get(index);
            fresh.index = index;
        }
        out.copy(fresh);
        return fresh.value == null ? -1 : 0;
    }

    /** The first candidate as the text written so far; nothing of it is already committed. */
    public String HWGetShow(int index, byte[] prefixLength) {
        if (prefixLength != null && prefixLength.length > 0)
            prefixLength[0] = 0;
        return candidates.isEmpty() ? "" : candidates.get(0);
    }

    /** 0x2002 clears the strokes and candidates; 0x2004 lists the candidates of the strokes again. */
    public int HWQueryCmd(int index, int cmd) {
        switch (cmd) {
        case 0x2002:
            appended.clear();
            candidates.clear();
            return 0;
        case 0x2004:
            recognize(appended.isEmpty() ? recognized : new ArrayList<short[]>(appended));
            return candidates.size();
        default:
            return 0;
        }
    }

    /**
     * Commits candidate index and clears the strokes. Returns [n, n, the n characters, 1 for each],
     * or null when there is no such candidate.
     */
    public int[] HWQueryCommit(int index) {
        if (index < 0 || index >= candidates.size()) {
            appended.clear();
            candidates.clear();
            return null;
        }
        String word = candidates.get(index);
        int n = word.length();
        int[] info = new int[2 + 2 * n];
        info[0] = n;
        info[1] = n;
        for (int i = 0; i < n; i++) {
            info[2 + i] = word.charAt(i);
            info[2 + n + i] = 1;
        }
        appended.clear();
        candidates.clear();
        return info;
    }

    /** The strokes of the last recognition for the point log, headed by the candidate id. */
    public byte[] HWEncodePointByCandId(int candId) {
        return encodePoints(candId);
    }

    /** The strokes of the last recognition for the point log, marked as not recognised (id -1). */
    public byte[] HWEncodePointErr() {
        return encodePoints(-1);
    }

    // ----------------------------------------------------------------- helpers

    /** Layout: id (2 bytes), stroke count (1), then per stroke its point count (1) and x,y shorts. */
    private byte[] encodePoints(int id) {
        if (recognized.isEmpty())
            return null;
        int size = 3;
        for (short[] stroke : recognized)
            size += 1 + 2 * Math.min(stroke.length, 510);
        byte[] out = new byte[size];
        int pos = 0;
        out[pos++] = (byte) (id >> 8);
        out[pos++] = (byte) id;
        out[pos++] = (byte) Math.min(recognized.size(), 255);
        for (short[] stroke : recognized) {
            int values = Math.min(stroke.length, 510);
            out[pos++] = (byte) (values / 2);
            for (int i = 0; i < values; i++) {
                out[pos++] = (byte) (stroke[i] >> 8);
                out[pos++] = (byte) stroke[i];
            }
        }
        return out;
    }

    private static List<short[]> splitStrokes(short[] points) {
        List<short[]> strokes = new ArrayList<short[]>();
        if (points == null)
            return strokes;
        List<Short> current = new ArrayList<Short>();
        for (int i = 0; i + 1 < points.length; i += 2) {
            short x = points[i];
            short y = points[i + 1];
            if (x == -1) {
                if (!current.isEmpty())
                    strokes.add(toArray(current));
                current.clear();
                if (y == -1)
                    break;
                continue;
            }
            // the buffers are zero-filled after the last pair
            if (x == 0 && y == 0 && isRestZero(points, i))
                break;
            current.add(x);
            current.add(y);
        }
        if (!current.isEmpty())
            strokes.add(toArray(current));
        return strokes;
    }

    private static boolean isRestZero(short[] points, int from) {
        for (int i = from; i < points.length; i++)
            if (points[i] != 0)
                return false;
        return true;
    }

    private static short[] toArray(List<Short> values) {
        short[] out = new short[values.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = values.get(i);
        return out;
    }

    private void recognize(List<short[]> strokes) {
        candidates.clear();
        recognized = strokes;
        if (strokes.isEmpty())
            return;
        // The size of the whole character decides what counts as a dot.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (short[] stroke : strokes) {
            for (int i = 0; i + 1 < stroke.length; i += 2) {
                minX = Math.min(minX, stroke[i]);
                maxX = Math.max(maxX, stroke[i]);
                minY = Math.min(minY, stroke[i + 1]);
                maxY = Math.max(maxY, stroke[i + 1]);
            }
        }
        int extent = Math.max(maxX - minX, maxY - minY);
        StringBuilder all = new StringBuilder();
        for (short[] stroke : strokes)
            all.append(strokeChar(stroke, extent));
        String text = all.toString();
        candidates.add(text);
        for (int i = 0; i < text.length(); i++) {
            String one = String.valueOf(text.charAt(i));
            if (!candidates.contains(one))
                candidates.add(one);
        }
    }

    /** The basic stroke whose direction matches the line from the stroke's first point to its last. */
    private static char strokeChar(short[] stroke, int extent) {
        int dx = stroke[stroke.length - 2] - stroke[0];
        int dy = stroke[stroke.length - 1] - stroke[1];
        int ax = Math.abs(dx), ay = Math.abs(dy);
        if (Math.max(ax, ay) * 5 < extent || ax + ay == 0)
            return DOT;
        if (ax >= 2 * ay)
            return HORIZONTAL;
        if (ay >= 2 * ax)
            return VERTICAL;
        if (dy < 0)
            return RISING;
        return dx < 0 ? FALLING_LEFT : FALLING_RIGHT;
    }
}
