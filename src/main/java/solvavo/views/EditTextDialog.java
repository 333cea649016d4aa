/*
 * A centered dialog with a title, one text field and confirm/cancel buttons. Confirm hands the
 * field's current text to an OnConfirmListener and then closes the dialog, while cancel only
 * closes it. The views are inflated and wired in the constructor, so the setters can be called
 * before the dialog is shown.
 */
package solvavo.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextDialog extends Dialog {
	private Context context;
	private Button mBtCancel, mBtConfirm;
	private TextView mTvTitle;
	private EditText mEtContent;
	private OnConfirmListener onClick;

	public EditTextDialog(Context context) {
		super(context, R.style.DialogTheme_Dialog);
		this.context = context;
		// The layout must be set before initView, because findViewById only searches the content
		// view.
		super.setContentView(R.layout.edittext_dialog);

		initView();
	}

	private void initView() {
		mBtConfirm = (Button) findViewById(R.id.et_dialog_btnConfirm);
		mTvTitle = (TextView) findViewById(R.id.et_dialog_tvTitle);
		mBtCancel = (Button) findViewById(R.id.et_dialog_btnCancel);
		mEtContent = (EditText) findViewById(R.id.et_dialog_et);
		mBtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mBtConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener registered, confirm behaves exactly like cancel.
				if (onClick != null)
					onClick.onConfirm(v, mEtContent.getText().toString());
				dismiss();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sizes the window to its content and centers it, so the dialog is only as large as its
		// layout.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

	}

	public void setContent(String content) {
		mEtContent.setText(content);
	}

	public void setContentInputType(int inputType) {
		mEtContent.setInputType(inputType);
	}

	public void setHint(String info) {
		mEtContent.setHint(info);
	}

	public void setOnClickDialogListener(OnConfirmListener onClick) {
		this.onClick = onClick;
	}

	/**
	 * This overloads Dialog.setTitle(CharSequence) rather than overriding it. A String argument
	 * goes to the layout's own title view, while a CharSequence or a resource id still goes to the
	 * window title.
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	public interface OnConfirmListener {
		public void onConfirm(View view, String code);
	}
}
