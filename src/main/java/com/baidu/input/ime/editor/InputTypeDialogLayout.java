/*
 * Lets the user pick an input type from a single-choice list and applies it at once. The
 * constructor shows every label in strType except the first two, so list position p stands for
 * types[p + 2]. A tap records the position, then applySelection switches the key and hands the
 * same type byte to the IME state, finishes composing and updates the controller. After that the
 * controller's alert dialog is dismissed. The dialog's own button callback does nothing, so the
 * list tap is the only path that applies a choice.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.input.ImeService;
import com.baidu.input.ime.ImeHelper;
import com.baidu.input.pub.ImeGlobals;

/*
 * 输入类型选择
 */
public class InputTypeDialogLayout extends LinearLayout implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Parallel to the strType labels given to the constructor, so it keeps the two leading entries
     * that the list does not show.
     */
    private byte[] types;
    // 选择的input类型位置
    private int selectedIndex = -1;
    // IME
    private ImeService imeService;

    /**
     * 构造函数
     * 
     * @param context
     *            Service
     * @param types
     *            类型的byte
     * @param strType
     *            类型的string
     */
    public InputTypeDialogLayout(Context context, byte[] types, String[] strType) {
        super(context, null);
        this.types = types;
        imeService = (ImeService) context;
        // strType needs at least two entries, or the array size is negative and the constructor
        // throws; for example, five labels give a three-row list where row 0 shows strType[2].
        String[] list = new String[strType.length - 2];
        for (int i = 0; i < list.length; i++) {
            list[i] = strType[i + 2];
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, list));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(DialogInterface dlgInf, int item) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped row before applying it, because applySelection reads selectedIndex
        // rather than taking the position as an argument.
        selectedIndex = position;
        applySelection();
        // Each link is null-checked because the dialog is owned by the controller and may already
        // be gone when the tap arrives.
        if (imeService != null && imeService.imeController != null 
                && imeService.imeController.alertDialog != null) {
            imeService.imeController.alertDialog.dismiss();
        }
    }

    /**
     * 确定选择
     * 
     */
    private void applySelection() {
        // The value -1 means nothing has been chosen yet, so nothing is sent to the IME.
        if (selectedIndex > -1) {
            ImeGlobals.featureFlags.incrementSecondaryShort((short) 118);
            // Adds the same offset of two that the constructor used to skip labels, so row 0 maps
            // to types[2].
            ImeHelper.switchKey(types[selectedIndex + 2]);
            imeService.imeState.handleKey(types[selectedIndex + 2]);
            imeService.imeController.finishComposing(118);
            imeService.imeController.update();
        }
    }

}
