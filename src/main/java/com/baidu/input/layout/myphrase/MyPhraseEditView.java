/*
 * Lists the phrases of one group as "code=word" rows and lets the user add, edit or delete them
 * through dialogs. init loads the phrases from ImeGlobals.core into the activity's phraseList and
 * the adapter in the same order, so a list position is also a phraseList index. A tap stores the
 * position and opens the edit dialog, a long press stores it, sets isDelete and opens a
 * confirmation, and buildEditDialog(true) opens the dialog for a new phrase. Every one of these
 * dialogs reports back to onClick, which validates the fields, calls core.editPhrase, reloads
 * through init, or shows a message label chosen by the result code.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.ImeMyPhraseActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseInfo;

import java.util.ArrayList;

/**
 * Editor object for MyPhraseActivity
 */
public final class MyPhraseEditView extends ListView implements DialogInterface.OnClickListener,
                                                          AdapterView.OnItemClickListener,
                                                          AdapterView.OnItemLongClickListener {

    private ImeMyPhraseActivity activity;   // Parent activity
    private AlertDialog dialog;             // AlertDialog object
    private EditText codeEdit;              // EditText of code
    private EditText wordEdit;              // EditText of word
    private EditText posEdit;               // EditText of word priority
    /**
     * Set by onItemClick or onItemLongClick; indexes activity.phraseList, which init rebuilds in
     * the adapter's order.
     */
    private int selectedIndex;              // Index of selected phrase;
    /**
     * Group whose phrases are shown; init stores it and every reload after an edit uses it again.
     */
    public int groupId;                     // Group id
    /**
     * Picks the delete branch or the save branch in onClick; the long press sets it and
     * buildEditDialog clears it.
     */
    private boolean isDelete;               // Is delete a phrase
    /**
     * Decides in onClick whether a new PhraseInfo is created or the selected entry is changed.
     */
    private boolean isNew;                  // Is add a new phrase
    
    /**
     * Constructor
     *
     */
    public MyPhraseEditView(Context context) {
        super(context);
        activity = (ImeMyPhraseActivity) context;
        this.setOnItemClickListener(this);
        this.setOnItemLongClickListener(this);
        this.setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    /**
     * Build edit dialog
     * @param isNew Is add a new phrase
     */
    public final void buildEditDialog(boolean isNew) {
        isDelete = false;
        this.isNew = isNew;
        
        TextView codeLabel = new TextView(activity);
        // Labels use one size less than the edit fields, which use ImeGlobals.shiftState directly.
        codeLabel.setTextSize(ImeGlobals.shiftState - 1);
        codeLabel.setText(ImeMyPhraseActivity.menuLabels[12]);
        TextView wordLabel = new TextView(activity);
        wordLabel.setTextSize(ImeGlobals.shiftState - 1);
        wordLabel.setText(ImeMyPhraseActivity.menuLabels[13]);
        TextView posLabel = new TextView(activity);
        posLabel.setTextSize(ImeGlobals.shiftState - 1);
        posLabel.setText(ImeMyPhraseActivity.menuLabels[29]);
        
        codeEdit = new EditText(activity);
        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        codeEdit.setTextSize(ImeGlobals.shiftState);
        wordEdit = new EditText(activity);
        // The word field's maximum height scales with ImeGlobals.scaleX, for example 150 pixels
        // when scaleX is 1.5.
        wordEdit.setMaxHeight((int) (100 * ImeGlobals.scaleX));
        wordEdit.setTextSize(ImeGlobals.shiftState);
        posEdit = new EditText(activity);
        posEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Number input plus a length filter of 1 limits the priority to a single character.
        posEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        posEdit.setTextSize(ImeGlobals.shiftState);
        
        // When editing, the fields are prefilled from phraseList at selectedIndex, so
        // selectedIndex must be set first, as onItemClick does; a new phrase starts with priority
        // 0.
        if (!isNew) {
            PhraseInfo phraseInfo = activity.phraseList.get(selectedIndex);
            codeEdit.setText(phraseInfo.code);
            wordEdit.setText(phraseInfo.word);
            posEdit.setText(String.valueOf(phraseInfo.pos));
        } else
            posEdit.setText(String.valueOf(0));
        
        
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ImeGlobals.capsState, 0, ImeGlobals.capsState, 0);
        layout.addView(codeLabel);
        layout.addView(codeEdit);
        layout.addView(wordLabel);
        layout.addView(wordEdit);
        layout.addView(posLabel);
        layout.addView(posEdit);
        
        // The ScrollView lets the dialog content scroll when the fields do not fit.
        ScrollView sv = new ScrollView(activity);
        sv.addView(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_ime_logo);
        // Label 10 titles the dialog for a new phrase, label 8 for an edit.
        int index = isNew? 10: 8;
        builder.setTitle(ImeMyPhraseActivity.menuLabels[index]);
        builder.setView(sv);
        builder.setPositiveButton(R.string.ime_yes, this);
        builder.setNegativeButton(R.string.ime_cancel, null);
        
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Recycle resources
     */
    public final void clean() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        
        codeEdit = null;
        wordEdit = null;
        posEdit = null;
        activity = null;
    }

    /**
     * Initialize phrase list
     * @param currentGroupId Phrase group id
     */
    public final void init(int currentGroupId) {
        groupId = currentGroupId;
        // phraseList is replaced rather than cleared, so any older reference keeps the old list.
        activity.phraseList = new ArrayList<PhraseInfo>();
        ArrayList<String> list = new ArrayList<String>();
        // init from core
        int count = ImeGlobals.core.PlPhraseGetCount(groupId);

        synchronized(ImeGlobals.core) {
            for (int i = 0; i < count; i++) {
                PhraseInfo info = new PhraseInfo();
                // PlPhraseGetInfo fills the passed object for index i, and the row text is built
                // from the filled code and word.
                ImeGlobals.core.PlPhraseGetInfo(info, i);
                activity.phraseList.add(info);
                list.add(info.code + "=" + info.word);
            }
        }
        setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, list));
    }

    /**
     * Onclick listener of edit and delete phrase dialogs
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cancel button has no listener, so the positive button is the only expected caller
        // here.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;
        
        // The delete path passes 2 to editPhrase and then reloads the list.
        if (isDelete) {
            ImeGlobals.core.editPhrase(activity.phraseList.get(selectedIndex),
                             (byte)2);
            init(groupId);
            return;
        } else {
            int res = -1;
            // The code is lowercased before it is checked and saved, so "AbC" is stored as "abc".
            String code = codeEdit.getText().toString().toLowerCase().trim();
            String word = wordEdit.getText().toString().trim();
            if (code != null) {
                int len = code.length();
                if (len != 0) {
                    // A code must have 1 to 63 characters, all digits or lowercase letters; an
                    // empty code or any other character gives 16, a longer code gives 18. For
                    // example "ab-1" stops at '-' with 16.
                    if (len > 63) {
                        res = 18;
                    } else {
                        for (int i = 0; i < len; i++) {
                            char ch = code.charAt(i);
                            if ( ch == '\n' ||
                                (ch < '0' || ch > '9') && 
                                (ch < 'a' || ch > 'z')) {
                                res = 16;
                                break;
                            }
                        }
                    }
                } else
                    res = 16;
            }
            
            // The word is only checked once the code has passed: it needs 1 to 63 characters and
            // no newline, otherwise 17, or 19 when it is too long.
            if (res < 0) {
                if (word != null) {
                    int len = word.length();
                    if (len != 0) {
                        if (len > 63)
                            res = 19;
                        else {
                            for (int i = 0; i < len; i++)
                                if (word.charAt(i) == '\n') {
                                    res = 17;
                                    break;
                                }
                        }
                    } else
                        res = 17;
                }
            }
            
            // The priority check always runs and overwrites any earlier code with 30 when the
            // field is empty or not all digits; for example an empty priority shows label 30 even
            // when the code was also invalid.
            String pos = posEdit.getText().toString().trim();
            if (pos == null || pos.length() == 0 ||
                                        !pos.matches("\\d*"))
                res = 30;

            if (res < 0) {
                PhraseInfo info;
                int op;
                // A new phrase gets a fresh PhraseInfo in the current group with op 3; an edit
                // changes the stored phraseList entry in place with op 1.
                if (isNew) {
                    info = new PhraseInfo();
                    info.group_id = groupId;
                    op = 3;
                } else {
                    info = activity.phraseList.get(selectedIndex);
                    op = 1;
                    
                    // An edit that changes nothing returns without calling the core or showing a
                    // message.
                    if (info.code.equals(code) && 
                        info.word.equals(word) &&
                        info.pos == Integer.parseInt(pos))
                        return;
                }
                info.code = code;
                info.word = word;
                info.pos = Integer.parseInt(pos);
                // A negative result is a failure; after a failed edit the list is reloaded, so the
                // rows again show the core's data instead of the in-place changes made above.
                int err = ImeGlobals.core.editPhrase(info, (byte)op);
                if (err < 0 && op == 1)
                    init(groupId);
                if (err >= 0)
                    init(groupId);
                else if (err == -10012)
                        res = 33;
                else
                    res = (op == 3)? 31: 21;
            }
            
            // res indexes menuLabels, and any code that was set is shown in a one-button message
            // dialog.
            if (res >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(ImeMyPhraseActivity.menuLabels[res]);
                builder.setNeutralButton(R.string.ime_yes, null);
                this.dialog = builder.create();
                this.dialog.show();
            }
        }
    }

    /**
     * Onitemclick listener of edit phrase list
     * @param position Selected position
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
        // The position is stored before the dialog is built because buildEditDialog reads
        // selectedIndex.
        selectedIndex = position;
        buildEditDialog(false);
    }

    /**
     * @param position Selected position
     */
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view,
                                            int position, long id) {
        selectedIndex = position;
        isDelete = true;
        
        // The confirmation shows label 15 with "code=word" of the pressed phrase on the next line.
        String text = ImeMyPhraseActivity.menuLabels[15];
        String pre = activity.phraseList.get(selectedIndex).code;
        String post = activity.phraseList.get(selectedIndex).word;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text + "\n" + pre + "=" + post);
        builder.setPositiveButton(R.string.ime_yes, this);
        builder.setNegativeButton(R.string.ime_cancel, null);
        dialog = builder.create();
        dialog.show();
        
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
}
