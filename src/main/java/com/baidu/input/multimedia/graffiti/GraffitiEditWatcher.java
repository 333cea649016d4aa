/*
 * Watches a graffiti EditText. Emoticon strings that are typed or pasted are replaced with image
 * spans built from GraTextLayer.bitmapCache. When the listener is a GraTextLayer, each edit is
 * also checked against a height tied to the stored bounds and a width from ImeGlobals.keyPosX. For
 * every change the callbacks run before, on, then after, and they share the edit range, the
 * replaced text and the undo flags. Text that runs past the limit opens a modal dialog that either
 * cuts everything after the last fitting offset or reverts the edit. The revert paths raise
 * suppressCount first, so afterTextChanged skips the change they cause.
 */
package com.baidu.input.multimedia.graffiti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.baidu.input.ImeMultiMediaActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GraffitiEditWatcher implements TextWatcher {
  private AlertDialog dialog;
  private AlertDialog.Builder dialogBuilder;
  private Context mContext;
  private EditText editText;
  private GrafPanelBase listener;
  private Rect bounds;
  /**
   * Text that the current edit replaced, captured in beforeTextChanged; undoEdit inserts it back.
   */
  private StringBuilder deletedText;
  /**
   * Copy of the inserted text carrying emoticon image spans, swapped into the editable by
   * afterTextChanged.
   */
  private SpannableStringBuilder spannableText;
  /**
   * Offset and length of the latest insertion as reported to onTextChanged.
   */
  private int editStart;
  private int editCount;
  /**
   * Layout line of the character just before the edit, taken before the change; -1 until a layout
   * exists.
   */
  private int lastLine;
  /**
   * Last single character inserted while no undo was pending; a space here starts space tracking.
   */
  private char lastChar;
  /**
   * Range of the last edit made while no undo was pending; -1 until one is recorded.
   */
  private int selStart;
  private int selEnd;
  /**
   * Last offset kept when trimming: on confirm everything after it is deleted.
   */
  private int cursorPos;
  /**
   * Offsets of spaces seen while an undo is pending; one or two entries widen the range undoEdit
   * removes.
   */
  private List<Integer> spacePositions;

  /**
   * Set once the overflow dialog is shown, cleared by resetState after either button.
   */
  private boolean pendingUndo;
  private boolean needsReplace;
  /**
   * Number of upcoming afterTextChanged calls to ignore because the watcher made that change
   * itself.
   */
  private int suppressCount;
  private boolean pendingDelete;
  private boolean inSpaceRun;

  /**
   * Every image span created so far; emptied only when the text becomes empty.
   */
  public List<ImageSpan> imageSpans;

  public GraffitiEditWatcher(
      Context context, EditText editText, Rect bounds, int panelX, int panelY,
      GrafPanelBase listener) {
    selStart = -1;
    selEnd = -1;
    lastLine = -1;
    pendingUndo = false;
    pendingDelete = false;
    inSpaceRun = false;
    suppressCount = 0;

    this.bounds = new Rect(bounds);
    this.editText = editText;
    this.mContext = context;
    this.listener = listener;
  }

  /**
   * Yes runs deleteOverflow, which works on the EditText's current text rather than the editable
   * passed in; cancel runs undoEdit.
   */
  private AlertDialog showConfirmDialog(final Editable editable) {
    dialogBuilder = new AlertDialog.Builder(mContext)
        .setTitle(R.string.opt_menu_grafiti)
        .setMessage(ImeMultiMediaActivity.strings[60])
        .setPositiveButton(R.string.string_yes,
                           new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteOverflow(editable);
          }
        })
        .setNegativeButton(R.string.string_cancel,
                           new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            undoEdit();
          }
        });
    return dialogBuilder.show();
  }

  /**
   * Copies the string into spannableText and marks every occurrence of each cached emoticon key
   * with a baseline-aligned image span, returning whether any was set. Offsets are relative to the
   * string, so the result only fits the inserted range it was built from.
   */
  private boolean addEmoticonSpans(String string) {
    if (spannableText == null) {
      spannableText = new SpannableStringBuilder();
    }
    spannableText.clear();
    spannableText.append(string);

    boolean hasImageSpan = false;
    for (Map.Entry<String, Bitmap> entry : GraTextLayer.bitmapCache.entrySet()) {
      String key = entry.getKey();
      int start = 0;

      while (start < string.length()) {
        int idx = string.indexOf(key, start);

        // ":-)" that is part of "O:-)" belongs to the longer emoticon
        if (key.equals(":-)") && idx != -1 && (idx - 1 >= 0)) {
          String str = "O:-)";

          // For "aO:-)b", ":-)" is found at 2 and the four characters from 1 read "O:-)", so the
          // search resumes at 5 and no span is placed.
          if (string.substring(idx - 1, (idx - 1) + str.length()).equals(str)) {
            start = (idx - 1) + str.length();
            continue;
          }
        }

        if (idx == -1) {
          break;
        }

        Bitmap bitmap = entry.getValue();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // Bounds from -height to 0 put the image above the baseline, matching ALIGN_BASELINE.
        drawable.setBounds(0, -height, width, 0);
        BitmapImageSpan imageSpan = new BitmapImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        if (imageSpans == null) {
          imageSpans = new ArrayList<ImageSpan>();
        }

        imageSpans.add(imageSpan);
        spannableText.setSpan(imageSpan, idx, idx + key.length(),
                              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Searching resumes after the match, so overlapping occurrences of one key are not both
        // marked.
        start = idx + key.length();
        hasImageSpan = true;
      }
    }
    return hasImageSpan;
  }

  /**
   * Keeps the text up to and including cursorPos and deletes the rest; if cursorPos + 1 is past
   * the end, nothing is removed.
   */
  private void deleteOverflow(Editable editable) {
    if (cursorPos + 1 <= editText.getEditableText().length()) {
      editText.getEditableText().delete(cursorPos + 1, editText.getEditableText().length());
    }
    resetState();
  }

  /**
   * Reverts the overflowing change in one of three ways. If edits continued while the dialog was
   * up, it removes the recorded range. If a space run was being tracked, it removes the edit plus
   * the adjacent spaces. Otherwise it deletes the latest insertion and puts back the text that
   * insertion replaced.
   */
  private void undoEdit() {
    Editable text = editText.getText();

    if (pendingUndo && pendingDelete) {
      ++suppressCount;
      // The bounds check keeps delete from throwing when the text has changed since the range was
      // recorded.
      if ((selStart <= selEnd) && (selEnd <= text.length()) && (selStart >= 0)) {
        text.delete(selStart, selEnd);
      }
      selStart = -1;
      selEnd = -1;
      pendingDelete = false;
    } else if (pendingUndo && inSpaceRun) {
      Editable editText = this.editText.getEditableText();

      if (spacePositions != null && spacePositions.size() > 0) {
        int start = editStart;
        int end = editStart + editCount;

        // With one space at 4 and an edit starting at 5, start drops to 4 so the space before the
        // edit goes too; otherwise the character after the edit is taken.
        if (spacePositions.size() == 1) {
          int pos = spacePositions.get(0);
          if (editStart == (pos + 1)) {
            --start;
          } else {
            ++end;
          }
        } else if (spacePositions.size() == 2) {
          --start;
          ++end;
        }

        if (start >= 0 && start <= end && end <= editText.length()) {
          ++suppressCount;
          editText.delete(start, end);
        }
      }
    } else {
      int endPos = editStart + editCount;

      Editable editText = this.editText.getEditableText();
      ++suppressCount;
      // Deleting first lets deletedText go back at editStart in place of the inserted text.
      editText.delete(editStart, endPos);
      if (deletedText != null && deletedText.length() > 0) {
        editText.insert(editStart, deletedText);
      }
    }
    resetState();
  }

  /**
   * Clears only the undo flags and space list; selStart, selEnd, cursorPos and the edit range stay
   * until the next edit overwrites them.
   */
  private void resetState() {
    pendingUndo = false;
    if (spacePositions != null) {
      spacePositions.clear();
    }
    inSpaceRun = false;
  }

  @Override
  public final void afterTextChanged(Editable s) {
    if (listener != null) {
      listener.refreshButton();
    }

    if (suppressCount > 0) {
      --suppressCount;
      return;
    }

    // The replace fires the callbacks again. beforeTextChanged would overwrite deletedText, so it
    // is saved and restored, and needsReplace still being true stops the nested onTextChanged from
    // rebuilding spans.
    if (needsReplace) {
      StringBuilder savedText = deletedText;
      s.replace(editStart, editStart + editCount, spannableText);
      deletedText = savedText;
      needsReplace = false;
    }

    if (listener == null || !(listener instanceof GraTextLayer)) {
      return;
    } else {
      Layout layout = editText.getLayout();

      // Without a layout there is nothing to measure, so the overflow check waits for a later
      // edit.
      if (layout == null) {
        if (editText.getLayout() == null && needsReplace) {
          s.replace(editStart, editStart + editCount, spannableText);
          needsReplace = false;
        }
        return;
      }

      // The line at three times the bounds' bottom, less vertical padding, and the padded width go
      // to findLineEnd; any text after the offset it returns counts as overflow.
      int vLimit = 3 * bounds.bottom - editText.getPaddingTop()
          - editText.getPaddingBottom();
      int hLimit = ImeGlobals.keyPosX - editText.getPaddingLeft()
          - editText.getPaddingRight();

      int line = layout.getLineForVertical(vLimit);
      if (listener instanceof GraTextLayer) {
        cursorPos = ((GraTextLayer)listener).findLineEnd(layout, line, hLimit, s
            .length());

        if (cursorPos < s.length()) {
          // Stepping back over a newline means deleteOverflow also removes that break.
          if (s.charAt(cursorPos) == '\n') {
            --cursorPos;
          }
        }

        // If the character before the edit sat on the limit line before the change but has now
        // moved past it, the cut moves to just before the edit; for example, an insert at 20 keeps
        // offsets up to 19.
        int delta = editStart - 1;
        if ((delta >= 0) && (editCount > 0)) {
          int newLine = layout.getLineForOffset(delta);
          if (newLine > line && lastLine == line) {
            cursorPos = (editStart - 1);
          }
        }

        // Text runs past the visible area: ask whether to cut it off
        if (cursorPos < s.length() - 1) {
          if (dialog == null) {
            dialog = showConfirmDialog(s);
            // Not cancelable, so the dialog closes only through a button, and each button runs
            // deleteOverflow or undoEdit.
            dialog.setCancelable(false);
          } else {
            dialog.show();
          }
          // While pendingUndo is set, onTextChanged tracks further edits for undoEdit.
          pendingUndo = true;
          return;
        } else {
          return;
        }
      } else {
        return;
      }
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
    if (count == 0 || after == 0) {
      if (suppressCount == 0) {
        deletedText = null;
      }
    } else {
      deletedText = new StringBuilder(s.subSequence(start, start + count));
    }

    if (editText != null && editText.getLayout() != null && (start - 1) >= 0) {
      this.lastLine = editText.getLayout().getLineForOffset(start - 1);
    }
  }

  /**
   * Copies the rectangle so later changes to the caller's Rect do not move the limit.
   */
  public final void setBounds(Rect newBounds) {
    bounds = new Rect(newBounds);
  }

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    // Empty text drops all recorded image spans.
    if (s.length() == 0) {
      if (imageSpans != null && imageSpans.size() > 0) {
        imageSpans.clear();
      }
      return;
    }

    if (start >= 0 && count > 0 && !needsReplace) {
      boolean hasImageSpan = addEmoticonSpans(s.subSequence(start, start + count).toString());
      if (hasImageSpan) {
        needsReplace = true;
      } else {
        needsReplace = false;
      }
    } else {
      needsReplace = false;
    }

    editStart = start;
    editCount = count;

    if (!pendingUndo) {
      selStart = start;
      selEnd = start + count;

      if (count == 1 && (lastChar >= 0) && (selEnd <= s.length())) {
        lastChar = s.charAt(selStart);
      }

      pendingDelete = false;
      inSpaceRun = false;
      return;
    }

    if (suppressCount != 0) {
      return;
    }

    // A space typed just before overflow starts a space run, recording where that edit began.
    if (!inSpaceRun && lastChar == ' ') {
      inSpaceRun = true;
      if (spacePositions == null) {
        spacePositions = new ArrayList<Integer>();
      }
      spacePositions.add(selStart);
    }

    if (inSpaceRun) {
      pendingDelete = false;
      if (start >= 0 && (start + count) <= s.length() && count == 1) {
        if (s.charAt(start) == ' ') {
          spacePositions.add(Integer.valueOf(start));
        }
      }
      editStart = start;
      editCount = count;
    } else {
      pendingDelete = true;
      inSpaceRun = false;
      // A deletion has count 0, so the range end falls back to start + before.
      selEnd = count != 0 ? start + count : start + before;
    }
  }
}
