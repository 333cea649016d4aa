/*
 * Activity screen for editing a phrase list for one language type. On attach it reads the "label"
 * array and "langtype" from the launching intent, fills a multi-line EditText with one label per
 * line, wires the three buttons, and shows the soft keyboard 200 ms later through run(). Confirm
 * checks the lines with CandidateList.isPlainCandidates, saves the text through PhraseStore under
 * langType and closes the activity. An empty field triggers a warning toast once per instance.
 */
package com.baidu.input.ime.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.input.R;
import com.baidu.input.ime.CandidateList;

/*
 * 编辑list
 */
public final class ListEditorLayout extends LinearLayout implements TextWatcher, View.OnClickListener,
        Runnable {

    private String[] labels;
    private int langType;
    private EditText editText;
    private Button confirmButton;
    private Button cancelButton;
    private Button newLineButton;
    // 是否需要警告
    private boolean emptyWarningShown = true;

    /**
     * 构造函数
     * 
     * @param context
     *            编辑IME
     * @param attrs
     *            Attribute展开
     */
    public ListEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editText.getText() != null) {
            String lines = editText.getText().toString();
            // This check sees an empty field, since toString on the editable text gives "" rather
            // than null.
            if (lines == null || lines.length() == 0) {
                if (emptyWarningShown) {
                    emptyWarningShown = false;
                    Toast.makeText(getContext(), 
                            R.string.notice_tell_empty_confirm, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The context must be an Activity, because both the intent and finish() come from it.
        Intent intent = ((Activity) getContext()).getIntent();
        labels = intent.getStringArrayExtra("label");
        // Without labels the method returns before the EditText and buttons are looked up, so no
        // listeners are registered and the keyboard is never scheduled.
        if (labels == null) {
            return;
        }
        // Defaults to -1 when the extra is missing; confirm later casts it to a byte.
        langType = intent.getIntExtra("langtype", -1);

        editText = (EditText) findViewById(R.id.edit_list_text);
        editText.setInputType(1904);
        editText.setImeOptions(editText.getImeOptions() | 0x10000000);
        editText.setGravity(Gravity.TOP);
        editText.setSingleLine(false);
        editText.addTextChangedListener(this);
        // Null labels are skipped, and the last one gets no trailing newline, so {"a","b"} becomes
        // "a\nb" and splits back into two lines on confirm.
        for (int i = 0, count = labels.length; i < count; i++) {
            if (labels[i] != null) {
                if (i == count - 1) {
                    editText.append(labels[i]);
                } else {
                    editText.append(labels[i] + "\n");
                }
            }
        }

        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        newLineButton = (Button) findViewById(R.id.btn_newline);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        newLineButton.setOnClickListener(this);

        // The keyboard is requested 200 ms after attach instead of straight away.
        postDelayed(this, 200);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comfirm:
                // runFlag stays 0 for empty text, becomes 1 for valid lines and -1 for rejected
                // ones; only -1 stops the save, so an empty field is still saved, and PhraseStore
                // then drops the record for this type.
                int runFlag = 0;
                String str = editText.getText().toString();
                if (str != null && str.length() > 0) {
                    String[] words = str.split("\n");
                    if (words != null && words.length > 0) {
                        if (CandidateList.isPlainCandidates(words)) {
                            runFlag = 1;
                        } else {
                            runFlag = -1;
                        }
                    }
                }
                if (runFlag < 0) {
                    Toast.makeText(getContext(), R.string.notice_tell_illegal,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                PhraseStore.save((byte) langType, editText.getText().toString());
                ((Activity) getContext()).finish();
                break;
            // Cancel closes the activity and then falls through into the newline case, so it also
            // inserts a line break at the cursor.
            case R.id.btn_cancel:
                ((Activity) getContext()).finish();
                // falls through
            case R.id.btn_newline:
                // The break is inserted at the start of the selection without replacing any
                // selected text.
                int position = editText.getSelectionStart();
                editText.getText().insert(position, "\n");
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

}
