/*
 * Shows a message inside a padded, scrollable TextView in the GeneralDialog frame, with a default
 * title when none is given. The constructors build the view before setting the title and text,
 * because setText writes into the TextView that init creates.
 */
package com.wellelor.lib.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelor.lib.R;

public class TextViewDialog extends GeneralDialog {

	private Context mContext;
	private TextView text;

	public TextViewDialog(Context context) {
		this(context, "提示", null);
	}

	public TextViewDialog(Context context, CharSequence message) {
		this(context, "提示", message);
	}

	public TextViewDialog(Context context, CharSequence title, CharSequence message) {
		super(context);
		mContext = context;
		init();
		setTitle(title);
		setText(message);
	}

	/**
	 * Wrapping the text in a ScrollView lets a long message scroll instead of growing the dialog.
	 * Padding uses app_dp16 at the sides and app_dp10 at top and bottom.
	 */
	private void init() {
		text = (TextView) LayoutInflater.from(mContext).inflate(R.layout.textview_dialog, null);
		Resources res = mContext.getResources();
		int dimensionPixelSize0 = (int) res.getDimension(R.dimen.app_dp16);
		int dimensionPixelSize1 = (int) res.getDimension(R.dimen.app_dp10);
		text.setPadding(dimensionPixelSize0, dimensionPixelSize1, dimensionPixelSize0,
			dimensionPixelSize1);
		ScrollView scrollView = new ScrollView(mContext);
		scrollView.addView(text);
		setContent(scrollView);
	}

	public void setGravity(int gravity) {
		text.setGravity(gravity);
	}

	public void setText(CharSequence text) {
		// Null or empty leaves the current text. A String is parsed as HTML. A Spanned or other
		// CharSequence is shown as given.
		if (!TextUtils.isEmpty(text)) {
			// Example: the String "<b>Done</b>" shows "Done" in bold.
			this.text.setText(text instanceof String ? Html.fromHtml(
				(String) text
			) : text);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	@Override
	public void show() {
		super.show();
	}
}
