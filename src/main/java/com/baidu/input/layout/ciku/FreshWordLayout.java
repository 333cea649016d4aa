/*
 * Shows a locally cached HTML page in a WebView and refreshes it from the network in stages: a
 * version check, a content fetch, then one download per listed file, after which the content and
 * version are written to disk and the page reloads. Each stage's request reports through toUI,
 * which posts to the UI thread and picks the next stage by request code. currentTask holds the
 * running stage and keeps a second check from starting. A separate pendingConnection serves
 * requests raised by the page itself and passes replies to its load_more function.
 */
package com.baidu.input.layout.ciku;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.FileDownloadRequest;
import com.baidu.FreshWordContentTask;
import com.baidu.TextRequest;
import com.baidu.NetworkRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeCellManActivity;
import com.baidu.input.layout.widget.DraggableContainer;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

import org.json.JSONObject;

public final class FreshWordLayout extends DraggableContainer implements View.OnClickListener,
    UiCallback {

  private String contentUrl;
  private String versionPath;
  private String contentPath;
  private WebView webView;
  private NetworkRequest currentTask;
  /**
   * At most one page request at a time; prompts that arrive while it is set are confirmed but send
   * nothing.
   */
  private NetworkRequest pendingConnection;
  private FreshWordData freshWordData;
  /**
   * Set to 5 when file downloads begin; each failed download uses one, so five failures are
   * skipped and the sixth ends the update.
   */
  private int retryCount = 0;

  public FreshWordLayout(Context context) {
    super(context, 1);

    // Content, version and downloaded files all live in the directory built from fileNames[8] and
    // fileNames[64].
    contentPath = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[64] + "content.html";
    versionPath = ResourceStrings2.fileNames[8] + ResourceStrings2.fileNames[64] + "version.txt";
    contentUrl = "file://" + contentPath;

    webView = new WebView(context);
    webView.setBackgroundColor(0xffebebed);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    webView.setWebChromeClient(new WebChromeClient() {

      // The page asks for more entries through a JS prompt carrying the request address
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
          JsPromptResult result) {
        if (pendingConnection == null) {
          pendingConnection = new TextRequest(FreshWordLayout.this, (byte) 104, message);
          pendingConnection.connect();
        }
        // Confirming at once lets the page continue; the reply arrives later under code 104.
        result.confirm();
        return true;
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The WebView becomes the shown content only after a page has finished loading, which also
        // clears the loading state.
        setContent(webView);
        setLoadState(false);
      }

      // Every link the page follows opens in a separate screen, and returning true keeps this
      // WebView on its current page.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ImeCellManActivity.keepAlive = true;
        ActivityIntents.openScreen(getContext(), (byte) 30, url);
        return true;
      }
    });

    webView.getSettings().setJavaScriptEnabled(true);
    if (Build.VERSION.SDK_INT >= 11) {
      webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }
    setBackgroundColor(0xffebebed);
    setDragListener(this);
  }

  /**
   * Only on success are content and version written and the page reloaded, which also cancels any
   * page request. A hint is shown on either path, and currentTask and freshWordData are always
   * cleared so checkVersion can run again.
   */
  private void finishUpdate(boolean success, String hint) {
    if (success) {
      FileHelper.writeFile(contentPath, freshWordData.content.getBytes());
      FileHelper.writeFile(versionPath, String.valueOf(freshWordData.version).getBytes());
      webView.loadUrl(contentUrl);
      
      if (pendingConnection != null) {
        pendingConnection.setAborted(true);
        pendingConnection = null;
      }
    }

    if (hint != null) {
      Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
    }

    currentTask = null;
    freshWordData = null;
    setLoadState(false);
  }

  /**
   * Sends the saved version, or "0" when no version file exists, after uriTable[3]; for example, a
   * saved "17" requests uriTable[3] + "17".
   */
  private void checkVersion() {
    if (currentTask != null) {
      return;
    }

    setLoadState(true);
    
    byte[] bytes = FileHelper.readFile(versionPath, false);
    String content = bytes == null ? "0" : new String(bytes);
    currentTask = new TextRequest(FreshWordLayout.this,
        (byte) 102,
        ResourceStrings2.uriTable[3] + content);
    currentTask.connect();
  }

  private static String toJsString(String value) {
    return JSONObject.quote(value).replace("%", "\\u0025");
  }

  private void fetchContent() {
    currentTask = new FreshWordContentTask(this);
    currentTask.connect();
  }

  // Downloads the first pending file, or saves the content once none are left
  private void downloadNextFile() {
    if (freshWordData == null) {
      return;
    }

    if (freshWordData.fileUrls == null || freshWordData.fileUrls.isEmpty()) {
      finishUpdate(true, null);
      return;
    }

    // Always takes index 0; the 103 handler removes that entry before calling again, so the list
    // shrinks to empty and the update then finishes.
    String fileUrl = freshWordData.fileUrls.get(0);
    String name = ResourceStrings2.fileNames[8]
        + ResourceStrings2.fileNames[64]
        + fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    currentTask = new FileDownloadRequest(this, (byte) 103, fileUrl,
        name, false, true);
    currentTask.connect();
  }

  public void load() {
    setLoadState(true);
    
    // The cached page is used when flag 2163 is false and the content file exists; otherwise, with
    // upgradeStatus zero or below, the update ends with a hint and sends no request.
    if (!ImeGlobals.featureFlags.readBoolean(2163)
        && new File(contentPath).exists()) {
      webView.loadUrl(contentUrl);
      if (pendingConnection != null) {
        pendingConnection.setAborted(true);
        pendingConnection = null;
      }
    } else {
      DeviceEnv.initNetwork(getContext());
      if (ImeGlobals.upgradeStatus <= 0) {
        finishUpdate(false, ResourceStrings2.infoTexts[40]);
      } else {
        checkVersion();
      }
    }
  }

  public final void onClick(View view) {
    checkVersion();
  }

  public final void toUI(final int requestCode, final String[] args) {
    // Every reply is handled inside post, so all state changes run on this view's UI thread.
    post(new Runnable() {
      public void run() {
        switch (requestCode) {
          case 102:
            if (args == null || args.length == 0) {
              finishUpdate(false, ResourceStrings2.infoTexts[40]);
            } else {
              // The flag is cleared as soon as a reply arrives, even if parsing then fails.
              ImeGlobals.featureFlags.writeBoolean(2163, false);
              freshWordData = new FreshWordData();
              if (freshWordData.parse(getContext(), args[0])) {
                fetchContent();
              } else {
                finishUpdate(false, ResourceStrings2.infoTexts[45]);
              }
            }
            break;
          case 4:
            
            if (args == null || args.length == 0) {
              finishUpdate(false, ResourceStrings2.infoTexts[40]);
            } else {
              // Only the text "true" installs the file at dataDir + fileNames[20]; either way the
              // downloads start with a fresh retry count.
              if (args[0].equals("true")) {
                String path = ImeGlobals.dataDir + ResourceStrings2.fileNames[20];
                ImeGlobals.core.installCell(path);
              }
              retryCount = 5;
              downloadNextFile();
            }
            break;
          case 103:
            
            // A failed download is skipped while retries are left
            if ((args != null && args.length != 0) || --retryCount >= 0) {
              freshWordData.fileUrls.remove(0);
              downloadNextFile();
            } else {
              finishUpdate(false, ResourceStrings2.infoTexts[40]);
            }
            break;
          case 104:
            // A reply is dropped when pendingConnection was already cleared by a page load; it is
            // reset either way so the next prompt can send.
            if (args != null && args.length > 0 && pendingConnection != null) {
              webView.loadUrl("javascript:load_more(" + toJsString(args[0]) + ")");
            }

            pendingConnection = null;
            break;
        }
      }
    });
  }
}
