package com.baidu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at run time for the dangerous permissions the app declares, and hands each answer to the
 * PermissionHandlers still waiting. Permissions already granted are settled at once; a declared
 * permission the system does not know is settled as NOT_FOUND. The activity passes its
 * onRequestPermissionsResult on to onRequestPermissionsResult here.
 */
public final class PermissionManager {
    private static final int REQUEST_CODE = 1;
    private static PermissionManager instance;

    private final List<PermissionHandler> pendingHandlers = new ArrayList<PermissionHandler>(1);

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void requestPermissions(Activity activity, PermissionHandler handler) {
        String[] declared = getDeclaredPermissions(activity);
        List<String> dangerous = new ArrayList<String>();
        List<String> unknown = new ArrayList<String>();
        PackageManager pm = activity.getPackageManager();
        for (String permission : declared) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) {
                    dangerous.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                unknown.add(permission);
            }
        }
        if (dangerous.isEmpty() && unknown.isEmpty()) {
            handler.onPermissionGranted();
            return;
        }

        List<String> all = new ArrayList<String>(dangerous);
        all.addAll(unknown);
        handler.addPendingPermissions(all.toArray(new String[all.size()]));

        List<String> missing = new ArrayList<String>();
        for (String permission : dangerous) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                handler.handleResult(permission, PermissionResult.GRANTED);
            } else {
                missing.add(permission);
            }
        }
        for (String permission : unknown) {
            handler.handleResult(permission, PermissionResult.NOT_FOUND);
        }
        if (!missing.isEmpty()) {
            pendingHandlers.add(handler);
            activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    /**
     * Every waiting handler gets each answer; the handlers stop waiting once answered.
     */
    public synchronized void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) {
            return;
        }
        int count = Math.min(permissions.length, grantResults.length);
        for (PermissionHandler handler : pendingHandlers) {
            for (int i = 0; i < count; i++) {
                handler.onRequestResult(permissions[i], grantResults[i]);
            }
        }
        pendingHandlers.clear();
    }

    private static String[] getDeclaredPermissions(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new String[0];
    }
}
