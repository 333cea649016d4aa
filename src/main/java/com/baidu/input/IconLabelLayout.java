/*
 * Builds a horizontal row around a 16sp dark-grey label; when isXlj is set and SkinTheme returns
 * page bitmap 66, the label sits between an empty spacer on the left sized to the bitmap and an
 * ImageView of that bitmap on the right.
 */
package com.baidu.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.SkinTheme;

class IconLabelLayout extends LinearLayout {
    public IconLabelLayout(Context context, boolean isXlj) {
        super(context, null);
        setOrientation(HORIZONTAL);
        Bitmap imbg = null;
        if (isXlj) {
            imbg = SkinTheme.loadPageBitmap((byte) 66);
        }
        // If isXlj is false or the bitmap comes back null, neither the spacer nor the image is
        // added, so the row holds only the label.
        if (imbg != null) {
            // Spacer of the icon's size keeps the label centred
            View spacer = new View(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imbg.getWidth(), imbg.getHeight());
            addView(spacer,lp);
        }
        TextView label = new TextView(context);
        label.setText(context.getString(R.string.xljsetting));
        label.setTextSize(16.0f);
        label.setTextColor(0xff404040);
        addView(label);
        if (imbg != null) {
            ImageView bg = new ImageView(context);
            bg.setImageBitmap(imbg);
            addView(bg);
        }
    }
}
