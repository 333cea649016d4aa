package com.baidu.input;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
}
