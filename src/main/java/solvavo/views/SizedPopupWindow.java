/*
 * Creates a PopupWindow showing the given view at a fixed width and height.
 */
package solvavo.views;

import android.view.View;
import android.widget.PopupWindow;

public class SizedPopupWindow extends PopupWindow{

    public SizedPopupWindow(View contentView, int width, int height) {
        super(contentView);
        setWidth(width);
        setHeight(height);
    }

}
