/*
 * Shows the account login status in settings and drives login and logout. Two login sources are
 * used. A shared login goes through AccountLoginHelper when ImeGlobals.lastKeyCode is at least 5
 * and the helper already reports a login. Otherwise tokens kept by AccountStore are used. Network
 * replies and shared-login updates arrive through toUI and notifyUpdate, which post message codes
 * to mHandler; its handleMessage refreshes the summary, clears stored login data or shows a
 * no-network toast. loginState blocks clicks and disables the item while a login is in progress.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Toast;

import com.baidu.AuthRequest;
import com.baidu.NetworkRequest;
import com.baidu.UiCallback;
import com.baidu.UiCallback2;
import com.baidu.input.ImeAccountActivity;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.util.AccountLoginHelper;
import com.baidu.util.account.AccountStore;
import com.baidu.util.account.LoginShareListener;

/**
 * 显示并维护帐户登录状态的配置项；
 *
 */
final public class AccountPref extends AbsCustPref implements UiCallback, UiCallback2, LoginShareListener.UpdateListener {

    /**
     * Shadows AbsCustPref.request, so only this class's cancelRequest aborts it.
     */
    private NetworkRequest request;
    /**
     * Values for loginState: idle allows clicks and auto login, while logged in and busy both
     * disable the item in updatePreferenceAccount.
     */
    private byte stateIdle = 0, stateLoggedIn = 1, stateBusy = 2;
    private byte loginState;
    private AccountLoginHelper accountHelper;
    private boolean hasSharedLogin;

    /**
     * Message codes: 4 retries auto login and then refreshes, 3 refreshes the summary, 1 completes
     * a successful logout, and 2 handles a failed one.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    tryAutoLogin();
                    // lack break is by intention
                case 3:
                    updatePreferenceAccount();
                    break;
                case 1:
                    // All stored login entries are cleared before the refresh, so the summary
                    // shows the logged-out state.
                    AccountStore.saveLogin(null, null, null, null, null, true);
                    updatePreferenceAccount();
                    cancelRequest();
                    closeProgress();
                    break;
                case 2:
                    cancelRequest();
                    closeProgress();
                    // Assumes the item sits in ImeMainConfigActivity; the cast fails in any other
                    // host.
                    ImeMainConfigActivity mainActivity = (ImeMainConfigActivity)
                                                         getContext();
                    Toast.makeText(mainActivity,
                                   mainActivity.getString(R.string.err_no_net),
                                   Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public AccountPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The shared helper is kept only when it already holds a login. Otherwise hasSharedLogin
        // stays false and the AccountStore path is used.
        if (ImeGlobals.lastKeyCode >= 5) {
            accountHelper = new AccountLoginHelper(getContext(), this);
            if (!accountHelper.isLoggedIn())
                accountHelper = null;
            else
                hasSharedLogin = true;
        }
        prefType = 5;
        loginState = stateIdle;
        //自动登录
        tryAutoLogin();
    }

    /**
     * 在类初始化时，自动登录。网络请求是异步完成的，
     * 因此在返回之前界面中显示的帐户信息可能不准确；
     */
    private final void tryAutoLogin() {
        // Only one attempt runs at a time: a busy or logged-in state returns at once.
        if (loginState != stateIdle) return;
        //如果能够共享登录，那么就不使用自主登录
        if (hasSharedLogin && accountHelper != null) {
            // A locked shared account sets the logged-in state, which disables the item until a
            // toUI callback resets it to idle, and a token is fetched in the background.
            if (accountHelper.isAccountLocked()) {
                loginState = stateLoggedIn;
                accountHelper.fetchTokenAsync();
            }
        } else if (AccountStore.readEntry((byte) 0) != null) {
            String unameAndPassword[] = AccountStore.loadRecord();
            if (unameAndPassword == null || unameAndPassword[0] == null || unameAndPassword[0].equals("")) {
                loginState = stateBusy;
                cancelRequest();
                // Request 71 sends only the bduss (see getUrlParam), and its reply is handled in
                // toUI case 71.
                request = new AuthRequest(this, (byte) 71,
                                          getUrlParam((byte) 71));
                request.connect();
            }
        }
    }

    /**
     * 自主注销
     */
    private final void requestLogout() {
        cancelRequest();
        // The reply comes back in toUI case 43.
        request = new AuthRequest(this, (byte) 43, getUrlParam((byte) 43));
        request.connect();
    }

