/*
 * Base for pages hosted by an ImeLayoutActivity: subclasses supply the view and its type code and
 * react to activation, mode changes, refresh and hiding, while the activity reference is fixed
 * when the page is built.
 */
package com.baidu;

import android.view.View;

import com.baidu.input.ImeLayoutActivity;

/**
 * UI page adapter.
 */
public abstract class LayoutPage {
	private ImeLayoutActivity activity;

	public LayoutPage(ImeLayoutActivity activity) {
		this.activity = activity;
	}

	public final ImeLayoutActivity getActivity() {
		return activity;
	}

	public abstract int getViewType();

	public abstract View createView();

	public abstract void setActive(boolean active);

	public abstract void setMode(int mode);

	public abstract void refresh();

	public abstract void onHide();
}
