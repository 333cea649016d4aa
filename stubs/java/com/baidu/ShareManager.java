/*
 * Stand-in for the sign-in SDK (the account service, and the share manager that hands a sign-in
 * from one app to another). It has no sign-in screen and reaches no server: it is never signed in
 * unless a call of the app or a test signs it in, which is ShareManager.shareLogin with a token;
 * ShareManager.shareLogout and AccountService.logout sign it out again.
 */
package com.baidu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * No other app takes part, so no event ever comes to the listener; what the app shares is kept in
 * shared and signs the account service in or out.
 */
public class ShareManager {
    private static ShareManager instance;

    public final List<LoginShareEvent> shared = new ArrayList<LoginShareEvent>();
    private Context context;
    private String product;
    private String version;
    private LoginShareEventListener listener;

    private ShareManager() {
    }

    public static synchronized ShareManager getInstance() {
        if (instance == null)
            instance = new ShareManager();
        return instance;
    }

    public void init(Context context, String product, String version) {
        this.context = context;
        this.product = product;
        this.version = version;
    }

    public void setListener(LoginShareEventListener listener) {
        this.listener = listener;
    }

    /** A sign-in with a token signs the account service in; it is kept in shared. */
    public void shareLogin(LoginShareEvent event) {
        if (event == null)
            return;
        shared.add(event);
        if (event.token != null && event.token.length() > 0)
            AccountService.signIn(event.token, event.account);
    }

    public void shareLogout(LoginShareEvent event) {
        if (event != null)
            shared.add(event);
        AccountService.signOut();
    }

    public void destroy() {
        listener = null;
        context = null;
    }
}
