package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** The input-library package install asked for by com.baidu.input.action.INSTALL (option 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdatePackageInstallerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private volatile String asked;

    @Before
    public void storageAndNetwork() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        NetworkRequest.setContext(RuntimeEnvironment.getApplication());
        ImeGlobals.isGramUpdatable = false;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        DeviceEnv.initNetwork(RuntimeEnvironment.getApplication()); // as the running keyboard keeps it
    }

    private static Intent install() {
        return new Intent("com.baidu.input.action.INSTALL").putExtra("option", 1);
    }

    @Test
    public void theInstallActionAsksTheServerWhereTheLibraryPackageIs() throws Exception {
        network(true);
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.createContext("/", ex -> {
            asked = ex.getRequestURI().toString();
            byte[] body = "{}".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();

        Robolectric.buildActivity(ImeUpdateActivity.class, install()).setup();
        ThemeInstallTaskTest.runUntil(() -> asked != null);

        assertTrue(asked, ("http://127.0.0.1:8765" + asked).startsWith(ResourceStrings2.uriTable[15] + "ver=0&vtype=1"));
    }

    @Test
    public void withoutANetworkTheInstallEndsAtOnce() {
        network(false);
        Activity screen = Robolectric.buildActivity(ImeUpdateActivity.class, install()).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInstallActionWithAnotherOptionDoesNothing() {
        Activity screen = Robolectric.buildActivity(ImeUpdateActivity.class,
                new Intent("com.baidu.input.action.INSTALL").putExtra("option", 2)).setup().get();
        assertTrue(screen.isFinishing());
    }
}