    /**
     * Does nothing when no request is pending; otherwise it marks the request aborted and clears
     * the field.
     */
    private void cancelRequest() {
        if (request != null) {
            request.setAborted(true);
            request = null;
        }
    }

    /**
     * 获取当前系统登录状态的信息，作为参数发送到服务器。
     */
    public final byte[] getUrlParam(byte keyType) {
        // Joins the stored tokens with ampersands and skips absent ones. For key 71 only bduss is
        // included. For example, key 43 with bduss A, ptoken B and no stoken gives
        // bduss=A&ptoken=B.
        StringBuffer sb = new StringBuffer();
        boolean fFirstItem = true;
        String sBduss = AccountStore.readEntry((byte) 0);
        String sPtoken = AccountStore.readEntry((byte) 1);
        String sStoken = AccountStore.readEntry((byte) 2);
        if (sBduss != null) {
            sb.append("bduss=");
            sb.append(sBduss);
            fFirstItem = false;
        }
        if (keyType != 71) {
            if (sPtoken != null) {
                if (fFirstItem)
                    fFirstItem = false;
                else
                    sb.append("&");
                sb.append("ptoken=");
                sb.append(sPtoken);
            }
            if (sStoken != null) {
                if (fFirstItem)
                    fFirstItem = false;
                else
                    sb.append("&");
                sb.append("stoken=");
                sb.append(sStoken);
            }
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // Returns null if UTF-8 encoding fails.
            return null;
        }
    }

    @Override
    protected final void handleClick() {
        //如果正忙着登录，那么就不能再执行其它动作
        if (stateIdle != loginState) return;
        // A stored bduss makes a click offer a logout confirmation; the answer is handled in
        // onClick.
        if (AccountStore.readEntry((byte) 0) != null) {
            buildAlert((byte)20,
                       ResourceStrings2.infoTexts[70],
                       R.string.btc_ok,
                       R.string.btc_cancel,
                       0);
        } else {
            Intent tIntent;
            // Without a bduss, the account screen opens with type extra 67 when AccountStore still
            // reports a login, or 1 for the login form.
            if (AccountStore.isLoggedIn()) {
                //第一步：得到主配置窗口
                ImeMainConfigActivity mainConfigActivity = (ImeMainConfigActivity) getContext();
                //第二步：显示用户账户信息界面
                tIntent = new Intent();
                tIntent.setClass(mainConfigActivity, ImeAccountActivity.class);
                tIntent.putExtra("type", (byte) 67);
                // The flag is set before startActivity, so it is already in place when the config
                // screen stops.
                mainConfigActivity.suppressFinishOnStop = true;
                mainConfigActivity.startActivity(tIntent);
            } else {
                //第一步：得到主配置窗口
                ImeMainConfigActivity mainConfigActivity = (ImeMainConfigActivity) getContext();
                //第二步：显示用户登录界面
                tIntent = new Intent();
                tIntent.setClass(mainConfigActivity, ImeAccountActivity.class);
                tIntent.putExtra("type", (byte) 1);
                mainConfigActivity.suppressFinishOnStop = true;
                mainConfigActivity.startActivity(tIntent);
            }
        }
    }

    @Override
    public void notifyUpdate() {
        // Message 4 retries auto login and refreshes the summary on the handler's thread; after
        // removal mHandler is null and the update is ignored.
        if (mHandler != null)
            mHandler.sendEmptyMessage(4);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // BUTTON1 is the positive button. Shared logins log out through the helper; otherwise a
        // progress dialog is shown and request 43 is sent. Any other button aborts the pending
        // request.
        if (which == DialogInterface.BUTTON1) {
            if (ImeGlobals.lastKeyCode >= 5 && hasSharedLogin && accountHelper != null) {
                Context context = getContext();
                if (context instanceof ImeMainConfigActivity)
                    ((ImeMainConfigActivity)context).suppressFinishOnStop = true;
                accountHelper.logout();
            } else {
                buildProgress(ResourceStrings2.infoTexts[68],
                              ResourceStrings2.infoTexts[69]);
                requestLogout();
            }
        } else
            cancelRequest();
    }

