/*
 * Provides a base dialog frame built from general_dialog: a title with a divider line, a content
 * area that subclasses fill, a checkbox row and a confirm/cancel button bar. Callers set listeners
 * with setOnClickDialogListener or setOnClickCheckDialogListener, and shape the frame with
 * setType, setTitle and setContent. Button taps, taps on the outer layout and any other dismissal
 * share one path. Closing the dialog fires the dismiss listener, which reports onCancelClick. So a
 * confirm tap with dismissal on reports onConfirmClick and also, through that listener,
 * onCancelClick.
 */
package com.wellelor.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelor.lib.R;

/**
 * 弹框提示基类
 */
public class GeneralDialog extends Dialog {

	private Context context;

    private CheckClickListener onCheckClick;
    private ClickListener onClick;

    protected Button cancel;
    protected Button confirm;

    private CheckBox baseCheckBox;
    private RelativeLayout baseLayout;
    private LinearLayout buttonLayout;
    private LinearLayout checkLayout;
    private LinearLayout contentLayout;
    private TextView titleNameTv;
    private View titleLine;
    /**
     * When true, either button closes the dialog. When false, both buttons leave it open and
     * cancel reports onCancelClick itself.
     */
    private boolean isDismissAnim = true;

    public GeneralDialog(Context context) {
        super(context, R.style.Base_Dialog);
        this.context = context;
		// Uses the base Dialog method because this class overrides setContentView to append into
		// contentLayout, and that view exists only after general_dialog is set.
		super.setContentView(R.layout.general_dialog);
		initView();
    }

    private void initView() {
        titleNameTv = (TextView) findViewById(R.id.baseTitle);
        titleLine = findViewById(R.id.baseTitle_line);
		baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		checkLayout = (LinearLayout) findViewById(R.id.alert_layout);
		baseCheckBox = (CheckBox) findViewById(R.id.alert);
		confirm = (Button) findViewById(R.id.confirm);
		cancel = (Button) findViewById(R.id.cancel);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing here also makes the dismiss listener report onCancelClick, on top of the
				// confirm callbacks below.
				if (GeneralDialog.this.isDismissAnim) {
					GeneralDialog.this.dismiss();
				}
				if (onClick != null) {
					onClick.onConfirmClick(view);
				}
				if (onCheckClick != null) {
					// Reads whichever CheckBox setCheckBox last stored; by default that is the one
					// in the layout.
					onCheckClick.onCheckClick(view, baseCheckBox.isChecked());
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With dismissal on, onCancelClick comes only through the dismiss listener, so it
				// is not reported twice for one tap.
				if (GeneralDialog.this.isDismissAnim) {
					GeneralDialog.this.dismiss();
				} else if (onClick != null) {
					onClick.onCancelClick(view);
				}
			}
		});

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (GeneralDialog.this.onClick != null) {
					GeneralDialog.this.onClick.onCancelClick(cancel);
				}
			}
		});

		// Tapping the outer layout always closes the dialog, whatever isDismissAnim holds, and so
		// also reports onCancelClick.
		baseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GeneralDialog.this.dismiss();
			}
		});
	}

	public void isShowAnim(boolean isAnim) {
	}

	public void notTitle() {
		titleNameTv.setVisibility(View.GONE);
		titleLine.setVisibility(View.GONE);
	}

	/**
	 * Runs on the first show(), so a size set with setWindowSize before then is replaced by
	 * WRAP_CONTENT.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		this.getWindow().setAttributes(lp);
	}

	public void setAlertTitle(CharSequence alertTitle) {
		// A null or empty text leaves the checkbox row as the layout has it.
		if (!TextUtils.isEmpty(alertTitle)) {
			checkLayout.setVisibility(View.VISIBLE);
			baseCheckBox.setText(alertTitle);
		}
	}

	public void setBackgroundColor(int color) {
		this.contentLayout.setBackgroundColor(color);
		this.baseLayout.setBackgroundColor(color);
	}

	public void setBackgroundResource(int id) {
		this.contentLayout.setBackgroundResource(id);
		this.baseLayout.setBackgroundResource(id);
	}

	public void setCancel(CharSequence cancel) {
		this.cancel.setText(cancel);
	}

	public void setCheckBox(CheckBox baseCheckBox) {
		// Only swaps the reference read on confirm; the new box is not added to the layout.
		this.baseCheckBox = baseCheckBox;
	}

	public void setConfirm(CharSequence confirm) {
		this.confirm.setText(confirm);
	}

	public void setContent(View v) {
		this.contentLayout.addView(v);
	}

	@Override
	public void setContentView(View v) {
		setContent(v);
	}

	public void setDismissAnim(boolean isDismissAnim) {
		this.isDismissAnim = isDismissAnim;
	}

	public void setOnClickCheckDialogListener(CheckClickListener listener) {
		this.onCheckClick = listener;
	}

	public void setOnClickDialogListener(ClickListener listener) {
		this.onClick = listener;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Null or empty keeps the layout's default title; notTitle hides the title instead.
		if (!TextUtils.isEmpty(title)) {
			titleNameTv.setText(title);
		}
	}

	// 0: hide all buttons, 1: hide cancel, 2: hide confirm
	public void setType(int type) {
		switch (type) {
			case 0:
				buttonLayout.setVisibility(View.GONE);
				return;
			case 1:
				cancel.setVisibility(View.GONE);
				return;
			case 2:
				confirm.setVisibility(View.GONE);
				return;
			default:
				return;
		}
	}

	public void setWindowSize(int width, int height) {
		getWindow().setLayout(width, height);
	}

    @Override
    public void show() {
        super.show();
    }

    public interface CheckClickListener {
		// 1、确定btn的监听 2、checkBox 勾选 监听
		void onCheckClick(View view, boolean isChecked);
	}

	public interface ClickListener {
		void onConfirmClick(View view); // 1、确定btn的监听

		void onCancelClick(View view); // 2、取消的监听
	}
}
