package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.inputmethod.InputConnection;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.FileHelper;

import java.io.InputStream;

/**
 * The built-in emoji: up to 100 entries, each with a one-character code, an escaped name such as
 * "[smile]" for editors that cannot show emoji, and the text committed. The "emoji" string list
 * holds the codes at 0..99, the names at 100..199 and the texts at 200..299; the icons are one
 * column of 100 equal cells in the density folder's "emoji.png". Candidates taken from this table
 * carry flag 4 and their table index.
 */
public final class BitmapLoader {
    private static final int CELLS = 100;

    public static int iconWidth, iconHeight;

    private final Context context;
    private String[] codes;
    private String[] names;
    private String[] values;
    private Bitmap bitmap;
    // editor type from the per-app background id; 8 commits through commit()
    private int type;
    private int dictId;

    public BitmapLoader(Context context) {
        this.context = context;
        loadTable();
    }

    /**
     * The icon column; iconWidth and iconHeight are set from it. Returns null when the asset is
     * missing.
     */
    public static final Bitmap loadEmojiBitmap(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(FileHelper.getDensityDir() + "emoji.png");
            Bitmap sheet = BitmapFactory.decodeStream(in);
            if (sheet != null) {
                iconWidth = sheet.getWidth();
                iconHeight = sheet.getHeight() / CELLS;
            }
            return sheet;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private final void loadTable() {
        String[] list = FileHelper.readStringList(context, "emoji");
        int count = list == null ? 0 : Math.min(CELLS, list.length);
        codes = new String[count];
        names = new String[count];
        values = new String[count];
        for (int i = 0; i < count; i++) {
            codes[i] = list[i];
            names[i] = i + CELLS < list.length ? list[i + CELLS] : null;
            values[i] = i + 2 * CELLS < list.length ? list[i + 2 * CELLS] : list[i];
        }
    }

    public final Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled())
            bitmap = loadEmojiBitmap(context);
        return bitmap;
    }

    public final int getIconCount() {
        return getBitmap() != null ? values.length : 0;
    }

    public final int getCount() {
        return values.length;
    }

    // index of the entry whose committed text is word, or -1
    public final int indexOf(String word) {
        return find(values, word);
    }

    // index of the entry whose escaped name is text, or -1
    public final int findIndex(String text) {
        return find(names, text);
    }

    // index of the entry whose code is code, or -1
    public final int getIndex(String code) {
        return find(codes, code);
    }

    private static final int find(String[] table, String key) {
        if (key == null)
            return -1;
        for (int i = 0; i < table.length; i++) {
            if (key.equals(table[i]))
                return i;
        }
        return -1;
    }

    public final String getValue(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public final String getEscapedValue(int index) {
        return index >= 0 && index < names.length ? names[index] : null;
    }

    public final String getCode(int index) {
        return index >= 0 && index < codes.length ? codes[index] : null;
    }

    public final int getType() {
        return type;
    }

    public final void setBackgroundId(int id) {
        type = id;
    }

    // records the word list the core sorted the last input with
    public final void setDictId(int id) {
        dictId = id;
    }

    /**
     * Commits an emoji into an editor of type 8 in one batch, ending any composing text first.
     */
    public final void commit(String text, InputConnection ic) {
        if (ic == null || text == null)
            return;
        ic.beginBatchEdit();
        ic.finishComposingText();
        ic.commitText(text, 1);
        ic.endBatchEdit();
    }

    /**
     * Drops the icon column, for example after a skin change; getBitmap loads it again.
     */
    public final void reset() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Draws icon index centred in rect, scaled to fit its height.
     */
    public final void draw(int index, Canvas canvas, Paint paint, Rect rect) {
        Bitmap sheet = getBitmap();
        if (sheet == null || index < 0 || index >= CELLS || iconHeight <= 0)
            return;
        Rect src = new Rect(0, index * iconHeight, iconWidth, (index + 1) * iconHeight);
        int h = Math.min(rect.height(), iconHeight);
        int w = iconWidth * h / iconHeight;
        int left = rect.centerX() - (w >> 1);
        int top = rect.centerY() - (h >> 1);
        canvas.drawBitmap(sheet, src, new Rect(left, top, left + w, top + h), paint);
    }

    /**
     * Marks s as a built-in emoji when its value is one of the table's texts, or, unless
     * valueOnly, one of its escaped names; the index becomes the table index and flag 4 is set.
     */
    public final boolean loadEmoji(CoreString s, boolean valueOnly) {
        if (s == null || s.value == null)
            return false;
        int index = indexOf(s.value);
        if (index < 0 && !valueOnly)
            index = findIndex(s.value);
        if (index < 0)
            return false;
        s.index = index;
        s.setFlag((short) 4);
        return true;
    }

    /**
     * Fills strings with the entries from offset on, and null past the end of the table.
     */
    public final void fillCandidates(CoreString[] strings, int offset) {
        if (strings == null)
            return;
        for (int i = 0; i < strings.length; i++) {
            int index = offset + i;
            if (index < values.length) {
                strings[i] = new CoreString();
                strings[i].value = values[index];
                strings[i].index = index;
                strings[i].setFlag((short) 4);
            } else {
                strings[i] = null;
            }
        }
    }
}
