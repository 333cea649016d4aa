/*
 * Shows the details of one EmojiResource: preview, name, size and image count, author,
 * description, a swipeable thumbnail gallery with a dot indicator, up to three small page images
 * and a download button. The constructor builds the views once, and setRes binds a resource to
 * them and hands it the download button. A click on the button starts or cancels the download, and
 * a click on a page image opens that image full screen.
 */
package com.baidu.input.layout.store.emoji;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.GridAdapter;
import com.baidu.Task;
import com.baidu.VersionedFileTask;
import com.baidu.input.R;
import com.baidu.input.layout.widget.DownloadButton;
import com.baidu.input.layout.widget.HintSelectionView;
import com.baidu.input.layout.widget.PageGalleryView;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ImeGlobals;

public final class EmojiDetailLayout extends AbsEmojiLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  private ImageView previewImage;
  private TextView titleView;
  private TextView infoView, authorView, descView;

  private LinearLayout pageContainer;
  private GridAdapter<VersionedFileTask> pageAdapter;
  private View[] pageViews = new View[3];

  private PageGalleryView pageGallery;
  private GridAdapter<VersionedFileTask> galleryAdapter;
  private HintSelectionView hintView;

  private DownloadButton downloadButton;
  private EmojiResource currentRes;

  Handler mHandler = new Handler();

  public EmojiDetailLayout(EmojiPanelLayout host) {
    super(host);

    Resources res = getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    View view = LayoutInflater.from(getContext()).inflate(R.layout.emoji_detail_layout, null);
    previewImage = (ImageView) view.findViewById(R.id.emoji_preview);
    titleView = (TextView) view.findViewById(R.id.top_bar_name);
    infoView = (TextView) view.findViewById(R.id.emoji_info);
    authorView = (TextView) view.findViewById(R.id.emoji_author);
    descView = (TextView) view.findViewById(R.id.description);

    pageContainer = (LinearLayout) view.findViewById(R.id.page_container);
    pageAdapter = new GridAdapter<VersionedFileTask>(host.getActivity(), new EmojiPageAdapter(host.getActivity()));
    pageAdapter.setItemWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics));
    pageAdapter.setItemHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics));

    // The gallery width is keyPosX when isLocked, else keyPosY, minus 64 dip, and its height is
    // half of that; for 720 px with 64 dip at 128 px that gives 592 by 296.
    int width = (ImeGlobals.isLocked ? ImeGlobals.keyPosX : ImeGlobals.keyPosY) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, metrics);
    int height = width / 2;

    pageGallery = (PageGalleryView) view.findViewById(R.id.page_gallery);
    pageGallery.getLayoutParams().width = width;
    pageGallery.getLayoutParams().height = height;
    galleryAdapter = new GridAdapter<VersionedFileTask>(host.getActivity(), new EmojiPageAdapter(host.getActivity()));
    galleryAdapter.setItemWidth(width);
    galleryAdapter.setItemHeight(height);
    pageGallery.setAdapter(galleryAdapter);
    pageGallery.setOnItemSelectedListener(this);

    hintView = (HintSelectionView) view.findViewById(R.id.page_hint);
    int hintSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
    int hintGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
    // The same 6 dip square padding is passed for both dot images, with 10 dip between dots.
    Rect focusPadding = new Rect(0, 0, hintSize, hintSize);
    hintView.setHint(res.getDrawable(R.drawable.brown_dot), res.getDrawable(R.drawable.gray_dot), focusPadding, focusPadding, hintGap);

    downloadButton = (DownloadButton) view.findViewById(R.id.download_bar_download);
    downloadButton.setOnClickListener(this);

    addView(view);
  }

  @Override
  public void clean() {
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.download_bar_download) {
      DownloadButton downloadButton = (DownloadButton) v;
      // Only state 0 starts a download; any other state goes to cancelDownload, which does nothing
      // when no task is running.
      if (downloadButton.getState() == 0) {
        startDownload(currentRes);
      } else {
        cancelDownload(currentRes);
      }
    } else {
      // Page image views get ids 0 to 2 in setRes, so the id indexes detailImages; triggerKeep
      // runs before screen 30 opens with that image's url.
      if (currentRes.detailImages == null) return;
      if (id >= 0 && id < currentRes.detailImages.length) {
        host.getActivity().triggerKeep();
        ActivityIntents.openScreen(host.getActivity(), (byte) 30, currentRes.detailImages[id].url);
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    hintView.setSelection(position);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    hintView.setSelection(-1);
  }

  public void setRes(EmojiResource resource) {
    // The button is detached from the previous resource so that resource's download callbacks stop
    // driving it; a null argument does only that detachment and keeps the old resource as current.
    if (currentRes != null && currentRes != resource)
      currentRes.attachment = null;

    if (resource == null)
      return;

    currentRes = resource;
    // State is refreshed first because it picks between button states 0 and 1 below.
    currentRes.refreshState();
    currentRes.attachment = downloadButton;

    Task task = resource.getTask((byte) 2);
    if (task != null) {

      // A running task is re-pointed at this layout and tagged with the resource, since onNotify
      // reads the resource from the tag; the button shows state 2 with the task's current
      // progress.
      task.setListener(this);
      task.setTag(currentRes);

      downloadButton.setState(2);
      downloadButton.setProgress(task.getProgress());
    } else {
      if (currentRes.state != 3)
        downloadButton.setState(0);
      else
        downloadButton.setState(1);
    }

    // The preview's file path is taken from the mimeType field.
    previewImage.setImageBitmap(BitmapFactory.decodeFile(currentRes.mimeType));
    titleView.setText(currentRes.name);

    // Size is shown in thousands of bytes, truncated: 2500 shows as 2K.
    String sizeFlag = getResources().getString(R.string.file_size), sizeString = String.format("%dK", currentRes.size / 1000);
    String countFlag = getResources().getString(R.string.image_number);
    infoView.setText(sizeFlag + sizeString + "\n" + countFlag + currentRes.count);

    authorView.setText(getResources().getString(R.string.store_author) + currentRes.author);

    descView.setText(resource.extra);

    galleryAdapter.setItems(currentRes.thumbnails, false);
    // The dot indicator is hidden for one or no thumbnails but keeps its space.
    hintView.setVisibility(galleryAdapter.getCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
    hintView.setCount(galleryAdapter.getCount());
    pageGallery.setSelection(0);

    // Views are removed first because the reused page views must have no parent before they are
    // added again.
    pageContainer.removeAllViews();
    pageAdapter.setItems(currentRes.detailImages, false);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0);
    // At most three page views are kept; each is reused as convertView for the same slot and given
    // its index as id for onClick, and slots beyond the image count are cleared.
    for (int i = 0; i < pageViews.length; ++i) {
      if (i < pageAdapter.getCount()) {
        pageViews[i] = pageAdapter.getView(i, pageViews[i], null);
        pageViews[i].setId(i);
        pageViews[i].setOnClickListener(this);
        pageContainer.addView(pageViews[i], layoutParams);
      } else
        pageViews[i] = null;
    }
  }

  @Override
  public void update() {
  }
}
