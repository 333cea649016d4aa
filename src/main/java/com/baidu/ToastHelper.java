package com.baidu;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for the settings screens.
 */
public final class ToastHelper {
    public static final void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static final void show(Context context, String text) {
        showToast(context, text);
    }
}
