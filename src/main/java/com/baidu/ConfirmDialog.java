/*
 * Shows a yes/no alert on behalf of a pending task. The constructor passes itself to
 * TaskManager.dispatchResult under the key, and finishes at once unless showConfirmDialog ran
 * during that call and set dialogShown.
 */
package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog extends AbsInstallDialog {
	boolean dialogShown = false;

	public ConfirmDialog(Context context, int key) {
		super(context);
		TaskManager.dispatchResult(key, this);
		if (!dialogShown)
			finish();
	}

	public void showConfirmDialog(String confirmMsg,
			DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.dialog_tip_title));
		builder.setMessage(confirmMsg);
		builder.setPositiveButton(R.string.btn_yes_ok, listener);
		builder.setNegativeButton(R.string.btn_no_cancel, listener);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
		// Read by the constructor once the dispatch returns.
		dialogShown = true;
	}
}
