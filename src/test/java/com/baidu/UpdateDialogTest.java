package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.input.ImeUpdateActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The version check (ImeUpdateActivity type 7): the server's offer is shown with its summary, or that none is newer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void storageAndNetwork() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        NetworkRequest.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void anOfferedVersionIsShownWithItsSummary() throws Exception {
        String answer = new JSONObject().put("update", "Y").put("vercode", "99").put("version", "9.9")
                .put("dlink", "http://127.0.0.1:8765/ime.apk").put("token", "00").put("size", "10")
                .put("summary", "faster typing").put("wdu_update", "N").toString();
        server = ThemeInstallTaskTest.serve(answer.getBytes("UTF-8"));

        AlertDialog offer = theUpdateScreensAnswer();
        TextView text = shadowOf(offer).getView().findViewById(R.id.bubble);
        assertEquals("faster typing", text.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade)
                + RuntimeEnvironment.getApplication().getString(R.string.updateNow), shadowOf(offer).getTitle().toString());
    }

    /** The update screen (type 7) opened, and the dialog its check ends with. */
    static AlertDialog theUpdateScreensAnswer() throws Exception {
        Robolectric.buildActivity(ImeUpdateActivity.class, new Intent().putExtra("type", (byte) 7)).setup();
        ThemeInstallTaskTest.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        return offer;
    }

    @Test
    public void noNewerVersionSaysSo() throws Exception {
        server = ThemeInstallTaskTest.serve(new JSONObject().put("update", "N").toString().getBytes("UTF-8"));

        assertEquals("已是最新版本", shadowOf(theUpdateScreensAnswer()).getMessage().toString());
    }
}
