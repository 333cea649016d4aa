/*
 * Shows a progress indicator while a WordImportTask of type 1 runs, then replaces it with a
 * success or failure alert.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceStrings2;

public class ProgressAlertDialog extends AbsInstallDialog {
    public ProgressAlertDialog(Context context) {
        super(context);

        buildProgress((byte) 51, ResourceStrings2.getInfoText((byte) 21));

        this.updateTask = new WordImportTask(this, (byte)1, context);
        this.updateTask.start();
    }

    @Override
    protected void onUiEvent(int action, int val) {
        // A positive val from action 1 selects state 26, otherwise 27. run turns these into
        // installerStrings[60] or [61] and resets the state to 1.
        if (action == 1)
            this.state = ((val > 0) ? (byte) 26 : (byte) 27);
    }

    @Override
    public void run() {
        if (!(active))
            return;
        // Any other state falls through to the base class run.
        switch (state) {
        case 26:
            dismissProgress(true);
            this.state = 1;

            buildAlert((byte) 51, this.installerStrings[60], 0, 0, R.string.agrepass);

            break;
        case 27:
            dismissProgress(true);
            this.state = 1;

            buildAlert((byte) 51, this.installerStrings[61], 0, 0, R.string.agrepass);

            break;
        default:
            super.run();
        }
    }
}
