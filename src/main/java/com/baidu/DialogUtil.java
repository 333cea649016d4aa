/*
 * Builds and shows a single-choice AlertDialog. Picking an item forwards the click to the caller's
 * listener and then closes the dialog. The positive button, labelled with position, has no handler
 * and only closes it.
 */
package com.baidu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog 工具类
 */
public class DialogUtil {
    /**
     * checked is the initially selected index, and the returned Dialog is already showing.
     */
    public static Dialog showSingleChoiceDialog(Context ctx, String title,
                                                String[] items, int checked, String position,
                                                final DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title).setSingleChoiceItems(items,checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog,which);
                dialog.cancel();
                dialog.dismiss();
            }
        }).setPositiveButton(position,  null);
        Dialog dialog =builder.show();
        return dialog;
    }
}