    /**
     * 当该项被移除时调用，主要目的是中止正在访问的网络请求；
     */
    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        cancelRequest();
        if (hasSharedLogin && accountHelper != null) {
            accountHelper.destroy();
            accountHelper = null;
        }
        // Nulling mHandler makes every later callback skip posting to a removed item.
        mHandler = null;
    }

    /**
     * An integer result only returns to idle and refreshes the summary; the value itself is
     * ignored.
     */
    @Override
    public final void toUI(int request_GenralRollCancel, int value) {
        //没有值那就直接把更新信息废弃即可；
        loginState = stateIdle;
        if (mHandler != null)
            mHandler.sendEmptyMessage(3);
    }

    /**
     * 当联接的请求返回时，需要做的动作
     */
    @Override
    public final void toUI(int request_GenralRollCancel,
                           String[] values) {
        // msgType 0 posts nothing, which is what happens for request codes other than 71 and 43.
        int msgType = 0;
        switch (request_GenralRollCancel) {
            case 71:
                loginState = stateIdle;
                // A successful reply needs at least four entries with "true" first. The user name
                // comes from entry 2, else entry 3 (marked as a mobile account), else entry 4 if
                // present.
                if (values != null && values.length >= 4
                        && values[0].equals("true")) {
                    boolean isMobileAccount;
                    String userName;
                    if (values[2] != null && !values[2].equals("")) {
                        isMobileAccount = false;
                        userName = values[2];
                    } else if (values[3] != null && !values[3].equals("")) {
                        isMobileAccount = true;
                        userName = values[3];
                    } else if (values.length >= 5 && values[4] != null
                               && !values[4].equals("")) {
                        isMobileAccount = false;
                        userName = values[4];
                    } else {
                        isMobileAccount = false;
                        userName = null;
                    }
                    //第二步：如果用户名字符串中有值；
                    if (userName != null && userName.length() != 0) {
                        // The name is saved with an empty second field and with entry 3, or an
                        // empty string, as the last field.
                        AccountStore.writeEncryptedRecord(userName, "",
                                                          isMobileAccount,
                                                          values[3] != null ? values[3] : "");
                    }
                    // The stored tokens are saved again together with entry 1. On a failed reply
                    // nothing is saved, but the summary is still refreshed.
                    AccountStore.saveLogin(AccountStore.readEntry((byte) 0),
                                           AccountStore.readEntry((byte) 1),
                                           AccountStore.readEntry((byte) 2),
                                           null, values[1], false);
                }
                msgType = 3;
                break;
            case 43:
                // A non-null reply counts as logout success (message 1); null means no network
                // (message 2).
                msgType = values != null ? 1 : 2;
                break;
        }
        if (mHandler != null && msgType != 0)
            mHandler.sendEmptyMessage(msgType);
    }

    /**
     * 对于AccountPref汇报目前帐户的状态数据。
     */
    public void updatePreferenceAccount() {
        int titleY = 64;
        boolean enable = true;
        String userName = null;
        int idNote = 67;
        boolean fMobileAccount = false;
        // A pending or logged-in state shows note 71 with the item disabled. A stored bduss shows
        // note 65 plus the user name. Otherwise title 66 and note 67 are used.
        if (loginState == stateLoggedIn || loginState == stateBusy) {
            idNote = 71;
            enable = false;
        } else if (AccountStore.readEntry((byte) 0) != null) {
            idNote = 65;
            if (hasSharedLogin)
                userName = accountHelper.getSessionId();
            else {
                String params[] = AccountStore.loadRecord();
                if (params != null) {
                    userName = params[0];
                    fMobileAccount = params[2] != null && params[2].equals("true");
                }
            }
        } else {
            titleY = 66;
        }
        setTitle(ResourceStrings2.infoTexts[titleY]);
        StringBuilder stringBuilder = null;
        if (userName != null && !userName.equals("")) {
            if (fMobileAccount && userName.length() > 8) {
                // Mobile names longer than 8 characters keep all but the last 8 characters, then
                // ****, then the last 4; for example, 12345678901 becomes 123****8901.
                userName = userName.substring(0, userName.length() - 8) + "****" + userName.substring(userName.length() - 4, userName.length());
            }
            stringBuilder = new StringBuilder(ResourceStrings2.infoTexts[idNote]).append(" : ").append(userName);
        } else {
            stringBuilder = new StringBuilder(ResourceStrings2.infoTexts[idNote]);
        }
        setSummary(stringBuilder.toString());
        setEnabled(enable);
    }
}
