/*
 * Static text helpers for the input method. They split text after delimiter characters into
 * indexed segments, cut strings into fixed-size chunks, check whether the focused field has text,
 * copy an asset to a file and put text on the clipboard. splitByLength computes a chunk count, and
 * takeChunks walks that count using substringBounded.
 */
package com.baidu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.ExtractedText;

import com.baidu.input.ImeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文本工具类
 */
public class TextUtil {

    /**
     * Cuts after each delimiter, keeping it at the end of its piece, and ends a final piece at the
     * last character. For delimiters {','} and "ab,cd" the segments are "ab," spanning 0..3 and
     * "cd" spanning 3..5. Empty or null input returns null.
     */
    public static ArrayList<TextSegment> splitByDelimiters(char[] delimiters, String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        // how many pieces
        int nMax = string.length();
        // There is at most one piece per character, so the string length bounds the array.
        String[] ret = new String[nMax];
        int pos = 0;
        int cPieces = 0; // actual parts matched
        int currentStart = 0;
        for (int i = 0; i < nMax; ++i) {
            if (containsChar(delimiters, string.charAt(i))) {
                try {
                    ret[pos++] = string.substring(currentStart, i + 1);
                    currentStart = i+1;

                } catch (Exception e) {
                    ret[pos++] = string.substring(currentStart, i);
                    currentStart = i;
                }

                cPieces++;
            } else if (i == nMax - 1) {
                try {
                    ret[pos++] = string.substring(currentStart, i + 1);
                    currentStart = i+1;
                } catch (Exception e) {
                    ret[pos++] = string.substring(currentStart, i);
                    currentStart = i;
                }

                cPieces++;
            }

        }
        // Start and end offsets are cumulative piece lengths, so the segments tile the input
        // without gaps.
        ArrayList<TextSegment> segments = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < cPieces; i++) {
            TextSegment segment = new TextSegment();
            segment.setIndex(i);
            segment.setContent(ret[i]);
            segment.setStartIndex(offset);
            offset += ret[i].length();
            segment.setEndIndex(offset);
            segments.add(segment);
        }
        return segments;
    }



    /**
     * 判断当前输入框是否有文本
     */
    public static boolean hasText(ImeService service) {
        ExtractedText extractedText = service.getEText();
        if (extractedText != null && !TextUtils.isEmpty(extractedText.text)) {
            return true;
        }
        return false;
    }

    /**
     * 判断字符数组中是否包含字符
     *
     * @param sep 字符数组
     * @param c 字符
     * @return 返回boolean型，包含则返回true,否则返回false
     */
    public static boolean containsChar(char[] sep, char c) {
        for (int i = 0; i < sep.length; ++i) {
            if (c == sep[i]) {
                return true;
            }
        }
        return false;
    }

    public static List<String> takeChunks(String json, int chunkSize, int chunksCount) {
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < chunksCount; ++i) {
            String chunk = substringBounded(json, chunkSize * i, chunkSize * (i + 1));
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * A begin equal to the length yields an empty string, a larger begin yields null, and an end
     * past the length is clamped to the length.
     */
    public static String substringBounded(String str, int begin, int end) {
        if (begin > str.length()){
            return null;
        }
        if (end > str.length()) {
            return str.substring(begin, str.length());
        }
        return str.substring(begin, end);
    }

    /**
     * 将asset文件写入到指定路径
     */
    public static void copyAssetToFile(Context context, String oldPath, String newPath) throws IOException {
        File file = new File(newPath);
        InputStream is = null;
        OutputStream os = null;
        // The output file is opened, which creates or truncates it, before the asset is opened.
        os = new FileOutputStream(file);
        AssetManager am = context.getAssets();
        is = am.open(oldPath);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB blocks until read returns -1 at end of stream.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
        is.close();
        os.close();
    }

    /**
     * Rounds the chunk count up. Length 10 with chunkSize 4 gives 3 chunks covering 0..4, 4..8 and
     * 8..10. chunkSize must be non-zero, and empty input gives an empty list.
     */
    public static List<String> splitByLength(String json, int chunkSize) {
        int chunksCount = json.length() / chunkSize;    // integer division
        if ((json.length() % chunkSize) != 0) {
            ++chunksCount;
        }

        return takeChunks(json, chunkSize, chunksCount);
    }

    public static void setClipBoard(String str, Context ctx) {
        // 将文本内容放到系统剪贴板里。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API 11 and later use the content ClipboardManager with a plain-text ClipData. Older
            // versions fall back to the text ClipboardManager.
            ClipboardManager copy = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText("label", str);
            copy.setPrimaryClip(data);
        } else {
            android.text.ClipboardManager copy = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            copy.setText(str);
        }
    }
}
