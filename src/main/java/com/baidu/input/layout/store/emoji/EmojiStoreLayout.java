/*
 * Lists emoji packages fetched as text from a url page by page and lets the user download or open
 * each. The first page is requested when the view is attached with nothing loaded, and the
 * load-more footer and the reload button request the next page. Each request shows a cancelable
 * progress dialog. Replies arrive in toUI and are posted to the view's thread, parsed and given to
 * the adapter. At most one request runs at a time: request is cleared on a reply, on cancel and on
 * detach.
 */
package com.baidu.input.layout.store.emoji;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.GridAdapter;
import com.baidu.TextRequest;
import com.baidu.UiCallback;
import com.baidu.input.R;
import com.baidu.input.layout.widget.DownloadButton;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class EmojiStoreLayout extends AbsEmojiLayout implements DialogInterface.OnDismissListener, View.OnClickListener, UiCallback {
  /**
   * Page number taken from the last parsed reply; 0 means nothing has loaded yet.
   */
  private int loadedPage;
  private ProgressDialog progressDialog;
  private TextRequest request;

  private ListView listView;
  private View footerView;
  private GridAdapter<EmojiResource> adapter;
  private TextView topButton, moreButton;

  private EmojiResource currentRes;

  public EmojiStoreLayout(EmojiPanelLayout host) {
    super(host);

    listView = new ListView(getContext());
    footerView = LayoutInflater.from(getContext()).inflate(R.layout.emoji_store_footer, null);
    footerView.setVisibility(View.GONE);
    moreButton = (TextView) footerView.findViewById(R.id.load_more);
    moreButton.setOnClickListener(this);

    listView.addFooterView(footerView);
    listView.addHeaderView(LayoutInflater.from(getContext()).inflate(R.layout.emoji_store_header, null));
    listView.setFocusable(false);
    listView.setVerticalScrollBarEnabled(false);
    adapter = new GridAdapter<EmojiResource>(getContext(), new EmojiStoreAdapter(getContext(), this, this));
    listView.setAdapter(adapter);
    listView.setAnimationCacheEnabled(false);
    listView.setBackgroundColor(0xffebebed);
    listView.setCacheColorHint(0xffebebed);
    listView.setDividerHeight(0);
    addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

    topButton = new TextView(getContext());
    topButton.setId(R.id.top_bar_update);
    topButton.setTextColor(0xff4e4e4e);
    topButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    topButton.setText(R.string.reload);
    topButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.loading_twice, 0, 0);
    topButton.setCompoundDrawablePadding((int) (25 * ImeGlobals.scaleX));
    topButton.setOnClickListener(this);
    topButton.setVisibility(View.INVISIBLE);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(topButton, layoutParams);
  }

  private final void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private final void showProgressDialog(byte tips, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
    // A dialog already showing is kept, so a second call does not stack dialogs.
    if (progressDialog != null && progressDialog.isShowing()) return;

    progressDialog = new ProgressDialog(getContext());
    progressDialog.setTitle(ResourceStrings2.infoTexts[42]);
    progressDialog.setMessage(ResourceStrings2.getInfoText(tips));
    progressDialog.setCancelable(cancelable);
    progressDialog.setOnDismissListener(onDismissListener);
    progressDialog.show();
  }

  protected void cancelRequest() {
    if (request != null) {
      request.setAborted(true);
      request = null;
    }
  }

  @Override
  public final void clean() {
    adapter.clean();
  }

  public final EmojiResource getSelectedRes() {
    return currentRes;
  }

  @Override
  protected final void onAttachedToWindow() {
    if (loadedPage == 0) requestData(1);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // With nothing loaded, loadedPage + 1 is 1, so the reload button fetches the first page.
    if (id == R.id.load_more || id == R.id.top_bar_update) requestData(loadedPage + 1);
    else if (id == R.id.apply) {
      DownloadButton downloadButton = (DownloadButton) v;
      if (downloadButton.getState() == 0) {
        startDownload((EmojiResource) v.getTag());
      } else {
        cancelDownload((EmojiResource) v.getTag());
      }

    } else if (id == R.id.store_cover) {
      // Selecting a cover stores its resource for getSelectedRes before setActive(true) is called
      // on the host.
      currentRes = (EmojiResource) v.getTag();
      host.setActive(true);
    }
  }

  @Override
  protected final void onDetachedFromWindow() {
    dismissProgress();
    cancelRequest();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // This also runs when the user cancels the dialog, so the request is aborted and the reload
    // button shows only if no page has loaded yet.
    cancelRequest();
    progressDialog = null;
    topButton.setVisibility(loadedPage == 0 ? View.VISIBLE : View.INVISIBLE);
  }

  public void requestData(int page) {
    // A request already in flight makes this a no-op.
    if (request != null) return;

    // request for different thumbnail size
    int size = 200;
    // scaleX picks the thumbnail size: above 1.25 gives 300, below 0.85 gives 150, else 200; for
    // example 1.5 asks for 300.
    if (ImeGlobals.scaleX > 1.25) size = 300;
    else if (ImeGlobals.scaleX < 0.85) size = 150;
    StringBuilder buf = new StringBuilder();
    buf.append(ResourceStrings2.uriTable[34]).append(page).append("&size=").append(size);
    String url = buf.toString();
    showProgressDialog((byte) 49, true, this);
    request = new TextRequest(this, (byte) 101, url);
    request.connect();
  }

  @Override
  public void toUI(int messageId, final String[] results) {
    switch (messageId) {
      case 101:
        post(new Runnable() {
          @Override
          public void run() {
            // Clearing request first lets the next requestData go ahead whatever the reply held.
            request = null;
            dismissProgress();
            if (results != null && results.length != 0) {
              topButton.setVisibility(View.INVISIBLE);
              EmojiResParser parser = new EmojiResParser();
              if (parser.parseResources(getContext(), results[0])) {
                // The second argument is true for any page other than 1, and the footer stays only
                // while totalCount is below version; a reply that fails to parse changes nothing.
                adapter.setItems(parser.resources, parser.totalCount != 1);
                footerView.setVisibility(parser.totalCount >= parser.version ? View.GONE : View.VISIBLE);
                loadedPage = parser.totalCount;
              }
            } else {
              // An empty reply shows the failure toast, and the reload button only when no page
              // has loaded.
              topButton.setVisibility(loadedPage == 0 ? View.VISIBLE : View.INVISIBLE);
              Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
            }
          }
        });
        break;

      default:
        break;
    }
  }

  @Override
  public final void update() {
    int width = ImeGlobals.isLocked ? ImeGlobals.keyPosX : ImeGlobals.keyPosY;
    // Item width is keyPosX when isLocked, else keyPosY, less 10 scaled px per side; with scaleX
    // 1.5 that is 15 each, so 720 gives 690.
    width -= (int) (10 * ImeGlobals.scaleX) * 2;
    adapter.setItemWidth(width);
    adapter.applyToAll((byte) 2, this);
  }
}
