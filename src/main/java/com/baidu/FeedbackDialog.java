/*
 * Collects feedback text plus optional QQ and phone entries, joins them into one UTF-8 body and
 * posts it through PostDataRequest behind a progress indicator. Every prompt comes from the string
 * list loaded under the key "fb" and is addressed by its position in hints. When
 * ImeGlobals.upgradeStatus is zero or below, only an alert with hints[7] is shown and no fields
 * are built. onStatus receives the request's result and sets the state and message.
 */
package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class FeedbackDialog extends AbsInstallDialog {
    private EditText contentField;
    private EditText qqField;
    private EditText phoneField;
    private String[] hints;

    public FeedbackDialog(Context context) {
        super(context);

        hints = FileHelper.readStringList(context, "fb");

        DeviceEnv.initNetwork(context);

        if (ImeGlobals.upgradeStatus <= 0) {
            showAlert(hints[7], null, null, 0, R.string.agrepass, 0);
            return;
        }


        this.qqField = new EditText(context);
        qqField.setTextSize(ImeGlobals.shiftState);
        // Input type 3 is InputType.TYPE_CLASS_PHONE, giving a numeric keypad for both the QQ and
        // phone fields.
        qqField.setInputType(3);
        qqField.setHint(hints[1]);


        this.contentField = new EditText(context);
        contentField.setTextSize(ImeGlobals.shiftState);
        // 48 is Gravity.TOP, so text starts at the top of the five-line box.
        contentField.setGravity(48);
        contentField.setHint(hints[2]);
        contentField.setLines(5);


        this.phoneField = new EditText(context);
        phoneField.setTextSize(ImeGlobals.shiftState);
        phoneField.setInputType(3);
        phoneField.setHint(hints[8]);

        //Content
        LinearLayout layout = new LinearLayout(context);
        // Fields are stacked QQ, then phone, then content, and the layout is wrapped in a
        // ScrollView.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ImeGlobals.capsState, 0, ImeGlobals.capsState, 0);
        layout.addView(this.qqField);
        layout.addView(this.phoneField);
        layout.addView(this.contentField);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        showAlert(hints[0], null, scrollView, R.string.agrepass, R.string.resume, 0);
    }

    @Override
    protected void onStatus(int val, String[] XmlAry) {
        // A non-null XmlAry counts as a reply: progress is dismissed, and state 0 is set with
        // hints[5] as the message. A null one leaves state 1. The hint strings are released in
        // both cases.
        int state = 1;
        if (XmlAry != null) {
            dismissProgress(true);
            message = hints[5];
            state = 0;
        }
        this.state = ((byte) state);
        hints = null;
    }

    @Override
    protected boolean isRetryAllowed(int option) {
        String content = this.contentField.getText().toString().trim();
        String qq;
        String phone;
        // Empty trimmed content stops the send and shows a warning whose dismissal is routed back
        // to this dialog.
        if ((content == null) || (content.length() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(ResourceStrings2.infoTexts[42]);
            builder.setMessage(hints[6]);
            builder.setPositiveButton(R.string.agrepass, null);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(this);
            dialog.show();
            hints = null;
            return false;
        }

        buildProgress((byte) 40, ResourceStrings2.infoTexts[21]);
        StringBuilder sb = new StringBuilder();
        // The body is hints[4]+content, then '&'+hints[3]+qq and '&'+hints[9]+phone when those are
        // non-empty. For content "abc", qq "123" and no phone, it is
        // hints[4]+"abc&"+hints[3]+"123".
        sb.append(hints[4]).append(content);

        qq = this.qqField.getText().toString().trim();
        if ((qq != null) && (qq.length() > 0)) {
            sb.append('&').append(hints[3]).append(qq);
        }

        phone = this.phoneField.getText().toString().trim();
        if ((phone != null) && (phone.length() > 0)) {
            sb.append('&').append(hints[9]).append(phone);
        }

        // Encoding or connect failures are swallowed; the fields are cleared and false is returned
        // either way.
        try {
            byte[] bytes = sb.toString().getBytes("UTF-8");
            DeviceEnv.initPlatform(context);
            PostDataRequest task = new PostDataRequest(this, bytes);
            this.installTask = task;
            task.connect();

        } catch (Exception ignored) {

        }

        qqField.setText("");
        contentField.setText("");
        phoneField.setText("");
        return false;
    }
}
