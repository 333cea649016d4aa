/*
 * Shows the phrase or group list with a checkbox on each row and, after a confirmation dialog,
 * deletes the checked entries. The parent activity's inGroupMode decides whether rows come from
 * groupList or phraseList, both when init builds the rows and when onClick deletes them.
 * checkedItems is only filled by countDelItem, so countDelItem has to run before buildDelDialog
 * and onClick, which both read it. onClick removes each checked entry through ImeGlobals.core and
 * then has the activity rebuild the matching list, while clean dismisses any open dialog and drops
 * the references.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.ImeMyPhraseActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;

import java.util.ArrayList;

/**
 * Deleter of MyPhraseActivity
 */
public final class MyPhraseDeleterView extends ListView implements DialogInterface.OnClickListener {

    private ImeMyPhraseActivity activity;   // Parent activity
    private AlertDialog dialog;             // Alert dialog object
    /**
     * Group passed to init; onClick hands it back to initPhraseList after phrases are deleted.
     */
    private int groupId;                    // Group id
    /**
     * Holds only the true entries, keyed by list position, after countDelItem has pruned it.
     */
    private SparseBooleanArray checkedItems;   // checked position array
    
    /**
     * Constructor 
     */
    public MyPhraseDeleterView(Context context) {
        super(context);
        
        // The cast throws ClassCastException unless the context is an ImeMyPhraseActivity.
        this.activity = (ImeMyPhraseActivity) context;
        // Multiple choice mode lets getCheckedItemPositions report the state of every row.
        this.setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    /**
     * Build delete dialog
     */
    public final void buildDelDialog() {
        String msg;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // With nothing checked, only an information message with a single button is shown and no
        // listener is set, so onClick cannot be reached.
        if (checkedItems != null && checkedItems.size() > 0) {
            if (activity.inGroupMode){
                msg = ImeMyPhraseActivity.menuLabels[27];
            } else{
                msg = ImeMyPhraseActivity.menuLabels[26];
            }
            // The first '#' in the label is replaced by the count, so a label "Delete # items?"
            // with 3 checked rows becomes "Delete 3 items?"; a label without '#' is shown
            // unchanged.
            int index = msg.indexOf('#');
            if (index >= 0)
                msg = msg.substring(0, index) + checkedItems.size() +
                                    msg.substring(index+1);
            
            builder.setMessage(msg);
            // This view is the listener, so confirming calls onClick with BUTTON_POSITIVE.
            builder.setPositiveButton(R.string.ime_yes, this);
            builder.setNegativeButton(R.string.ime_cancel, null);
        } else {
            builder.setMessage(ImeMyPhraseActivity.menuLabels[25]);
            builder.setNeutralButton(R.string.ime_yes, null);
        }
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
        
        checkedItems = null;
        activity = null;
    }
    
    /**
     * Calculate the number of delete position
     * @return number of delete position
     */
    public final int countDelItem() {
        // The array from getCheckedItemPositions can still hold rows that were checked and then
        // unchecked, mapped to false, so they are pruned below.
        checkedItems = getCheckedItemPositions();
        if (checkedItems == null)
            return 0;
        
        int len = checkedItems.size();
        if (len > 0) {
            // Walking from the last index down keeps the remaining indexes valid while entries are
            // deleted; for example {0:true, 1:false, 2:true} ends as {0, 2} and the method returns
            // 2.
            len--;
            for (int i = len; i >= 0; i--)
                if (!checkedItems.valueAt(i))
                    checkedItems.delete(checkedItems.keyAt(i));
   
            return checkedItems.size();
        } else
            return 0;
    }
    
    /**
     * Initialize value of the deleter
     * @param currentGroupId Current group id
     */
    public final void init(int currentGroupId) {
        groupId = currentGroupId;
        // Phrase rows read "code=word", while group rows show only the group word.
        ArrayList<String> list = new ArrayList<String>();
        int count = activity.inGroupMode? activity.groupList.size():
                                          activity.phraseList.size();
        
        for (int i = 0; i < count; i++) {
            StringBuilder buf = new StringBuilder();
            String text = "";
            if (activity.inGroupMode) {
                PhraseGPInfo info = activity.groupList.get(i);
                text = info.word;
            } else {
                PhraseInfo info = activity.phraseList.get(i);
                buf.append(info.code).append('=');
                text = info.word;
            }
            buf.append(text);
            list.add(buf.toString());
        }
        
        // simple_list_item_multiple_choice draws a checkbox on each row that follows the
        // ListView's checked state.
        setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_multiple_choice, list));
    }
    
    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;

        // Checked positions index the activity's current list, which is not rebuilt until after
        // the loop; the core object is locked so the deletions run as one block.
        int size = checkedItems.size();
        synchronized(ImeGlobals.core) {
            for (int i = size - 1; i >= 0; i--) {
                int index = checkedItems.keyAt(i);
                if (activity.inGroupMode)
                    ImeGlobals.core.editPhraseGroup(activity.groupList.get(index),
                                        (byte)2);
                else
                    ImeGlobals.core.editPhrase(activity.phraseList.get(index),
                                            (byte)2);
            }
        }
        // The list is reloaded so the rows match the core after the deletions.
        if (activity.inGroupMode)    // Refresh group List
            activity.initGroupList();
        else
            // Refresh phrase list in this group
            activity.initPhraseList(groupId);
    }
    
    /**
     * Change the checked state of all items
     * @param op 2: check all items; 4: inverse;
     *           other: clear all checked items
     */
    public final void selectChange(int op) {
        // op 2 checks every row, op 4 flips each row, and any other value unchecks all; for
        // example rows [checked, unchecked] become [unchecked, checked] with op 4.
        int count = getCount();
        boolean checked = (op == 2);
        for (short i = 0; i < count; i++) {
            if (op == 4)
                checked = !isItemChecked(i);
            setItemChecked(i, checked);
        }
    }
}
