/*
 * Stand-in for the sign-in SDK (the account service, and the share manager that hands a sign-in
 * from one app to another). It has no sign-in screen and reaches no server: it is never signed in
 * unless a call of the app or a test signs it in, which is ShareManager.shareLogin with a token;
 * ShareManager.shareLogout and AccountService.logout sign it out again.
 */
package com.baidu;

import android.content.Context;

import java.util.UUID;

public class AccountService {
    public interface TokenListener {
        void onTokenReceived(String token);
    }

    // The one sign-in that every AccountService sees, as the SDK keeps it for the device.
    private static String signedInToken;
    private static String signedInAccount;
    private static String sessionId;

    private final Context context;

    public AccountService(Context context) {
        this.context = context;
    }

    static synchronized void signIn(String token, String account) {
        signedInToken = token;
        signedInAccount = account;
        sessionId = UUID.randomUUID().toString();
    }

    static synchronized void signOut() {
        signedInToken = null;
        signedInAccount = null;
        sessionId = null;
    }

    public synchronized boolean isLoggedIn() {
        return signedInToken != null;
    }

    /** No account lock is ever reported to this stand-in. */
    public boolean isAccountLocked() {
        return false;
    }

    public void logout(String packageName) {
        signOut();
    }

    /**
     * There is no sign-in screen: a signed-in token is handed to the listener, otherwise null.
     */
    public void requestLogin(String packageName, TokenListener listener) {
        String token;
        synchronized (AccountService.class) {
            token = signedInToken;
        }
        if (listener != null)
            listener.onTokenReceived(token);
    }

    public String fetchToken(boolean refresh) {
        synchronized (AccountService.class) {
            return signedInToken;
        }
    }

    public String getSessionId() {
        synchronized (AccountService.class) {
            return sessionId;
        }
    }
}
