/*
 * Creates and binds the image cells of the emoji grid pages. EmojiPanelLayout sets the cell size,
 * background and scale type for each category through the setters. bindView applies these to a
 * reused cell, draws the item through EmojiItem.render sized to the cell's inner area, and keeps
 * the result in a map keyed by localPath.
 */
package com.baidu.input.layout.emojipanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.ImageItemFactory;
import com.baidu.FileTask;
import com.baidu.input.R;

import java.util.WeakHashMap;

public class EmojiGridAdapter extends ImageItemFactory {

    private int cellWidth = 0;
    private int cellHeight = 0;
    private int backgroundRes = 0;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    private Rect tmpRect = new Rect();
    private View.OnClickListener clickListener;
    /**
     * The key is the path alone, so after setSize a bitmap rendered for an earlier cell size is
     * reused. Weak keys let an entry drop once nothing else holds the path string.
     */
    private WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();

    public EmojiGridAdapter(Context context, View.OnClickListener onClick) {
        super(context);
        clickListener = onClick;
    }

    @Override
    public void bindView(View view, FileTask item) {
        // createItemView stores the ImageView as the root's tag. The item then goes on the
        // ImageView so that onClick can read it back.
        ImageView iv = (ImageView) view.getTag();
        iv.setTag(item);
        iv.setBackgroundResource(backgroundRes);
        // A background resource of 0 leaves no background, so the padding is cleared and the image
        // uses the whole cell.
        if (iv.getBackground() == null) {
            iv.setPadding(0, 0, 0, 0);
        }
        iv.setScaleType(scaleType);
        iv.getLayoutParams().width = cellWidth;
        iv.getLayoutParams().height = cellHeight;
        Bitmap bitmap = bitmapCache.get(item.localPath);
        if (bitmap == null) {
            // Example: a 264×120 cell with 20px padding on each side renders into 224×80.
            tmpRect.set(0, 0, cellWidth - iv.getPaddingLeft() - iv.getPaddingRight(),
                    cellHeight - iv.getPaddingTop() - iv.getPaddingBottom());
            bitmap = ((EmojiItem) item).render(context, tmpRect);
            bitmapCache.put(item.localPath, bitmap);
        }
        iv.setImageBitmap(bitmap);
    }

    public void setScaleType(ImageView.ScaleType type) {
        scaleType = type;
    }

    public void setSize(int w, int h) {
        cellWidth = w;
        cellHeight = h;
    }

    @Override
    public void onRowChanged(int row) {}

    @Override
    public void onColumnChanged(int column) {}

    public void setBackgroundRes(int resId) {
        backgroundRes = resId;
    }

    @Override
    public int getColumnCount() {
        // This is the cell width in pixels, not a column count.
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
        iv.setOnClickListener(clickListener);
        return layout;
    }

}
