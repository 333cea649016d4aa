/*
 * Tracks a batch of pending permission requests and turns their results into one granted callback
 * or per-permission denied callbacks, posted to the main looper. Subclasses first call
 * addPendingPermissions with the requested names. They then feed each result through
 * onRequestResult or handleResult. Every state change is synchronized on the instance.
 */
package com.baidu;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionHandler {

    private static final String TAG = "ce";

    /**
     * Names still awaiting a result. onPermissionGranted is posted only once this set becomes
     * empty.
     */
    private final Set<String> pendingPermissions = new HashSet<>(1);
    private Looper mainLooper = Looper.getMainLooper();

    /**
     * 当所请求的权限已经赋予时回调
     */
    public abstract void onPermissionGranted();

    /**
     * 如果想要在权限未找到时继续执行，返回true，否则false
     */
    public synchronized boolean onPermissionNotFound(String permission) {
        Log.d(TAG, "Permission not found: " + permission);
        return true;
    }

    /**
     * 当所请求的权限没有赋予时回调
     */
    public abstract void onPermissionDenied(String permission);

    /**
     * Returns true when a callback was posted. A denial posts onPermissionDenied at once for that
     * name. A grant, or a not-found name that onPermissionNotFound accepts, only counts toward
     * emptying the set. Because a denied name is also removed, later grants can still empty the
     * set and post onPermissionGranted.
     */
    protected final synchronized boolean handleResult(String permission, PermissionResult result) {
        this.pendingPermissions.remove(permission);
        if (result == PermissionResult.GRANTED) {
            if (this.pendingPermissions.isEmpty()) {
                (new Handler(this.mainLooper)).post(new Runnable() {
                    public void run() {
                        PermissionHandler.this.onPermissionGranted();
                    }
                });
                return true;
            }
        } else if (result == PermissionResult.DENIED) {
            (new Handler(this.mainLooper)).post(new Runnable() {
                public void run() {
                    PermissionHandler.this.onPermissionDenied(permission);
                }
            });
            return true;
        } else if (result == PermissionResult.NOT_FOUND) {
            if (!this.onPermissionNotFound(permission)) {
                (new Handler(this.mainLooper)).post(new Runnable() {
                    public void run() {
                        PermissionHandler.this.onPermissionDenied(permission);
                    }
                });
                return true;
            }

            if (this.pendingPermissions.isEmpty()) {
                (new Handler(this.mainLooper)).post(new Runnable() {
                    public void run() {
                        PermissionHandler.this.onPermissionGranted();
                    }
                });
                return true;
            }
        }

        return false;
    }

    protected final synchronized void addPendingPermissions(String[] permissions) {
        Collections.addAll(this.pendingPermissions, permissions);
    }

    /**
     * A grantResult of 0, the platform's PERMISSION_GRANTED value, counts as granted. Any other
     * value counts as denied.
     */
    protected final synchronized boolean onRequestResult(String permission, int grantResult) {
        return grantResult == 0 ? this.handleResult(permission, PermissionResult.GRANTED) : this.handleResult(permission, PermissionResult.DENIED);
    }
}
