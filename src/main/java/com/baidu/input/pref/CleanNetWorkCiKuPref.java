/*
 * Clears the user's cloud dictionary on the server in stages. A click checks the stored bduss and
 * opens the login screen for a result if there is none; otherwise it sends an auth request to
 * validate the bduss and, on success, asks for confirmation. The confirmed action sends a cloud
 * dictionary request whose reply is written to a local file, and the file's header decides which
 * result is shown. The stages share the cached bduss and the inherited request, which the progress
 * dialog's cancel button aborts.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import com.baidu.AuthRequest;
import com.baidu.CloudDictRequest;
import com.baidu.UiCallback;
import com.baidu.input.ImeAccountActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.R;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.account.AccountStore;

/**
 * 清空网络词库的配置项。
 *
 */
final public class CleanNetWorkCiKuPref extends AbsCustPref implements UiCallback {

    /**
     * The file under ImeGlobals.dataDir where the clean request's reply is written and later read
     * or deleted.
     */
    private String cacheFilePath;
    /**
     * The bduss read at click time and reused by the clean request; it is replaced when request 11
     * succeeds.
     */
    private String cachedBduss;

    /**
     * 设置配置项类型，显示取消按钮，并确定本地词库文件的路径。
     */
    public CleanNetWorkCiKuPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefType = 11;
        showCancelButton = true;
        cacheFilePath = ImeGlobals.dataDir + ResourceStrings2.fileNames[47];
    }

    /**
     * 处理清空网络词库的结果：失败时删除词库文件；否则解析文件头并提示结果。
     *
     * @param fDelete 为true时删除词库文件
     */
    private void handleCleanResult(boolean fDelete) {
        // On a failed request the local file is removed and no alert is shown.
        if (fDelete)
            FileHelper.delete(cacheFilePath);
        else {
            byte headData[] = FileHelper.readFile(cacheFilePath, true);
            int thead[] = new int[12];
            // parseHeader fills 12 ints from the start of the file. Slot 4 equal to 1 counts as
            // success, which also resets feature value 2421 to 0.
            CloudDictRequest.parseHeader(headData, thead);
            //如果返回是好：
            String note;
            if (1 == thead[4]) {
                ImeGlobals.featureFlags.writeLong((short) 2421, 0L);
                note = ResourceStrings2.infoTexts[74];
            } else
                note = ResourceStrings2.infoTexts[75];
            // Only a neutral OK button is offered, so this alert only reports the outcome.
            buildAlert((byte)16,
                       note,
                       0,
                       0,
                       R.string.btc_ok);
        }
    }

    private void cancelRequest() {
        if (request != null) {
            request.setAborted(true);
            request = null;
        }
    }

    /**
     * 已登录时弹出确认清空网络词库的对话框。
     */
    public final void excute() {
        // Shows the same confirmation as a successful check, without a network round trip; nothing
        // happens when no bduss is stored.
        cachedBduss = AccountStore.readEntry((byte) 0);
        if (cachedBduss != null) {
            buildAlert((byte)20,
                       ResourceStrings2.infoTexts[14],
                       R.string.btc_ok,
                       R.string.btc_cancel,
                       0);
        }
    }

    /**
     * 这是当用户点击界面中的这一项时，在界面生成之前，首先调用的事件动作。
     */
    @Override
    protected final void handleClick() {
        //第一步：确认是否有Account登录信息，如果没有那么就显示登录动作；
        cachedBduss = AccountStore.readEntry((byte) 0);
        // The validation reply arrives in toUI with code 12.
        if (cachedBduss == null)
            handleLogin();
        else  //第二步：如果有登录信息，那么就做其它事情；
        {
            //第一步：显示正在检测登录的信息；
            buildProgress((byte)22,
                          ResourceStrings2.infoTexts[21]);
            //第二步：向服务器提交相关的指令，进行登录の信息验证；
            byte params[] = new StringBuffer().append("bduss=").append(cachedBduss).toString().getBytes();
            //第三步：如果在上述流程处理时，第二次又触发此点击动作，需要把以前的网络访问断开；
            cancelRequest();
            //第四步：采用认证的动作发送网络请求；
            request = new AuthRequest(this, (byte) 12, params);
            request.connect();
        }
    }

    /**
     * 创建一个登录的动作；
     * 第一步：得到主配置窗口
     * 第二步：显示用户登录界面
     */
    private void handleLogin() {
        ((ImeSubConfigActivity)context).returningFromSubScreen = true;
        // Request code 10 lets the host activity's onActivityResult recognize the return from the
        // login screen.
        Intent tIntent = new Intent();
        tIntent.setClass(context, ImeAccountActivity.class);
        tIntent.putExtra("type", (byte) 1);
        ((ImeSubConfigActivity)context).startActivityForResult(tIntent, 10);
    }

    /**
     * 确认后向服务器提交清空网络词库的请求，否则中止请求；
     *
     * @param which 被按下的按钮
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The superclass aborts the request on the negative button; this override also aborts it
        // for any non-positive button.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON1) {
            buildProgress((byte)16,
                          ResourceStrings2.infoTexts[76]);
            cancelRequest();
            // Request 21 writes its reply to cacheFilePath, and the progress dialog's cancel
            // button can abort it.
            request = new CloudDictRequest(this,
                                           cachedBduss,
                                           (byte) 21, cacheFilePath);
            request.connect();
        } else
            cancelRequest();
    }

    /**
     * 对于网络请求返回值的处理
     */
    @Override
    public final void toUI(int request_GenralRollCancel,
                           String[] values) {
        //如果没有返回值，那么就显示无网络的提示信息；
        if (values == null || values.length == 0) {
            // A null or empty reply is treated as no network, whichever request produced it.
            buildAlert((byte) 20,
                       context.getString(R.string.err_no_net),
                       0,
                       0,
                       R.string.btc_ok);
        } else {
            switch (request_GenralRollCancel) {
                //如果是由于用户选项提交到服务器，而服务器根据这些信息确定是否可以登录上去；
                case 11:
                // Code 11 also saves the reply's entry 3 with the current ptoken and stoken and
                // entries 1 and 2, and caches entry 3 as the new bduss; code 12 only validates.
                case 12:
                    if (values[0].equals("true")) {
                        if (11 == request_GenralRollCancel) {
                            String ptokens = AccountStore.readEntry((byte) 1);
                            String stokens = AccountStore.readEntry((byte) 2);
                            AccountStore.saveLogin(values[3], ptokens, stokens, values[1], values[2], true);
                            cachedBduss = values[3];
                        }
                        //提示用户对话框的开启；
                        buildAlert((byte)20,
                                   ResourceStrings2.infoTexts[14],
                                   R.string.btc_ok,
                                   R.string.btc_cancel,
                                   0);
                    } else {
                        buildAlert((byte)20,
                                   context.getString(R.string.no_auth_user_name_pass),
                                   0,
                                   0,
                                   R.string.btc_ok);
                    }
                    break;
                //如果是点击删除云词库时提交到服务器
                case 21:
                    // On server success the header is read from the file; on failure the file is
                    // deleted.
                    if (values[0].equals("true"))
                        handleCleanResult(false);
                    else
                        handleCleanResult(true);
                    break;
            }
        }
    }
}
