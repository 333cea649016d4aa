/*
 * Connects the app's stored login with the ShareManager login-sharing service through one static
 * instance. init must run first: it creates the instance and registers it with ShareManager, and
 * until then, or after destroy, every other static method does nothing. Outgoing, shareLogin
 * decrypts the stored auth value and sends it with the token and stored account fields. Incoming,
 * onLoginShareEvent stores an encrypted valid login or clears it, then notifies the registered
 * UpdateListeners.
 */
package com.baidu.util.account;

import android.content.Context;

import com.baidu.LoginShareEvent;
import com.baidu.LoginShareEventListener;
import com.baidu.LoginValidity;
import com.baidu.ShareManager;
import com.baidu.input.pub.ImeGlobals;

import java.util.ArrayList;

public class LoginShareListener implements LoginShareEventListener {
    public interface UpdateListener {
        void notifyUpdate();
    }

    /**
     * Null before init and after destroy.
     */
    private static LoginShareListener instance;

    public static final void destroy() {
        if (instance != null) {
            ShareManager.getInstance().destroy();
            instance.clearListeners();
            instance = null;
        }
    }

    /**
     * Calling init again drops the previous instance's listeners and starts a fresh instance.
     */
    public static final void init(Context context) {
        if (instance != null) {
            instance.clearListeners();
            instance = null;
        }

        instance = new LoginShareListener();

        ShareManager.getInstance().init(context, "shwise", "1");
        ShareManager.getInstance().setListener(instance);
    }

    /**
     * Listeners registered before init are dropped, not queued.
     */
    public static final void registerLinstener(UpdateListener listener) {
        if (listener != null) {
            if (instance != null) {
                instance.listeners.add(listener);
            }
        }
    }

    /**
     * Sends only when auth decrypts to non-null; any exception, including an unsupported charset,
     * is swallowed. The account comes from record[0], and record[3] is added as the display name
     * when record[2] is "true".
     */
    public static final void shareLogin(String auth, String bduss) {
        if (instance == null) {
            return;
        }

        if (auth != null && ImeGlobals.cipher != null) {
            try {
                byte[] dec = auth.getBytes("UTF-8");
                dec = ImeGlobals.cipher.AESB64Decrypt(dec);

                if (dec != null) {
                    LoginShareEvent event = new LoginShareEvent();
                    event.auth = new String(dec, "UTF-8");
                    event.token = bduss;

                    String[] record = AccountStore.loadRecord();
                    if (record != null) {
                        if (record[2] != null && record[2].equals("true")) {
                            event.account = record[0];
                            event.displayName = record[3];
                        } else {
                            event.account = record[0];
                        }
                    }

                    ShareManager.getInstance().shareLogin(event);
                }
            } catch (Exception e) {
            }
        }
    }

    public static final void shareLogout() {
        if (instance != null) {
            LoginShareEvent event = new LoginShareEvent();
            event.auth = AccountStore.readEntry((byte) 0);
            event.token = AccountStore.readEntry((byte) 1);
            ShareManager.getInstance().shareLogout(event);
        }
    }

    public static final void unregisterLinstener(UpdateListener listener) {
        if (listener != null && instance != null) {
            instance.listeners.remove(listener);
        }
    }

    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    /**
     * Leaves the list null, so the instance cannot take listeners afterwards; init and destroy
     * discard it right after.
     */
    private void clearListeners() {
        listeners.clear();
        listeners = null;
    }

    @Override
    public void onLoginShareEvent(LoginShareEvent event) {
        // A valid event with auth stores the encrypted auth and token and writes an empty record;
        // an invalid event clears the stored login. Listeners are notified in both cases unless a
        // valid event finds no core or encryption returns null.
        if (event.validity == LoginValidity.VALID) {
            if (ImeGlobals.core == null) {
                return;
            }

            if (event.auth != null) {
                String auth = ImeGlobals.cipher.AESB64Encrypt(event.auth,
                        "UTF-8");
                if (auth == null) {
                    return;
                }

                AccountStore.saveLogin(auth, event.token, null, null, null, false);

                AccountStore.writeEncryptedRecord("", "", false, "");
            }
        } else {
            AccountStore.saveLogin(null, null, null, null, null, false);
        }

        for (int i = 0; i < listeners.size(); ++i) {
            UpdateListener listener = listeners.get(i);
            if (listener != null) {
                listener.notifyUpdate();
            }
        }
    }
}
