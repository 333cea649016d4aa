/*
 * Base view for a theme screen that runs download, install and share of a ThemeEntry through
 * background tasks, which report back through the two toUI callbacks. The callbacks do no UI work
 * themselves; they post messages to the handler, which does it. A finished download calls the
 * subclass's checkDownload, a finished install calls checkInstall and then shows any error dialog,
 * a share result launches a send intent, and progress messages move the bar. pendingDownload and
 * pendingInstall act as single-slot guards: a new request is ignored while one is pending. The
 * preview dialog and the detail layout are static, so every instance shares them and reuses them
 * while their context matches.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.FileDownloadRequest;
import com.baidu.NetworkRequest;
import com.baidu.ShareImageTask;
import com.baidu.ThemeApplyTask;
import com.baidu.ThemePreviewTask;
import com.baidu.UiCallback;
import com.baidu.UiCallback2;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.ImeUserExperienceActivity;
import com.baidu.input.R;
import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.net.URLEncoder;

public abstract class AbsThemeView extends FrameLayout
    implements DialogInterface.OnDismissListener, UiCallback, UiCallback2 {
    /**
     * Non-null from startDownload until the download-finished callback (subcmd 10) or
     * cancelDownload clears it. getDetailView and showPreview check it to tell whether a download
     * is running.
     */
    private NetworkRequest downloadTask = null; //下载任务
    private ThemeApplyTask installTask = null; //安装任务
    /**
     * installRes ignores new requests while this is set. It is cleared after the install message,
     * on return from the preview, or when initialisation is not done.
     */
    private ThemeEntry pendingInstall = null; //安装等待的对象
    /**
     * Same guard for downloads. It is cleared by the download-finished message, by cancelDownload,
     * or by a failed precondition in startDownload.
     */
    private ThemeEntry pendingDownload = null; //下载等待的对象
    private ShareImageTask shareTask = null; //分享任务
    //消息处理
    private Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            // For what 2 and 4 the obj is null, so data is only read in cases 1 and 3.
            String[] data = (String[])msg.obj;
	    switch (msg.what) {
                case 1://下载完当前皮肤
                    dismissPreview();//确保自动下载时预览窗口也能关闭
                    // A download counts as successful only when the first element is exactly
                    // "true". A null, empty or other payload shows an error toast and skips
                    // checkDownload.
                    if (data == null || data.length == 0 || !data[0].equals("true")) {
                        Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
                    } else if (pendingDownload != null) {
                        checkDownload(pendingDownload);
                        // The notification manager is created lazily and its records are loaded
                        // before the entry tied to this token is removed. The record type removed
                        // depends on kind 4 or 2; other kinds remove nothing.
                        if (ImeGlobals.notiManager == null) {
                            ImeGlobals.notiManager = new NotiManager(getContext().getApplicationContext());
                            ImeGlobals.notiManager.loadRecords();
                        }
                        if (pendingDownload.kind == 4) {
                            ImeGlobals.notiManager.removeByType(18, 0, pendingDownload.token);
                        } else if (pendingDownload.kind == 2) {
                            ImeGlobals.notiManager.removeByType(19, 0, pendingDownload.token);
                        }
                    }
                    // Cleared on every outcome so that a new download can start.
                    pendingDownload = null;
                    break;
                case 2://安装完当前皮肤
                    if (pendingInstall != null) {
                        // For kinds 3 and 4, the activity's skin path and name are reloaded from
                        // the app's default preference file before checkInstall. Both fall back to
                        // the default skin id when the keys are absent.
                        if (pendingInstall.kind == 4 || pendingInstall.kind == 3) {
                            SharedPreferences sp = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                            ((ImeThemeActivity) getContext()).skinPath = sp.getString("SKT1", getContext().getString(R.string.skin_default_id));
                            ((ImeThemeActivity) getContext()).skinName = sp.getString("SKT1_name", getContext().getString(R.string.skin_default_id));
                        }
                        checkInstall(pendingInstall);
                    }
                    pendingInstall = null;
                    ((ImeThemeActivity) getContext()).dismissProgress();
                    // arg2 is the install task's error code; 0 shows no dialog.
                    showErrorDialog(msg.arg2);
                    break;
                case 3://服务器返回分享结果
                    ((ImeThemeActivity) getContext()).dismissProgress();
                    // Null or empty data shows the error toast. When data[0] is "success", data[1]
                    // holds the share text, used as both the SMS body and EXTRA_TEXT.
                    if (data == null || data.length == 0) {
                        Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
                    } else if (data[0].equals("success")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        // The image is passed as a file URI at the path stored in
                        // ShareImageTask.sharePath.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ShareImageTask.sharePath));
                        intent.putExtra("sms_body", data[1]);
                        intent.putExtra(Intent.EXTRA_TEXT, data[1]);
                        ((ImeThemeActivity) getContext()).finishedLoading = true;
                        // setClass makes this an explicit intent to ImeUserExperienceActivity,
                        // which gets a byte extra "key" of 9.
                        intent.setClass(getContext(), ImeUserExperienceActivity.class);
                        intent.putExtra("key", (byte)9);
                        getContext().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), ResourceStrings2.infoTexts[73], Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4://下载进度更新
                    // arg1 is the value parsed from data[0] in toUI for subcmd 40.
                    updateProgress(msg.arg1, false);
                    break;
            }
            super.handleMessage(msg);
            return;
   	}
    };

    /**
     * Set by showPreview and cleared by dismissPreview or the first button click. The listeners
     * use it so that a dialog's button is handled at most once.
     */
    private boolean previewShowing = false;

    /*
     * 在预览窗口上点击下载按钮的回调
     */
    private DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (!previewShowing) return; //防止windowLeak
            previewShowing = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: //下载
                    // startDownload reopens the preview with the progress bar visible and without
                    // the download button.
                    startDownload();
                    break;
                case DialogInterface.BUTTON_NEUTRAL: //取消下载
                    // false cancels without a toast; if no task is running, this only clears
                    // pendingDownload.
                    cancelDownload(false);
                    break;
            }
            return;
        }

    };

    /*
     * 在预览窗口上点击安装按钮的回调
     */
    private DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (!previewShowing) return; // 防止windowLeak
            previewShowing = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: //安装
                    startInstall();
                    break;
                case DialogInterface.BUTTON_NEUTRAL: //取消安装
                    // Only the slot is cleared, because no install task has started yet.
                    pendingInstall = null;
                    break;
            }
            return;
        }
    };

    /*
     * 必须要有一个接收主线程环境的控制，所以构造方法只能由带有消息队列的线程调用
     */
    public AbsThemeView(ImeThemeActivity owner) {
        // init runs inside this constructor, so a subclass's init runs before that subclass's own
        // field initializers. A field assigned in init that also has an initializer would be
        // overwritten.
        super(owner);
        init();
    }

    protected abstract void init();
    protected abstract void checkDownload(ThemeEntry entry); //检查下载完的文件
    protected abstract void checkInstall(ThemeEntry entry); //检查安装完的文件

    /*
     * 数据更新后刷新视图
     */
    public void update() {
        // The base refresh only resizes the shared detail layout for the current lock state.
        resizeDetailViews();
    }

    /**
     * Cancels any download with a toast and closes the preview. The shared layout is dropped only
     * if it belongs to this view's context, so one owned by another context stays.
     */
    public void clean() {
        cancelDownload(true);
        dismissPreview();
        if (detailLayout != null && detailLayout.getContext() == getContext()) {
            detailLayout = null;
        }
    }

    /*
    * 获取详情视图
    */
    protected static View detailLayout = null;
    /**
     * The shared layout is inflated once per context and reused otherwise. Because a view can have
     * only one parent, a reused layout is detached from its previous wrapper first. Each call
     * returns a fresh LinearLayout around the same shared view.
     */
    public View getDetailView(ThemeEntry info, Bitmap bitmap) {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

        if (detailLayout == null || detailLayout.getContext() != getContext()) {
            detailLayout = inflater.inflate(R.layout.detail_preview, null);
        } else { // 需要先从父容器删除
            LinearLayout p = (LinearLayout) detailLayout.getParent();
            if (p != null) {
                p.removeView(detailLayout);
            }
        }

        detailLayout.setTag(info);
        View infoLayout = detailLayout.findViewById(R.id.detail_info_layout);

        int width, height, up, down;
        // When locked, the info panel is shown with a 160dp image; otherwise the image is 140dp
        // and the info panel is hidden. Height is 80% of width, so at density 2.0 the locked image
        // is 320x256 px with 16 px top and 8 px bottom padding.
        if (ImeGlobals.isLocked) {
            width = (int)(160 * ImeThemeActivity.density);
            height = (int) (width * 0.8f);
            up = (int)(8 * ImeThemeActivity.density);
            down = (int)(4 * ImeThemeActivity.density); // 与中间的距离
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            width = (int)(140 * ImeThemeActivity.density);
            height = (int) (width * 0.8f);
            up = (int)(2 * ImeThemeActivity.density);
            down = 0;
            infoLayout.setVisibility(View.GONE);
        }
        ImageView img = (ImageView) detailLayout.findViewById(R.id.detail_image);
        img.getLayoutParams().width = width;
        img.getLayoutParams().height = height;
        img.setPadding(0, up, 0, down);
        img.setBackgroundResource(0);

        TextView tName = (TextView) infoLayout.findViewById(R.id.detail_name);
        TextView tSize = (TextView) infoLayout.findViewById(R.id.detail_size);
        tName.setText(info.name);
        // Sizes of 160 or less leave the size text as it was. For example, 12345 gives v=123 and
        // "12.3K"; integer division truncates, so 12399 also shows 12.3K.
        if (info.size > 160) {
            int v = info.size / 100;
            String size = v / 10f + "K";
            tSize.setText(getContext().getString(R.string.detail_size) + size);
        }
        // Without a caller bitmap, the image is decoded from basePath. If decoding fails, the
        // built-in default is centred instead of stretched with FIT_XY.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(info.basePath, null);
        }
        ImageView.ScaleType type;
        if (bitmap != null) {
            img.setImageBitmap(bitmap);
            type = ImageView.ScaleType.FIT_XY;
        } else {
            img.setImageResource(R.drawable.default_preview);
            type = ImageView.ScaleType.CENTER;
        }
        img.setScaleType(type);

        // 下载进度条
        ProgressLine pLine = (ProgressLine)detailLayout.findViewById(R.id.detail_progress);
        // The bar is shown and reset to 0 only while a download task exists.
        if (downloadTask != null) {
            pLine.setVisibility(View.VISIBLE);
            pLine.setProgress(0);
        } else {
            pLine.setVisibility(View.GONE);
        }

        // 包装在新的LinearLayout中返回
        LinearLayout rlt = new LinearLayout(getContext());
        rlt.addView(detailLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return rlt;
    }

    /**
     * The flag is cleared first so that a listener callback still queued from this dialog is
     * ignored.
     */
    public void dismissPreview() {
        previewShowing = false;
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
    }

    /**
     * Does nothing if a download is already pending or info is null. fromDetail asks for
     * confirmation in the preview first; otherwise the download starts at once.
     */
    protected void downloadRes(ThemeEntry info, boolean fromDetail) {
        if (pendingDownload != null) return;
        if (info == null) return;
        pendingDownload = info;
        if (fromDetail) {
            showPreview(pendingDownload, (byte) 1);
        } else {
            startDownload();
        }
    }

    /*
     * 列表的列数
     */
    protected int getColumnNum() {
        // Two columns, plus one on tablets and one when not locked. For example, an unlocked
        // tablet gets 4 and a locked phone gets 2.
        return 2 + (ImeGlobals.isTablet ? 1 : 0) + (!ImeGlobals.isLocked ? 1 : 0);
    }

    //下载确认完成时建UI，并启动下载任务
    private void startDownload() {
        // Directories are checked first, then the network. A failure shows a toast and clears
        // pendingDownload so that later requests are not blocked.
        DeviceEnv.initDirectories(getContext());
        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(), R.string.info_not_ready, Toast.LENGTH_SHORT).show();
            pendingDownload = null;
            return;
        }
        DeviceEnv.initNetwork(getContext());
        if (ImeGlobals.upgradeStatus <= 0) {
            Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
            pendingDownload = null;
            return;
        }
        // The task is created before showPreview so that the reopened preview sees it running: the
        // download button is left out and the progress bar is shown.
        downloadTask = new FileDownloadRequest(this, (byte) 10, pendingDownload.description, pendingDownload.filePath, false, true);
        downloadTask.setProgressEnabled(true);
        showPreview(pendingDownload, (byte) 1);
        downloadTask.connect();
    }

    /*
     * 安装资源
     */
    public final void installRes(ThemeEntry info, boolean fromDetail) {
        // Same single-slot guard as downloadRes.
        if (pendingInstall != null) return;
        if (info == null) return;
        pendingInstall = info;
        if (fromDetail) {
            showPreview(pendingInstall, (byte) 2);
        } else {
            startInstall();
        }
    }

    private final void startInstall() {
        DeviceEnv.initDirectories(getContext());
        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(), R.string.info_not_ready, Toast.LENGTH_SHORT).show();
            pendingInstall = null;
            return;
        }
        ((ImeThemeActivity) getContext()).showProgressDialog((byte) 49, false, null);
        // Completion arrives through toUI(int,int) with subcmd 101, which reads
        // installTask.getError(). installTask must therefore stay set until that callback.
        installTask = new ThemeApplyTask(this, pendingInstall, getContext());
        installTask.start();
    }

    /*
     * 取消分享任务
     */
    private void cancelShare() {
        if (shareTask != null) {
            // Called from onDismiss when the share progress dialog closes.
            shareTask.setAborted(true);
            shareTask = null;
        }
    }

    /*
     * 取消下载任务
     */
    public final void cancelDownload(boolean needNotification) {
        // A toast appears only when a task was running and needNotification is true. Both fields
        // are cleared either way.
        if (downloadTask != null) {
            downloadTask.setAborted(true);
            if (needNotification) {
                Toast.makeText(getContext(), R.string.cancel_download, Toast.LENGTH_SHORT).show();
            }
        }
        pendingDownload = null;
        downloadTask = null;
    }

    // 根据错误码显示安装失败的对话框
    private void showErrorDialog(int errorID){
        StringBuilder errorinfo = new StringBuilder();
        // 0 means success. Codes 1 and 8 each get their own message; any other non-zero code gets
        // a shared message.
        if( errorID == 0 ) return;
        errorinfo.append( (errorID == 1) ? ImeThemeActivity.themeParseStrings[25]:
        	((errorID == 8) ? ResourceStrings2.infoTexts[50]:ResourceStrings2.infoTexts[63]));
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(ResourceStrings2.infoTexts[42]);
        dialog.setMessage(errorinfo.toString());
        dialog.setNegativeButton(com.baidu.input.R.string.button_confirm,null);
        dialog.show();
    }

    /*
     * 更新下载进度条
     */
    private void updateProgress(int progress, boolean show) {
        // Only the shared layout's bar is touched. The value 100 is skipped, so the bar keeps its
        // last value until the finished message closes the preview.
        if (detailLayout != null) {
            ProgressLine pl = (ProgressLine) detailLayout.findViewById(R.id.detail_progress);
            if (progress == 100) return;
            pl.setProgress(progress);
        }
    }

    /*
     * 重设预览/详情视图的控件尺寸
     */
    private void resizeDetailViews() {
        // Reapplies getDetailView's sizing rules after the lock state may have changed, touching
        // only the image size, padding and info visibility.
        if (detailLayout != null) {
            View infoLayout = detailLayout.findViewById(R.id.detail_info_layout);
            int width, height, up, down;
            if (ImeGlobals.isLocked) {
                width = (int)(160 * ImeThemeActivity.density);
                height = (int) (width * 0.8f);
                up = (int)(8 * ImeThemeActivity.density);
                down = (int)(4 * ImeThemeActivity.density); // 与中间的距离
                infoLayout.setVisibility(View.VISIBLE);
            } else {
                width = (int)(140 * ImeThemeActivity.density);
                height = (int) (width * 0.8f);
                up = (int)(2 * ImeThemeActivity.density);
                down = 0;
                infoLayout.setVisibility(View.GONE);
            }
            ImageView img = (ImageView) detailLayout.findViewById(R.id.detail_image);
            img.getLayoutParams().width = width;
            img.getLayoutParams().height = height;
            img.setPadding(0, up, 0, down);
        }
    }

    /*
     * 根据主题/皮肤信息生成分享请求的参数
     */
    private final String buildShareParams(byte kind, boolean custom, String name, String token) {
        // Starts from a base URI string and appends query pairs. For example, kind 2, custom
        // false, name "a b" and token "t1" yield base + "type=theme&name=a+b&iscustom=0&token=t1";
        // any kind other than 2 gives "skin".
        StringBuilder params = new StringBuilder(ResourceStrings2.uriTable[22]);
        params.append("type").append('=').append((kind == 2) ? "theme" : "skin");

        if (name != null) {
            // The name is URL-encoded as UTF-8, and if encoding throws, the name pair is omitted.
            // The token is appended without encoding.
            try {
    		String enc = URLEncoder.encode(name, "UTF-8");
                params.append('&').append("name=" + enc);
            } catch (Exception e){}
        }
        params.append('&').append("iscustom").append('=').append(custom ? '1' : '0');
        if (token != null) {
            params.append('&').append("token=" + token);
        }
        return params.toString();
    }

    /*
     * 显示预览状态
     */
    protected static AlertDialog previewDialog = null;
    /**
     * The shared dialog is dismissed before a new one is built, so only one preview exists at a
     * time across all instances.
     */
    public void showPreview(ThemeEntry entry, byte type) {
        if (entry == null) return;
        dismissPreview();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);	// 不可以点击Back键取消
        // 初始化详情面板
        View detailLayout = getDetailView(entry, null);
        builder.setView(detailLayout);

        // Type 1 is for download and type 2 for install; any other value builds a dialog with no
        // buttons.
        switch(type) {
            case 1: // 下载
                // While a download runs, only the return button is shown, and pressing it cancels
                // the download silently.
                if (downloadTask == null) {
                    builder.setPositiveButton(R.string.detail_theme_download, downloadListener);
                }
                builder.setNeutralButton(R.string.detail_theme_return, downloadListener);
                break;
            case 2: // 安装
                builder.setPositiveButton(R.string.detail_theme_install, installListener);
                builder.setNeutralButton(R.string.detail_theme_return, installListener);
                break;
        }
        previewDialog = builder.create();
        // The window width is set after show(), capped at 300dp; for example, 600 px at density
        // 2.0.
        if (!previewDialog.isShowing()) {
            previewDialog.show();
            Window window = previewDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (300 * ImeThemeActivity.density); // 限制预览窗口宽度
            window.setAttributes(lp);
        }
        previewShowing = true;
    }

    /**
     * This view is registered in shareSkin as the progress dialog's dismiss listener, so closing
     * that dialog aborts the share.
     */
    public void onDismiss(DialogInterface dialog) {
        cancelShare();
    }

    /*
     * 分享当前皮肤给好友
     */
    public void shareSkin(byte type, boolean custom, String skinName) {
        // The network is checked before directories here, the reverse of startDownload's order.
        DeviceEnv.initNetwork(getContext());
        if (ImeGlobals.upgradeStatus <= 0) {
            Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceEnv.initDirectories(getContext());
        if (!ImeGlobals.isInitDone) {
            Toast.makeText(getContext(), R.string.info_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        /*
         * 默认皮肤使用当前预览图，没有预览图时使用内置图标
         * 其余皮肤按名称读取信息，皮肤类型则从文件读取图片
         */
        Bitmap bitmap = null;
        String name = null;
        String token = null;
        // The current preview bitmap is kept for the default skin and for types other than 4. For
        // type 4 it is replaced by the image at the entry's basePath.
        bitmap = ThemePreviewTask.getPreviewBitmap();

        // A null or default-id skin is shared under a fixed name with no token, falling back to
        // the built-in logo when there is no preview.
        if (skinName == null || skinName.equals(getContext().getString(R.string.skin_default_id))) {
            name = "android_bdt";
            if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_ime_logo);
            }
        } else {
            ThemeEntry ti = new ThemeEntry(type);
            ti.load(skinName, true);
            name = ti.name;
            token = ti.token;
            if (type == 4) {
				bitmap = BitmapFactory.decodeFile(ti.basePath);
            }
        }

        // Stops with a toast when no image could be found.
        if (bitmap == null) {
            Toast.makeText(getContext(), ResourceStrings2.infoTexts[73], Toast.LENGTH_SHORT).show();
            return;
        }

        String params = buildShareParams(type, custom, name, token);
        ((ImeThemeActivity) getContext()).showProgressDialog((byte) 72, true, this);
        shareTask = new ShareImageTask(this, params, bitmap);
        shareTask.connect();
    }

    /**
     * Maps worker callbacks to handler messages: 40 becomes what 4 with data[0] parsed to an int,
     * 10 becomes what 1, 50 becomes what 3, and others are ignored. downloadTask is cleared here,
     * before the message is handled, so the next preview shows the download button again.
     */
    public void toUI(int subcmd, String[] data) {
        Message msg;
        if (subcmd == 40) {
            msg = handler.obtainMessage(4, Integer.valueOf(data[0]).intValue(), 0);
        } else {
            int eventID = 4;
            if (subcmd == 10) {
                downloadTask = null;
                eventID = 1;
            } else if (subcmd == 50) {
                eventID = 3;
            } else {
                return;
            }
            msg = handler.obtainMessage(eventID, 0, 0, data);
        }
        msg.sendToTarget();
    }
    
    @Override
    public void toUI(int subcmd, int result) {
        // Only subcmd 101 is handled. The result goes in arg1 and the task's error code in arg2,
        // read before the reference is dropped.
        if (subcmd == 101) {
            handler.obtainMessage(2, result, installTask.getError()).sendToTarget();
            installTask = null;
        }
    }
}
