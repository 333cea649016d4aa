/*
 * Draws one candidate cell and sets panel state for modes 2 to 4. Items that are unavailable or
 * multimedia become a centred icon, and emoji are delegated to syncHelper or cloudHelper. Other
 * items are drawn as centred text, shortened by ellipsize to the cell width, with an optional icon
 * placed at the text's upper-right end.
 */
package com.baidu.input.ime.keymap.more;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.baidu.SkinTheme;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeGlobals;

public final class TextCellPainter extends MoreKeymapPanel {
    // 超宽时保留最多前三个字符和尽量多的尾部字符，中间以省略号连接
    private final String ellipsize(String text, boolean isGlobe) {
        // Adds the width of " ... ", then alternately prepends a head character (at most three)
        // and a tail character until the running width reaches len. Tail characters go right after
        // the ellipsis, so they keep their order. Example: "abcdefgh" becomes "a ... h", then "ab
        // ... gh".
        float fv = text == null ? 0f : paint.measureText(text);
        int len = bounds.width();
        // Leaves room for two widths of page bitmap 0, the icon drawn beside -18 text.
        if (isGlobe)
            len -= SkinTheme.getPageBitmap((byte) 0).getWidth() << 1;
        if (fv > len) {
            StringBuilder sb = new StringBuilder();
            final String ELLIPSIS = " ... ";
            sb.append(ELLIPSIS);
            int width = (int) paint.measureText(sb.toString()), insertIdx = 0;
            // Stops when the tail index meets the head count, so no character is used twice.
            for (int i = text.length() - 1; insertIdx < i; --i) {
                if (insertIdx < 3) {
                    String c2 = text.charAt(insertIdx) + "";
                    width += (int) paint.measureText(c2);
                    if (width >= len)
                        break;
                    sb.insert(insertIdx, c2);
                    insertIdx++;
                }
                String c1 = text.charAt(i) + "";
                width += (int) paint.measureText(c1);
                if (width >= len)
                    break;
                sb.insert(insertIdx + ELLIPSIS.length(), c1);
            }

            return sb.toString();
        }

        return text;
    }


    // ////////////////////////////////////////////////////////////////////////
    // //                  Override MoreKeymapPanel                        ///
    // ////////////////////////////////////////////////////////////////////////
    @Override
    protected final void drawItem(Canvas canvas, Rect bounds, CoreString item) {
        if (item == null)
            return;

        Bitmap icon = null;
        // Such items draw only an icon and return. -17 and -12 use bitmap 1, with -12 dimmed to
        // alpha 0x88.
        if (!item.isAvailable() || item.isMultimedia()) {
            int index = item.index;
            if (index == -17 || index == -12) {
                ImeGlobals.configFlags[44] = true;
                if (item.index == -12)
                    paint.setAlpha(0x88);
                icon = SkinTheme.getPageBitmap((byte) 1);
            }

            if (item.isMultimedia()) {
                // A mode id other than -1 replaces any icon chosen above.
                byte pid = composer.getModeId(item.getMultimediaType(), false);
                if (pid != -1)
                    icon = SkinTheme.getPageBitmap(pid);
            }

            if (icon != null)
                canvas.drawBitmap(icon, bounds.centerX() - (icon.getWidth() >> 1),
                        bounds.centerY() - (icon.getHeight() >> 1), paint);
            return;
        }


        if (item.isEmoji()) {
            if (item.hasFlag((short) 8))
                ImeGlobals.syncHelper.drawEntry(item.value,
                        item.index, canvas, paint, bounds, true);
            else
                ImeGlobals.cloudHelper.draw(item.index, canvas, paint, bounds);
            return;
        }

        paint.setTextSize(textSize);
        String text = item.value;
        int cx1 = bounds.centerX();
        // Baseline is half the text size below the centre, minus padding; e.g. centre 50, size 30,
        // padding 2 gives 63.
        int cy = (textSize >> 1) - ImeGlobals.textPadding + bounds.centerY();
        text = ellipsize(text, item.index == -18);
        canvas.drawText(text, cx1, cy, paint);
        if (item.index == -18)
            icon = SkinTheme.getPageBitmap((byte) 0);
        // Bitmap 8 (top prediction, or index 0 GramCJ) takes precedence over bitmap 7 (flag 1 or
        // -10); either replaces the -18 icon.
        if (item.isTopPred() || (item.index == 0 && item.isGramCJ()))
            icon = SkinTheme.getPageBitmap((byte) 8);
        else if (item.hasFlag((short) 1) || item.index == -10)
            icon = SkinTheme.getPageBitmap((byte) 7);
        if (icon != null) {
            // Places the icon at the text's right end, clamped 2 px inside the right edge, and
            // above the baseline, clamped to the top.
            int cx = cx1 + ((int) paint.measureText(text) >> 1);
            if (cx + icon.getWidth() > bounds.right)
                cx = bounds.right - icon.getWidth() - 2;
            int cy2 = cy - (textSize + icon.getHeight());
            if (cy2 < bounds.top)
                cy2 = bounds.top;
            canvas.drawBitmap(icon, cx, cy2, paint);
        }
    }

    @Override
    protected final void onPrepareLayout() {
        switch (mode) {
            // Type 2 selects one index below selectionStart in the index bar, while type 4 selects
            // selectionStart itself. Any other type leaves state untouched.
            case 2:
                // interactive is the inverse of configFlags[9], mirrored to configFlags[6].
                interactive = !ImeGlobals.configFlags[9];
                ImeGlobals.configFlags[6] = interactive;
                resetSize();
                candidateList.setSelectedIndex(ImeGlobals.selectionStart - 1);
                return;
            case 3:
                // Always interactive with no selection change; resetSize also runs again after the
                // switch.
                interactive = true;
                ImeGlobals.configFlags[6] = interactive;
                resetSize();
                interactive = true;
                ImeGlobals.configFlags[6] = interactive;
                break;
            case 4:
                candidateList.setSelectedIndex(ImeGlobals.selectionStart);
                interactive = !ImeGlobals.configFlags[9];
                ImeGlobals.configFlags[6] = interactive;
                break;
            default:
                return;
        }
        resetSize();
    }
}
