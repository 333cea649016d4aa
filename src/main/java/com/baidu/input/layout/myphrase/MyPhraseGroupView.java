/*
 * Shows the phrase groups as a vertical list of ListItemLayout rows inside a scroll view and
 * handles adding, renaming and deleting groups and toggling whether a group is open. init reloads
 * the groups from ImeGlobals.core into activity.groupList and makes this view the
 * PanelEventListener of each row. A long press stores the position and shows a two-item menu, and
 * onClick serves both the menu items and the positive buttons of the name and delete dialogs,
 * telling them apart by which and isDelete. Every change goes through core.editPhraseGroup, and
 * after a successful change init rebuilds the rows so they match the core.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.ImeMyPhraseActivity;
import com.baidu.input.R;
import com.baidu.input.pref.ListItemLayout;
import com.baidu.input.pref.PanelEventListener;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseGPInfo;

import java.util.ArrayList;

/**
 * Phrase group view for myphrase
 */
public final class MyPhraseGroupView extends ScrollView
                implements DialogInterface.OnClickListener,
                                PanelEventListener {

    private ImeMyPhraseActivity activity;   // Parent activity
    private AlertDialog dialog;             // AlertDialog object
    /**
     * Set by onLongClick; indexes activity.groupList for the edit and delete actions of the menu.
     */
    private int selectedIndex;              // Selected group index
    private EditText nameEdit;              // EditText of phrase group
    /**
     * Set by menu item 1 and cleared by buildEditDialog; picks the branch taken on the positive
     * button.
     */
    private boolean isDelete;               // Is delete a group
    private boolean isNew;                  // Is add a new group
    
    /**
     * Constructor
     */
    public MyPhraseGroupView(Context context) {
        super(context);
        activity = (ImeMyPhraseActivity) context;
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Build edit dialog
     * @param isNew is add a new group
     */
    public final void buildEditDialog(boolean isNew) {
        this.isNew = isNew;
        isDelete = false;
        
        TextView label = new TextView(activity);
        label.setTextSize(ImeGlobals.shiftState);
        label.setText(ImeMyPhraseActivity.menuLabels[11]);
        nameEdit = new EditText(activity);
        nameEdit.setTextSize(ImeGlobals.shiftState);
        
        // When editing, the name field is prefilled from groupList at selectedIndex.
        if (!isNew){
            PhraseGPInfo info = activity.groupList.get(selectedIndex);
            nameEdit.setText(info.word);
        }
        
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is capsState and vertical padding is layoutType times 4, for example
        // 8 when layoutType is 2.
        layout.setPadding(ImeGlobals.capsState, 
                    ImeGlobals.layoutType << 2,
                    ImeGlobals.capsState, 
                    ImeGlobals.layoutType << 2);
        layout.addView(label);
        layout.addView(nameEdit);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int index = isNew? 9: 7;
        builder.setTitle(ImeMyPhraseActivity.menuLabels[index]);
        builder.setView(layout);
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
        
        nameEdit = null;
        activity = null;
    }

    /**
     * Initialize group list
     */
    public final void init() {
        // All rows are removed and rebuilt from the core on every call.
        this.removeAllViews();
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        // groupList is replaced before the count check, so with a count of zero or less the list
        // stays empty and the view stays blank, because the return comes before addView.
        activity.groupList = new ArrayList<PhraseGPInfo>();
        int count = ImeGlobals.core.PlPhraseGPGetCount();
        // init phrase groups from core
        if (count <= 0)
            return;
        
        synchronized(ImeGlobals.core) {
            for (short i = 0; i < count; i++) {
                PhraseGPInfo info = new PhraseGPInfo();
                ImeGlobals.core.PlPhraseGPGetInfo(info, i);
                // Each group keeps its load position as index, and its summary is label 20
                // followed by its phrase count, for example ending in "5" for five phrases.
                info.index = i;
                info.summary = ImeMyPhraseActivity.menuLabels[20] + info.phrase_cnt;
                activity.groupList.add(info);
                ListItemLayout vi = new ListItemLayout(activity, info);
                // The row reports taps and long presses back to this view through the
                // PanelEventListener methods.
                vi.listener = this;
                vi.setLongClick();
                layout.addView(vi);
            }
        }
        addView(layout);
    }

    /**
     * Onclick listener of add, edit or delete group dialog
     */
    @Override
    public final void onClick(DialogInterface d, int which) {
        AlertDialog.Builder builder = null;
        // which 0 and 1 are item positions in the long-press menu; BUTTON_POSITIVE is a negative
        // constant, so it cannot clash with them.
        switch (which) {
        case 0:
            buildEditDialog(false);
            break;
        case 1:
            // Deleting asks for confirmation first, and that dialog's positive button comes back
            // here with isDelete set.
            isDelete = true;
            builder = new AlertDialog.Builder(activity);
            builder.setMessage(ImeMyPhraseActivity.menuLabels[14]);
            builder.setPositiveButton(R.string.btn_yes_ok, this);
            builder.setNegativeButton(R.string.btn_no_cancel, null);
            break;
        case DialogInterface.BUTTON_POSITIVE:
            if (isDelete) { // Delete a group
                PhraseGPInfo info = activity.groupList.get(selectedIndex);
                ImeGlobals.core.editPhraseGroup(info, (byte)2);
                init();
            } else {    // Add or edit a group
                int res = -1;
                // Check validate of group name
                String text = nameEdit.getText().toString().trim();
                if (text != null) {
                    int len = text.length();
                    if (len != 0) {
                        if (len > 10)
                            res = 22;
                        else {
                            for (int i = 0; i < len; i++)
                                if (text.charAt(i) == '\n') {
                                    res = 23;
                                    break;
                                }
                        }
                    } else
                        res = 23;
                }
                
                if (res < 0) {
                    PhraseGPInfo info;
                    int op;
                    // A new group is created open with op 3; a rename changes the stored groupList
                    // entry in place with op 1.
                    if (isNew) {
                        info = new PhraseGPInfo();
                        info.word = text;
                        info.is_open = true;
                        op = 3;
                    } else {
                        info = activity.groupList.get(selectedIndex);
                        op = 1;
                        info.word = text;
                    }
                    int err = ImeGlobals.core.editPhraseGroup(info, (byte)op);
                    if (err >= 0)
                        init();
                    else{
                    	// A failed add shows label 32 and a failed rename shows label 24.
                    	res = (op == 3)? 32: 24;
                    }
                }
                
                if (res >= 0) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setMessage(ImeMyPhraseActivity.menuLabels[res]);
                    builder.setNeutralButton(R.string.ime_yes, null);
                }
            }  
            break;
        }
        // builder stays null for menu item 0 and after a successful save, so no extra dialog
        // appears then.
        if (builder != null) {
            this.dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Onclick listener of phrase group list
     */
    @Override
    public final void onClickButton(int position) {
        PhraseGPInfo info = activity.groupList.get(position);
        // Flips the open state, saves it with op 1 and rebuilds every row.
        info.is_open = !info.is_open;
        ImeGlobals.core.editPhraseGroup(info, (byte)1);
        init();
    }

    /**
     * Onclick listener of panel of phrase group
     */
    @Override
    public final void onClickPanel(int position) {
        PhraseGPInfo info = activity.groupList.get(position);
        // A tap on the panel asks the activity to show the phrase list of that group's id.
        activity.initPhraseList(info.getGroup_id());
    }

    /**
     * Onlongclick listener of panel of phrase group
     */
    @Override
    public final void onLongClick(int position) {
        selectedIndex = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Label 2 becomes menu item 0, which opens the edit dialog, and label 1 becomes item 1,
        // which asks to delete, matching the cases in onClick.
        builder.setItems(new CharSequence[]{ImeMyPhraseActivity.menuLabels[2], ImeMyPhraseActivity.menuLabels[1]},
                        this);
        dialog = builder.create();
        dialog.show();
    }
}
