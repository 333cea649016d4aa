/*
 * Creates and binds the image items shown by the detail layout's GridAdapters. Each item is
 * inflated with a holder in its tag, and its image is sized by the last width and height passed to
 * onColumnChanged and onRowChanged. bindView then puts the task in the holder and starts the load.
 */
package com.baidu.input.layout.store.emoji;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.FileTask;
import com.baidu.ImageItemFactory;
import com.baidu.VersionedFileTask;
import com.baidu.input.R;

public class EmojiPageAdapter extends ImageItemFactory {
  int itemWidth, itemHeight;

  public EmojiPageAdapter(Context context) {
    super(context);
  }

  @Override
  public void bindView(View v, FileTask task) {
    ItemHolder holder = (ItemHolder) v.getTag();
    holder.itemData = (VersionedFileTask) task;
    // Clearing the bitmap keeps a reused view from showing the previous image while the new one
    // loads.
    holder.imageView.setImageBitmap(null);
    loadWithRetry(holder, -1, 300);
  }

  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public void onColumnChanged(int columnWidth) {
    itemWidth = columnWidth;
  }

  @Override
  public int getRowCount() {
    return 0;
  }

  @Override
  public void onRowChanged(int rowHeight) {
    itemHeight = rowHeight;
  }

  @Override
  public View createItemView() {
    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.emoji_image_item, null);
    ItemHolder holder = new ItemHolder();
    holder.imageView = ((ImageView) view.findViewById(R.id.emoji_preview));
    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // Size is fixed at creation, so views made before a later size change keep the old size.
    holder.imageView.getLayoutParams().width = itemWidth;
    holder.imageView.getLayoutParams().height = itemHeight;
    holder.progressBar = ((ProgressBar) view.findViewById(R.id.download_progress));
    view.setTag(holder);
    return view;
  }
}
