/*
 * Creates and binds the category tab cells. Each cell holds one ImageView at a fixed 56×36dp with
 * 6dp padding and a centred icon, and its clicks go to the listener given at construction.
 * bindView renders the icon with a null rect, so images decode at full size, and nothing is
 * cached.
 */
package com.baidu.input.layout.emojipanel;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.ImageItemFactory;
import com.baidu.FileTask;
import com.baidu.input.R;

public class TabAdapter extends ImageItemFactory {
    private int cellWidth;
    private int cellHeight;
    private int padding;
    private View.OnClickListener clickListener;
    public TabAdapter(Context context, View.OnClickListener onClick) {
        super(context);
        clickListener = onClick;
        // The sizes are converted to pixels once, using the density at construction time.
        cellWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                56, context.getResources().getDisplayMetrics());
        cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                36, context.getResources().getDisplayMetrics());
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, context.getResources().getDisplayMetrics());
    }

    @Override
    public void bindView(View view, FileTask item) {
        // The ImageView stored as the root's tag in createItemView receives the item as its own
        // tag, for onClick.
        ImageView iv = (ImageView) view.getTag();
        iv.setTag(item);
        iv.setImageBitmap(((EmojiItem) item).render(context, null));
    }

    @Override
    public void onRowChanged(int row) {}

    @Override
    public void onColumnChanged(int column) {}

    @Override
    public int getColumnCount() {
        // This is the cell width in pixels; EmojiPanelLayout uses it as the tab width when
        // centring the selected tab.
        return cellWidth;
    }

    @Override
    public int getRowCount() {
        return cellHeight;
    }

    @Override
    public View createItemView() {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.emoji_tab_item, null);
        layout.findViewById(R.id.emoji_tab_items_bg).setVisibility(View.GONE);
        ImageView iv = (ImageView) layout.findViewById(R.id.emoji_tab_item);
        layout.setTag(iv);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setPadding(padding, padding, padding, padding);
        iv.setOnClickListener(clickListener);
        iv.getLayoutParams().width = cellWidth;
        iv.getLayoutParams().height = cellHeight;
        return layout;
    }

}
