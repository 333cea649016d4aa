/*
 * Base class for preference items that show dialogs while background work runs. Callers set a
 * pending flag and post this object to a Handler. run() then applies the pending work on the
 * Handler's thread in a fixed order: show or update the progress dialog, push the progress value,
 * then replace the progress dialog with the built alert. Dialogs are shown or dismissed only while
 * the hosting config activity reports itself alive, and each shown dialog is published in
 * ImeGlobals.alertDialog. Subclasses react to clicks through handleClick and keep their running
 * request in the request field, so the negative button can abort it.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;

import com.baidu.NetworkRequest;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

/**
 * 又是一个配置项分类：提供很多UI相关的功能；属于表示层；
 *
 */
public abstract class AbsCustPref extends Preference implements DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener, Runnable {

    protected Context context;
    /**
     * Holds the current progress dialog or null. It is cleared on dismiss, in closeProgress and
     * before an alert, so null here makes run() create a fresh dialog.
     */
    public ProgressDialog progressDialog;
    protected AlertDialog.Builder alertBuilder;
    protected boolean showCancelButton = false;
    //是否是水平显示（加载词库）；而不是过去的环形样式；
    protected boolean horizontalProgress;
    /**
     * Stays -1 until a subclass assigns its own value.
     */
    protected byte prefType = -1;
    private String progressTitle, progressMessage;
    private int progress;
    /**
     * Bound to the Looper of the thread that constructs the item, so every posted run() executes
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Set by buildAlert and consumed by run(), which shows alertBuilder.
     */
    boolean alertPending;
    private boolean progressPending, progressChanged;

    /**
     * The request aborted by the negative button in onClick; subclasses assign it.
     */
    protected NetworkRequest request;

