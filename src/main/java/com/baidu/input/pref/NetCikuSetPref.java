/*
 * Shows a dialog with a single-choice list of import modes supplied by ImportModeAdapter. On OK it
 * stores "CIKUPCIMPORT" in the default shared preferences as true only when the first row is
 * selected. onItemClick keeps the row radio buttons and the adapter's selected index in step.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.input.R;
import com.baidu.input.pub.ResourceStrings2;

public class NetCikuSetPref extends  AbsCustPref implements AdapterView.OnItemClickListener {


    /**
     * Kept so that the dialog builder and the OK listener can reach the app's preferences and
     * views.
     */
    private Context context;

    private ListView listView;

    /**
     * A new adapter is made on each handleClick, so each dialog starts from the adapter's initial
     * selection.
     */
    private BaseAdapter adapter;

    public NetCikuSetPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }


    protected void handleClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                SharedPreferences pref =
                        context.getSharedPreferences(NetCikuSetPref.this.context
                                .getPackageName() + "_preferences", 0);
                if (pref != null) {
                    // Index 0 gives true; any other index, including -1 for no selection, gives
                    // false.
                    boolean importPc = ((ImportModeAdapter) adapter).getSelectedIndex() == 0;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("CIKUPCIMPORT", importPc);
                    editor.commit();
                }
            }
        });

        // The neutral button acts as cancel: it has no listener and closes the dialog without
        // saving.
        builder.setNeutralButton(android.R.string.cancel, null);

        builder.setTitle(ResourceStrings2.infoTexts[91]);
        this.adapter = new ImportModeAdapter(this.context);
        listView = new ListView(this.context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        builder.setView(listView);
        builder.create().show();
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        ImportModeAdapter adapter = (ImportModeAdapter) this.adapter;
        int oldOne = adapter.getSelectedIndex();
        // Tapping the row that is already selected changes nothing.
        if (oldOne != arg2) {
            RadioButton button = ((RadioButton) arg1.findViewById(R.id.importmode_radiobutton));
            button.setChecked(true);
            // -1 means nothing was selected before, so there is no old radio button to uncheck.
            if (oldOne != -1) {
                button = (RadioButton) listView.getChildAt(oldOne).findViewById(R.id.importmode_radiobutton);
                button.setChecked(false);
            }
            adapter.setSelectedIndex(arg2);
        }
    }


}
