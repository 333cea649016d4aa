/*
 * Detail page for one store theme. setInfo supplies the entry; update then fills the text fields,
 * sets the download button and loads the gallery pages. Pages missing locally are downloaded, each
 * completion is counted through the String[] toUI callback, and the gallery and page indicator are
 * filled once all have reported. A finished theme download goes through checkDownload, which
 * indexes it and opens the install preview; clean cancels work and deletes the page files.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

/**
 * 皮肤商店-皮肤详情页
 */
public final class DetailView extends AbsThemeView
    implements View.OnClickListener, AdapterView.OnItemSelectedListener, UiCallback {
    private GalleryView gallery; //png图片显示区
    private PageFooterView footer; //页码指示器
    private LinearLayout buttonLayout; //下载按钮布局
    private ImageView buttonIcon; //下载图标
    private TextView buttonText; //下载文字
    private ThemeEntry info; //主题信息
    private GalleryAdapter adapter; //Gallery的Adapter
    public String[] imagePaths; //远程png图片的本地路径名
    /**
     * pendingCount and finishedCount are reset in each loadImages call and compared inside the
     * runnable posted by toUI.
     */
    int pendingCount; //正在等待下载的图片数
    int finishedCount; //已下载完成的图片数
    int errorCount; //无法下载的图片数
    /**
     * Created on the constructing thread; toUI posts the image counters to it.
     */
    Handler mHandler = new Handler();
    public DetailView(ImeThemeActivity owner) {
        super(owner);
    }

    @Override
    public void init() {
        // Runs from the superclass constructor, before this class's field initializers.
        LinearLayout vg = (LinearLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.detail, null);

        // 加载页码指示器
        LinearLayout pageHeader = (LinearLayout) vg.findViewById(R.id.detail_page_header);
        footer = new PageFooterView(getContext(), ImeThemeActivity.screenWidth);
        pageHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        pageHeader.addView(footer);
        addView(vg);
        
        float density = getContext().getResources().getDisplayMetrics().density;
        adapter = new GalleryAdapter(getContext());
        // 200x150dp rounded to the nearest pixel; at density 1.5 that is 300.5 becoming 300 and
        // 225.5 becoming 225.
        adapter.setSize((int)(200 * density + 0.5f), (int)(150 * density + 0.5f));
        adapter.setData(0, null);
        gallery = (GalleryView) findViewById(R.id.detail_gallery);
        gallery.setAdapter(adapter);
        gallery.setClickable(true);
        gallery.setOnItemSelectedListener(this);
        gallery.setSpacing((int)(60 * ImeThemeActivity.density));
        buttonLayout = (LinearLayout) findViewById(R.id.detail_install_layout);
        buttonText = (TextView) findViewById(R.id.detail_install_text);
        buttonIcon = (ImageView) findViewById(R.id.detail_install_icon);
    }

    /*
     * 主题信息更新后，重绘每一个变量，以及启动网络，获取缩略图
     */
    public void update() {
        // Without network it shows a toast and asks the activity to switch views instead of
        // showing details.
        DeviceEnv.initNetwork(getContext());
        if (ImeGlobals.upgradeStatus <= 0) {
            Toast.makeText(getContext(), ResourceStrings2.infoTexts[40], Toast.LENGTH_SHORT).show();
            ((ImeThemeActivity) getContext()).changeView(false);
            return;
        }
        super.update();
        // setInfo must come first; with no entry, only the base resize happens.
        if (info == null) return;
        TextView tName = (TextView) findViewById(R.id.detail_theme_name);
        TextView tSize = (TextView) findViewById(R.id.detail_theme_size);
        TextView tVersion = (TextView) findViewById(R.id.detail_theme_version);
        TextView tCategory = (TextView) findViewById(R.id.detail_theme_category);
        RatingBar rBar = (RatingBar) findViewById(R.id.detail_rating_bar);

        // 只改文字，图片问题由父类处理
        tName.setText(info.name);
        // For example, size 2048 gives n=20 and "2.0K".
        int n = info.size / 100;
        String size = n / 10f + "K";
        tSize.setText(getResources().getString(R.string.detail_size) + size);
        tVersion.setText(getResources().getString(R.string.detail_version) + info.version);
        rBar.setRating(info.ratio);
        tCategory.setText(info.previewName);

        updateButton(); //更新下载按钮的状态
        loadImages(); //读取方案所对应的Gallery图片
    }

    /*
     * 下载完成后更新本地索引，提示安装并刷新下载按钮
     */
    @Override
    protected void checkDownload(ThemeEntry info) { 
        // Indexes the downloaded entry, opens the install confirmation, then refreshes the button
        // for the entry's new sizeClass.
        ThemeManager.indexOfLocalTheme(info);
        installRes(info, true);
        updateButton();
    }

    @Override
    protected void checkInstall(ThemeEntry info) {
    }
    /*
     * 设置主题信息
     */
    public void setInfo(ThemeEntry info) {
        this.info = info;
    }

    /*
     * 更新下载按钮的状态图标
     */
    public void updateButton() {
        if (buttonLayout == null) return;
        // sizeClass 3 disables the button and shows it as downloaded; any other value enables
        // downloading. info must be non-null here.
        if (info.sizeClass != 3) {
            buttonLayout.setOnClickListener(this); //添加监视器
            buttonLayout.setEnabled(true);
            buttonText.setText(R.string.detail_button_download);
            buttonText.setTextColor(0xffffffff);
            buttonIcon.setBackgroundResource(R.drawable.detail_button);
        } else {
            buttonLayout.setOnClickListener(null);
            buttonLayout.setEnabled(false);
            buttonText.setText(R.string.detail_theme_downloaded);
            buttonText.setTextColor(0xff8c8c8c);
            buttonIcon.setBackgroundResource(R.drawable.detail_button_disabled);
        }
    }

    /*
     * 加载主题Gallery中对应的图片。如果远程图片已被清理，则重新下载
     */
    private void loadImages() {
        DeviceEnv.initDirectories(getContext());
        // Returns quietly when directories are not ready. When the entry has no page files, no
        // progress dialog is shown.
        if (!ImeGlobals.isInitDone) return;
        gallery.setSelection(0);//第一次载入到第一个
        if (info.pageFiles == null) return;
        ((ImeThemeActivity) getContext()).showProgressDialog((byte) 49, false, null);
        int size = info.pageFiles.size();
        imagePaths = new String[size];
        pendingCount = finishedCount = 0;

        for (int i=0; i < size; i++) {
            // 设置与ZIP文件中图片对应的本地文件路径
            imagePaths[i] = info.basePath + (i + 1);

            // 如果该路径没有本地文件，则需要下载远程图片，记录数量
            if (!new File(imagePaths[i]).exists()) {
                // Each missing page starts its own download; its completion comes back through
                // toUI as subcmd 35.
                new FileDownloadRequest(this, (byte) 35, info.pageFiles.get(i), imagePaths[i], false, true).connect();
                pendingCount++;
          }
        }
        //所有图片都已在本地，则不需要下载
        if (pendingCount == 0) {
            ((ImeThemeActivity) getContext()).dismissProgress();
            adapter.setData(imagePaths.length, imagePaths);
            footer.setCount(imagePaths.length);
        }
    }

    /*
     * 取消下载、关闭预览并清理图片
     */
    public void clean() {
        super.clean();
        cleanImages();
    }

    /**
     * The gallery is emptied first, then every recorded page file that exists is deleted.
     */
    public void cleanImages() {
        // 清空Gallery中的图片数据
        adapter.setData(0, null);
        if (imagePaths != null) {
            for (int i=0; i < imagePaths.length; i++) {
                if (imagePaths[i] != null) {
                   File file = new File(imagePaths[i]);
                   if (file.exists()) file.delete();
                }
            }
        }
    }

    public void onClick(View view) {
       int id = view.getId();
        switch (id) {
            case R.id.detail_install_layout://下载皮肤
                // false skips the confirmation preview, so the download starts at once.
                downloadRes(info, false);
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        footer.setSelection(position);//这一步让大图片滑动后，底下小点对应的滑动
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /*
     * 接收下载完成的通知回调。因为要在UI线程运行，所以放到消息队列里
     */
    public void toUI(final int subcmd, final String[] data) {
        // The base class handles download and share subcommands. The page counting is posted to
        // mHandler so that the counters and adapter change only on the main thread.
        super.toUI(subcmd, data);
        mHandler.post(new Runnable() {
            public void run() {
                if (subcmd == 35) {
                    finishedCount++;
                    // A failed image still counts as finished. The gallery is filled when the
                    // count reaches pendingCount.
                    if (data == null || data.length == 0) {
                       errorCount++;
                     }
                    if (finishedCount == pendingCount) { // 最后一个png下载完成
                        ((ImeThemeActivity) getContext()).dismissProgress();
                        // Paths of failed pages are still passed to the adapter along with the
                        // rest.
                        adapter.setData(imagePaths.length, imagePaths);
                        footer.setCount(imagePaths.length);
                    }
                }
            }
        });
    }
}
