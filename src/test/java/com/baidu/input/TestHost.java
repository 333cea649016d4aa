package com.baidu.input;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.baidu.input.pub.ResourceStrings2;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** What a device gives the installed app and the test host lacks. */
public final class TestHost {

    private TestHost() {
    }

    /** Signs the app's package with a certificate (app.der beside this class), as every installed package is. */
    public static void signApp() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (InputStream in = TestHost.class.getResourceAsStream("app.der")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            info.signatures = new Signature[] {new Signature(out.toByteArray())};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SD card: a device mounts it at /sdcard, where the string table file_names puts the app's
     * folders; the host has no /sdcard, so the table's /sdcard/ entries point at the host's
     * external storage instead. Called before the service or a screen starts.
     */
    public static void mountSdCard() {
        Context app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        String[] names = app.getResources().getStringArray(R.array.file_names);
        String card = Environment.getExternalStorageDirectory().getPath();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("/sdcard/")) {
                names[i] = card + names[i].substring("/sdcard".length());
            }
        }
        ResourceStrings2.fileNames = names;
    }

    /**
     * Runs the main looper until what an app thread works on has come (done is true), for at most
     * 20 seconds, however slow the machine; the caller then checks the result.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