    /**
     * 构造函数，需要上下文
     *
     * @param context 引用到当前的Activity，以得到其上下文
     * @param attrs 传给父类的属性值
     */
    public AbsCustPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        alertPending = false;
        progressPending = false;
        progressChanged = false;
        horizontalProgress = false;
    }

    /**
     * 所在的配置界面是否仍处于活动状态。
     *
     * @return 返回true表示有效
     */
    private boolean isActivityActive() {
        // The context is cast to PreferenceActivity, so this assumes the item lives in one. Any
        // activity other than the two config screens counts as inactive, which blocks both showing
        // and dismissing dialogs.
        PreferenceActivity preferenceActivity = (PreferenceActivity) getContext();
        if (preferenceActivity instanceof ImeSubConfigActivity)
            return ((ImeSubConfigActivity)preferenceActivity).activityAlive;
        if (preferenceActivity instanceof ImeMainConfigActivity)
            return ((ImeMainConfigActivity)preferenceActivity).active;
        return false;
    }

    /**
     * 创建一个AlertDialog对象，并延迟弹出。
     *
     * @param key 在资源中的键值。
     * @param message 提醒消息字样
     * @param posButtonText 确定按钮的文字资源，0表示不显示
     * @param negButtonText 取消按钮的文字资源，0表示不显示
     * @param neuButtonText 中间按钮的文字资源，0表示不显示
     */
    protected final void buildAlert(byte key, String message,
                int posButtonText, int negButtonText, int neuButtonText) {
        // The builder is kept in a field and shown by run() after a 100 ms delay. The title comes
        // from infoTexts[key], a zero text id leaves that button out, and every button reports to
        // this object's onClick.
        alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(ResourceStrings2.infoTexts[key]);
        if (message != null) alertBuilder.setMessage(message);
        if (posButtonText != 0)
            alertBuilder.setPositiveButton(posButtonText, this);
        if (negButtonText != 0)
            alertBuilder.setNegativeButton(negButtonText, this);
        if (neuButtonText != 0)
            alertBuilder.setNeutralButton(neuButtonText, this);
        alertPending = true;
        handler.postDelayed(this, 100);
    }

    /**
     * CustPref的很多属性来源于ResourceStrings中，所以构造这样的函数。
     */
    protected final void buildProgress(byte tKey, String message) {
        buildProgress(ResourceStrings2.infoTexts[tKey], message);
    }

    /**
     * 弹出进度条；实际显示通过Handler在UI线程中进行；
     */
    protected final void buildProgress(String sTitle, String message) {
        progressTitle = sTitle;
        // The footer text is appended to every message on its own line.
        progressMessage = message + "\n" + ResourceStrings2.footerText;
        //将要弹出进度框、但还未真正弹出
        progressPending = true;
        handler.post(this);
    }

    /**
     * 关闭进度对话框。
     */
    protected final void closeProgress() {
        if (progressDialog != null) {
            // The reference is dropped even when the activity is gone, so the next buildProgress
            // builds a new dialog.
            if (isActivityActive())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 对界面上的一个元素点击之后所做的事情。
     */
    protected abstract void handleClick();

    /**
     * 点击该配置项时的处理。
     */
    @Override
    public final void onClick() {
        byte key = prefType;
        // Only delegates to the subclass's handleClick.
        handleClick();
    }

    /**
     * -2 is the negative button, which marks the current request aborted; other buttons do nothing
     * here unless a subclass overrides this.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //按下取消按钮时中止网络请求
        if (which == -2 && request != null)
            request.setAborted(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the reference on dismiss makes the next progress request build a new dialog
        // instead of reusing a closed one.
        if (progressDialog != null)
            progressDialog = null;
    }

    @Override
    public final void run() {
        // The three pending flags are independent, so one run can show progress, set its value and
        // then replace it with an alert.
        if (progressPending) {
            progressPending = false;
            if (isActivityActive()) {
                // A dialog that is still showing is reused and only receives the new title and
                // message.
                boolean fNewDialog = progressDialog == null
                                     || !progressDialog.isShowing();
                if (fNewDialog) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.setOnDismissListener(this);
                    if (showCancelButton)
                        progressDialog.setButton(-2,
                                getContext().getString(R.string.btc_cancel),
                                this);
                    if (horizontalProgress) {
                        // The horizontal style applies to one newly created dialog only; the flag
                        // resets, so later dialogs are spinners unless a subclass sets it again.
                        // With max 100, setProgress values range 0 to 100.
                        horizontalProgress = false;
                        //如果要实现水平进度条
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(100);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(0);
                    }
                }
                progressDialog.setTitle(progressTitle);
                progressDialog.setMessage(progressMessage);
                // Title and message are consumed once applied, so a later pass without
                // buildProgress leaves them unchanged.
                progressTitle = progressMessage = null;
                //由于show之前调用setXX方法，所以接下来做实际显示；
                if (fNewDialog) {
                    ImeGlobals.alertDialog = progressDialog;
                    progressDialog.show();
                }
            }
        }
        // The stored value is applied only if a dialog exists; otherwise the update is dropped.
        if (progressChanged) {
            progressChanged = false;
            if (progressDialog != null)
                progressDialog.setProgress(progress);
        }
        if (alertPending) {
            alertPending = false;
            // Dropping the reference also discards later progress updates until a new progress
            // dialog is built.
            if (progressDialog != null) {
                //弹出提醒前先关闭进度对话框；
                if (isActivityActive())
                    progressDialog.dismiss();
                progressDialog = null;
            }
            if (alertBuilder != null) {
                if (isActivityActive()) {
                    ImeGlobals.alertDialog = alertBuilder.create();
                    ImeGlobals.alertDialog.show();
                    // After showing, the method returns with alertBuilder still set. When the
                    // activity is inactive, the builder is discarded and the alert is never shown.
                    return;
                }
                alertBuilder = null;
            }
        }
    }

    protected final void setProgress(int progress) {
        // Several calls made before run() executes collapse to the latest value.
        this.progress = progress;
        progressChanged = true;
        handler.post(this);
    }
}
