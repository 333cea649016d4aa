package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.input.layout.ciku.CikuOptmizerView;
import com.baidu.input.layout.ciku.cell.LocalCellView;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;


import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job D: the local cells tab lists the installed cells, switches one off and uninstalls one. */
@RunWith(RobolectricTestRunner.class)
public class ImeCellManActivityTest {
    private Application app;
    private String exportFolder;

    @Before
    public void startEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ResourceStrings2.uriTable = null; // the address table as shipped, whatever an earlier test pointed it at
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        ImeGlobals.core = null;
        ImeGlobals.initEngine(app);
        exportFolder = ResourceStrings2.fileNames[8];
    }

    /** The export folder some tests move into the app's storage goes back for the next class. */
    @After
    public void restoreExportFolder() {
        ResourceStrings2.fileNames[8] = exportFolder;
    }

    /** Points the app's folder at store; the hot-words page that the tab saves there. */
    private static File hotWordsPageIn(File store) {
        ResourceStrings2.fileNames[8] = store.getPath() + "/";
        File page = new File(store, ResourceStrings2.fileNames[64] + "content.html");
        page.getParentFile().mkdirs();
        return page;
    }

    private ImeCellManActivity open(byte index) {
        Intent intent = new Intent(app, ImeCellManActivity.class).putExtra("key", 48424).putExtra("index", index);
        ImeCellManActivity activity = Robolectric.buildActivity(ImeCellManActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The address table's server (127.0.0.1:8765), answering each request with what answer gives. */
    private static HttpServer serve(java.util.function.Function<com.sun.net.httpserver.HttpExchange, byte[]> answer)
            throws Exception {
        HttpServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (tries > 100)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private int installCell(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name + ".cel");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return ImeGlobals.core.installCell(file.getPath());
    }

    @Test
    public void theLocalTabListsInstalledCellsAndItsSwitchTurnsACellOff() throws Exception {
        int id = installCell("travel", "\u65c5\u884c lv'xing\n\u673a\u7968 ji'piao\n");
        ImeGlobals.core.PlCellEnable(id, true);

        ImeCellManActivity activity = open((byte) 2);
        LocalCellView tab = ReflectionHelpers.getField(activity, "localCellView");
        ListView list = (ListView) tab.getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        CheckBox enabler = (CheckBox) ((RelativeLayout) row.findViewById(R.id.ime_cell_item_view)).getChildAt(0);
        assertTrue(enabler.isChecked());

        enabler.performClick();

        assertFalse(enabler.isChecked());
        CellInfo cell = new CellInfo();
        ImeGlobals.core.PlCellGetinfoById(cell, id);
        assertFalse(cell.getEnabled());
    }

    @Test
    public void aCellUninstalledFromItsDialogLeavesTheEngineAndTheList() throws Exception {
        installCell("travel", "\u65c5\u884c lv'xing\n");
        installCell("food", "\u996d fan\n");

        ImeCellManActivity activity = open((byte) 2);
        LocalCellView tab = ReflectionHelpers.getField(activity, "localCellView");
        ListView list = (ListView) tab.getChildAt(0);
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("travel"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ImeGlobals.core.PlCellCount());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("food", ((CellInfo) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void theOptimizerTabsContactRowStartsTheContactImport() {
        ImeCellManActivity activity = open((byte) 3);
        CikuOptmizerView tab = ReflectionHelpers.getField(activity, "optimizerView");
        LinearLayout rows = (LinearLayout) tab.getChildAt(0);
        assertEquals(6, rows.getChildCount());

        rows.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getByteExtra("type", (byte) 0));
        assertTrue(ImeCellManActivity.keepAlive);
    }

    @Test
    public void theStoreTabListsTheServersCellsAndADownloadAsksForTheFullLink() throws Exception {
        String page = "{\"pageinfo\":{\"total\":1,\"current\":1},\"cellinfo\":{\"domain\":\"http://127.0.0.1:8765/\","
                + "\"celllist\":[{\"id\":7,\"name\":\"travel\",\"dlink\":\"cell/7.cel\"},"
                + "{\"id\":8,\"name\":\"food\",\"dlink\":\"cell/8.cel\"}]}}";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        HttpServer server = serve(exchange -> body);
        try {
            // The screen is reached from the settings or the keyboard, which give the requests
            // their context.
            com.baidu.NetworkRequest.setContext(app);
            ImeCellManActivity activity = open((byte) 4);
            ListView list = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "storeCellView"), "cellList");
            TestHost.waitFor(() -> list.getAdapter().getCount() >= 3);
            assertEquals(3, list.getAdapter().getCount()); // two cells and the more footer
            View row = list.getAdapter().getView(1, null, list);
            ((RelativeLayout) row.findViewById(R.id.ime_cell_item_view)).getChildAt(0).performClick();

            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(ImeUpdateActivity.class.getName(), download.getComponent().getClassName());
            assertEquals(6, download.getByteExtra("type", (byte) 0));
            assertEquals("http://127.0.0.1:8765/cell/8.cel", download.getStringExtra("dlink"));
            assertEquals("food", download.getStringExtra("name"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCellUpdateIsCheckedDownloadedAndInstalledFromItsDialog() throws Exception {
        installCell("travel", "\u65c5\u884c lv'xing\n");
        List<String> asked = new ArrayList<>();
        HttpServer server = serve(exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String body = asked.size() == 1 ? "{\"status\":\"1\",\"msg\":\"new\"}" : "bipt\n\u673a\u7968 ji'piao\n";
            return body.getBytes(StandardCharsets.UTF_8);
        });
        try {
            com.baidu.NetworkRequest.setContext(app);
            ImeCellManActivity activity = open((byte) 2);
            ListView list = (ListView) ((LocalCellView) ReflectionHelpers.getField(activity, "localCellView")).getChildAt(0);
            list.getAdapter().getView(0, null, list).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> ImeGlobals.core.PlCellCount() >= 2);

            assertEquals(2, asked.size());
            assertTrue(asked.get(0), asked.get(0).contains("ver=0&wid=0"));
            assertTrue(asked.get(1), asked.get(1).contains("ver=0&wid=0"));
            assertEquals(2, ImeGlobals.core.PlCellCount());
            assertFalse(new File(ImeGlobals.dataDir + ResourceStrings2.fileNames[20]).exists());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUpdateWhoseFileCannotBeSavedEndsInTheDownloadFailedAlert() throws Exception {
        installCell("travel", "\u65c5\u884c lv'xing\n");
        // Something that is not a file already sits where downloads are saved.
        File blocker = new File(ImeGlobals.dataDir + ResourceStrings2.fileNames[20]);
        new File(blocker, "x").mkdirs();
        List<String> asked = new ArrayList<>();
        HttpServer server = serve(exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String body = asked.size() == 1 ? "{\"status\":\"1\",\"msg\":\"new\"}" : "bipt\n\u673a\u7968 ji'piao\n";
            return body.getBytes(StandardCharsets.UTF_8);
        });
        try {
            com.baidu.NetworkRequest.setContext(app);
            ImeCellManActivity activity = open((byte) 2);
            ListView list = (ListView) ((LocalCellView) ReflectionHelpers.getField(activity, "localCellView")).getChildAt(0);
            list.getAdapter().getView(0, null, list).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> activity.cellStrings[14].equals(
                    String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

            assertEquals(2, asked.size());
            assertEquals(activity.cellStrings[14], String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            assertEquals(1, ImeGlobals.core.PlCellCount());
        } finally {
            server.stop(0);
            new File(blocker, "x").delete();
            blocker.delete();
        }
    }

    @Test
    public void theHotWordsTabFetchesItsPageAndInstallsItsWordCell() throws Exception {
        File store = new File(app.getExternalFilesDir(null), "ime");
        File page = hotWordsPageIn(store);
        List<String> asked = new ArrayList<>();
        HttpServer server = serve(exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String body = asked.size() == 1
                    ? "{\"status\":1,\"version\":5,\"content\":\"<p>\u65b0\u8bcd</p>\",\"files\":[]}"
                    : "bipt\n\u65b0\u8bcd xin'ci\n";
            return body.getBytes(StandardCharsets.UTF_8);
        });
        try {
            com.baidu.NetworkRequest.setContext(app);
            open((byte) 1);
            TestHost.waitFor(() -> page.exists() && ImeGlobals.core.PlCellCount() == 1);

            assertEquals(2, asked.size());
            assertTrue(asked.get(0), asked.get(0).endsWith("0") || asked.get(0).contains("0&"));
            assertEquals(1, ImeGlobals.core.PlCellCount());
            assertEquals("<p>\u65b0\u8bcd</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
            assertEquals("5", new String(Files.readAllBytes(
                    new File(store, ResourceStrings2.fileNames[64] + "version.txt").toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theStandInStoresTravelCellInstalls() throws Exception {
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            com.baidu.NetworkRequest.setContext(app);
            ImeCellManActivity activity = open((byte) 4);
            ListView list = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "storeCellView"), "cellList");
            TestHost.waitFor(() -> list.getAdapter().getCount() > 1);
            View row = list.getAdapter().getView(0, null, list);
            ((RelativeLayout) row.findViewById(R.id.ime_cell_item_view)).getChildAt(0).performClick();
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(standIn.base + "cell/7-1-travel.cel", download.getStringExtra("dlink"));

            Robolectric.buildActivity(ImeUpdateActivity.class, download).setup();
            TestHost.waitFor(() -> ImeGlobals.core.PlCellCount() == 1);
            assertEquals(1, ImeGlobals.core.PlCellCount());
        }
    }

    @Test
    public void theStandInsFreshWordsPageListsItsWords() throws Exception {
        File page = hotWordsPageIn(new File(app.getExternalFilesDir(null), "ime"));
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            com.baidu.NetworkRequest.setContext(app);
            com.baidu.input.pub.ActivityIntents.openScreen(app, (byte) 29, null);
            Robolectric.buildActivity(ImeCellManActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            TestHost.waitFor(page::exists);
            assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
                    .contains("\u4e91\u590d\u5236 \u4e91\u7c98\u8d34"));
        }
    }

    @Test
    public void aScreenOpenedWithoutTheKeyCloses() {
        Intent intent = new Intent(app, ImeCellManActivity.class).putExtra("index", (byte) 2);
        assertTrue(Robolectric.buildActivity(ImeCellManActivity.class, intent).setup().get().isFinishing());
    }
}
