/*
 * Binds EmojiResource entries to recycled grid cells of the emoji store. Each cell shows a cover,
 * name, size, emoji count, a mark badge and a DownloadButton. Clicks on the cover and the button
 * go to the one listener given at construction, and the bound entry is set as the view tag. An
 * active download task gets the download listener. An entry and its button are linked both ways,
 * through the button's tag and the entry's attachment, and bindView breaks the old link when a
 * cell is reused.
 */
package com.baidu.input.layout.store.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.FileTask;
import com.baidu.ImageItemFactory;
import com.baidu.Task;
import com.baidu.VersionedFileTask;
import com.baidu.input.layout.widget.DownloadButton;
import com.baidu.input_by.R;

public class EmojiStoreAdapter extends ImageItemFactory {

  /**
   * Indexed by the entry's mark; mark 0 maps to resource 0, which leaves the badge without an
   * image.
   */
  private static final int[] MARK_ICONS = new int[] {
      0,
      R.drawable.emoji_mark_hot,
      R.drawable.emoji_mark_new,
      R.drawable.emoji_mark_special
  };

  private final View.OnClickListener clickListener;
  private final Task.NotifyListener downloadListener;

  public EmojiStoreAdapter(final Context context, final View.OnClickListener listener,
      final Task.NotifyListener downListener) {
    super(context);
    clickListener = listener;
    downloadListener = downListener;
  }

  @Override
  public void bindView(final View sender, final FileTask itemData) {
    final ItemHolder imageItem = (ItemHolder) sender.getTag();
    itemData.refreshState();
    imageItem.itemData = (VersionedFileTask) itemData;
    imageItem.imageView.setImageBitmap(null);
    imageItem.imageView.setOnClickListener(clickListener);
    imageItem.imageView.setTag(itemData);

    // Detach the button from the item it was bound to before this view was recycled.
    final FileTask altFileTask = (FileTask) imageItem.downloadButton.getTag();
    // Without this, the previous entry's attachment would still name a button that now shows a
    // different entry.
    if (altFileTask != null && altFileTask != itemData) {
      altFileTask.attachment = null;
    }

    itemData.attachment = imageItem.downloadButton;
    imageItem.downloadButton.setOnClickListener(clickListener);
    imageItem.downloadButton.setTag(itemData);

    // A pending task of type 2 shows the downloading look with its current progress. Otherwise,
    // entry state 3 gives the disabled apply look and any other state gives detail. setState
    // resets progress to 0, so setProgress must come after it.
    final Task notifyTask = itemData.getTask((byte) 2);
    if (notifyTask != null) {
      notifyTask.setListener(downloadListener);
      notifyTask.setTag(itemData);
      imageItem.downloadButton.setState(2);
      imageItem.downloadButton.setProgress(notifyTask.getProgress());
    }
    else if (itemData.state != 3) {
      imageItem.downloadButton.setState(0);
    }
    else {
      imageItem.downloadButton.setState(1);
    }

    imageItem.textViews[0].setText(itemData.name);
    // Size is shown in thousands using integer division, e.g. 2500 gives "2K" and 999 gives "0K".
    imageItem.textViews[1].setText(String.format("%dK", itemData.size / 1000));
    imageItem.textViews[2].setText(
        context.getResources().getString(R.string.total_emojis) + ((EmojiResource) itemData).count);

    imageItem.iconView.setImageResource(MARK_ICONS[((EmojiResource) itemData).mark]);
    loadWithRetry(imageItem, -1, 300);
  }

  @Override
  public void onColumnChanged(final int column) {}

  @Override
  public void onRowChanged(final int row) {}

  @Override
  public int getColumnCount() {
    // Returns a pixel width rather than a count: 134 dp converted for the screen, e.g. 268 at
    // density 2.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 134,
        context.getResources().getDisplayMetrics());
  }

  @Override
  public int getRowCount() {
    // Likewise 106 dp in pixels, 212 at density 2.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 106,
        context.getResources().getDisplayMetrics());
  }

  @Override
  public View createItemView() {
    final RelativeLayout result = (RelativeLayout) inflater.inflate(R.layout.emoji_grid_item, null);
    final ItemHolder holder = new ItemHolder();
    holder.imageView = (ImageView) result.findViewById(R.id.store_cover);
    holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    holder.progressBar = (ProgressBar) result.findViewById(R.id.emoji_progress);
    holder.downloadButton = (DownloadButton) result.findViewById(R.id.apply);
    holder.iconView = (ImageView) result.findViewById(R.id.mark);
    holder.textViews = new TextView[3];
    holder.textViews[0] = (TextView) result.findViewById(R.id.emoji_name);
    holder.textViews[1] = (TextView) result.findViewById(R.id.description);
    holder.textViews[2] = (TextView) result.findViewById(R.id.count);
    // The holder is stored as the root's tag and bindView casts it back, so views given to
    // bindView must come from this method.
    result.setTag(holder);
    return result;
  }
}
