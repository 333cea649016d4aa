package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.ArrayList;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The multimedia screen: started with its "type" extra, it shows a media page and broadcasts
 * com.baidu.input.mm with the result, which pub/EventReceiver reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeMultiMediaActivityTest {

    static ImeMultiMediaActivity start(Intent intent) {
        ImeMultiMediaActivity activity = Robolectric.buildActivity(ImeMultiMediaActivity.class, intent).setup().get();
        // Its onDestroy ends the process, which here is the test JVM.
        activity.exitProcess = false;
        return activity;
    }

    static Intent lastMmBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.baidu.input.mm".equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** The visible text views under root, in order, joined by '\n'. */
    static String shownText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof Button)) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void qrResultShowsTheScannedTextAndItsPrimaryButtonSendsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeMultiMediaActivity.class)
                .putExtra("type", (byte) 4).putExtra("param", "hello QR 123".getBytes())
                .putExtra("init", true);
        ImeMultiMediaActivity activity = start(intent);
        View page = activity.findViewById(R.id.media_view);
        assertTrue(shownText(page), shownText(page).contains("hello QR 123"));

        // The send button, which the QR page labels as its primary one.
        Button primary = activity.findViewById(R.id.mm_left_button);
        assertEquals(ImeMultiMediaActivity.strings[9], primary.getText().toString());
        primary.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = lastMmBroadcast();
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("hello QR 123", result.getStringExtra("url"));
        assertTrue(activity.isFinishing());
        // The keyboard's receiver keeps the text for the input field.
        new com.baidu.input.pub.EventReceiver().onReceive(activity, result);
        assertEquals("hello QR 123", com.baidu.input.pub.ImeGlobals.takePendingPayload());
    }

    @Test
    public void aScannedThemeLinkShowsItsNameAndOpensTheThemeInstall() {
        String link = "http://127.0.0.1:8765/t/night.bdt?n=Night%20Sky&a=Lee";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeMultiMediaActivity.class)
                .putExtra("type", (byte) 4).putExtra("param", link.getBytes());
        ImeMultiMediaActivity activity = start(intent);
        String shown = shownText(activity.findViewById(R.id.media_view));
        assertTrue(shown, shown.contains("Night Sky") && shown.contains("Lee"));
        Button apply = activity.findViewById(R.id.mm_left_button);
        assertEquals(activity.getString(R.string.mobile_view_apply), apply.getText().toString());

        apply.performClick();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImeUpdateActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(5, install.getByteExtra("type", (byte) 0));
        assertTrue(install.getStringExtra("dlink"), install.getStringExtra("dlink").startsWith(link + "&"));
        assertTrue(install.getStringExtra("name").startsWith("Night"));
        assertEquals(null, lastMmBroadcast());
    }

    @Test
    public void aSentLinksNoticeGivesTheWidthInPublicModeAndTheCodeInPrivateMode() {
        String[] upload = {"true", "http://127.0.0.1:8765/p/6", "kl12", "480"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeMultiMediaActivity.class)
                .putExtra("type", (byte) 4).putExtra("param", "x".getBytes());

        ImeMultiMediaActivity first = start(intent);
        com.baidu.input.ime.ImeSettings.isMmPrivate = false;
        first.setUploadResult((byte) 1, upload, (byte) 41);
        Intent open = lastMmBroadcast();
        ImeMultiMediaActivity second = start(intent);
        com.baidu.input.ime.ImeSettings.isMmPrivate = true;
        second.setUploadResult((byte) 1, upload, (byte) 41);
        Intent closed = lastMmBroadcast();
        com.baidu.input.ime.ImeSettings.isMmPrivate = false;

        String[] s = ImeMultiMediaActivity.strings;
        assertEquals(s[75] + "kl12", open.getStringExtra("verify_code"));
        assertEquals(s[46] + 480 + s[74], open.getStringExtra("ttl_notie"));
        assertEquals(480 + s[76] + "kl12" + s[77], closed.getStringExtra("ttl_notie"));
        assertEquals(s[41], closed.getStringExtra("til_str"));
    }

    @Test
    public void aPlaceSearchOpensTheSearchScreenAndItsTextStartsLocating() {
        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", (byte) 1));
        // The mode list: item 0 is the place search, item 1 locates the phone.
        CharSequence[] modes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Search a place", modes[0].toString());
        assertEquals("Where I am", modes[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult open =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImeSearchActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(1, open.requestCode);

        ImeSearchActivity search = Robolectric.buildActivity(ImeSearchActivity.class, open.intent).setup().get();
        ((android.widget.EditText) search.findViewById(R.id.searchInput)).setText("west lake");
        search.findViewById(R.id.searchButton).performClick();
        shadowOf(activity).receiveResult(open.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        View page = ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0);
        assertEquals("west lake", org.robolectric.util.ReflectionHelpers.getField(page, "searchQuery"));
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof android.app.ProgressDialog && loading.isShowing());
        assertTrue(org.robolectric.util.ReflectionHelpers.getField(page, "locationClient") != null);
    }

    /** The phone on a China Mobile cell (46000, lac 4660, cid 22136), as the location tests place it. */
    private static void onTheCell() {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkOperator("46000");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 22136);
        shadowOf(phone).setCellLocation(cell);
    }

    @Test
    public void twoSearchTextsComeBackWithTheStandInsPlacesForEach() throws Exception {
        try (com.baidu.StandIn server = new com.baidu.StandIn().point()) {
            onTheCell();
            ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                    ImeMultiMediaActivity.class).putExtra("type", (byte) 1));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            org.robolectric.shadows.ShadowActivity.IntentForResult open =
                    shadowOf(activity).getNextStartedActivityForResult();

            assertEquals("[West Lake Cultural Square, West Lake]", search(activity, open, "west lake"));
            assertEquals("[Jingci Temple, Lingyin Temple]", search(activity, open, "temple"));
        } finally {
            com.baidu.input.pub.ResourceStrings2.uriTable = null;   // the next test's table is the asset's
        }
    }

    /** The search screen's text back on the page; the names of the places its answer lists. */
    private static String search(ImeMultiMediaActivity activity,
            org.robolectric.shadows.ShadowActivity.IntentForResult open, String text) {
        ImeSearchActivity search = Robolectric.buildActivity(ImeSearchActivity.class, open.intent).setup().get();
        ((android.widget.EditText) search.findViewById(R.id.searchInput)).setText(text);
        search.findViewById(R.id.searchButton).performClick();
        shadowOf(activity).receiveResult(open.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        View page = ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0);
        // the locating client polls on the main looper's clock
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return org.robolectric.util.ReflectionHelpers.getField(page, "searchQuery") == null;
        });
        String[] poi = org.robolectric.util.ReflectionHelpers.getField(page, "poiData");
        List<String> names = new ArrayList<String>();
        for (int i = 0; poi != null && i < poi.length; i += 6) names.add(poi[i]);
        return names.toString();
    }

    @Test
    public void anEmptyScanSaysNothingWasReadAndItsButtonScansAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeMultiMediaActivity.class)
                .putExtra("type", (byte) 4).putExtra("init", true);
        ImeMultiMediaActivity activity = start(intent);
        assertTrue(shownText(activity.findViewById(R.id.media_view)).contains(ImeMultiMediaActivity.strings[18]));
        Button again = activity.findViewById(R.id.mm_left_button);
        assertEquals(ImeMultiMediaActivity.strings[47], again.getText().toString());

        again.performClick();

        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(48424, scan.getIntExtra("key", 0));
        assertTrue(scan.getBooleanExtra("again", false));
        assertTrue(activity.isFinishing());
    }

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopServers() {
        System.clearProperty("http.proxyHost");
        for (HttpServer server : servers) server.stop(0);
    }

    /** The operator's preferred APN is a WAP one, so the platform's proxy carries requests. */
    public static class WapApn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"apn"});
            cursor.addRow(new Object[]{"cmwap"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private boolean requested(String start) {
        for (String request : new ArrayList<String>(requests))
            if (request.startsWith(start)) return true;
        return false;
    }

    /** One handler on 127.0.0.1 at the given ports, answering by path. */
    private void serve(java.util.Map<String, byte[]> answers, int... ports) throws Exception {
        for (int port : ports) {
            HttpServer server = bind(port);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                try (InputStream in = exchange.getRequestBody()) {
                    if (in.readAllBytes().length > 0) requests.add("body " + exchange.getRequestURI().getPath());
                }
                byte[] out = answers.get(exchange.getRequestURI().getPath());
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    if (out != null) os.write(out);
                }
            });
            server.start();
            servers.add(server);
        }
    }

    private static byte[] png() {
        Bitmap map = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @org.junit.Rule
    public org.junit.rules.TemporaryFolder storage = new org.junit.rules.TemporaryFolder();

    /** The media files folder (external storage on a phone) is a folder of this test. */
    @org.junit.Before
    public void mediaFolder() {
        com.baidu.input.pub.ResourceStrings2.uriTable = null; // as shipped, whatever an earlier test pointed it at
        com.baidu.input.pub.ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), false);
        com.baidu.input.pub.ResourceStrings2.fileNames[39] = storage.getRoot().getPath() + "/mm/";
        com.baidu.input.pub.ResourceStrings2.fileNames[54] = storage.getRoot().getPath() + "/mm2/";
    }

    @Test
    public void geoLocatesThePhoneShowsThePointsMapAndSendsItsLink() throws Exception {
        java.util.Map<String, byte[]> answers = new java.util.HashMap<String, byte[]>();
        answers.put("/sdk.php", "{\"content\":{\"point\":{\"x\":\"120.15\",\"y\":\"30.28\"}}}".getBytes());
        answers.put("/text/query", ("{\"url\":\"http://127.0.0.1:8765/map.png?\",\"paras\":\"center=1&zoom=15\","
                + "\"label\":\"West%20Lake\"}").getBytes(StandardCharsets.UTF_8));
        answers.put("/map.png", png());
        answers.put("/media/upload", "{\"status\":0,\"url\":\"http://127.0.0.1:8765/m/1\",\"code\":\"ab12\",\"width\":\"480\"}".getBytes());
        // The location server is reached through the WAP proxy (127.0.0.1 port 80), the text
        // and map servers of the address table at 127.0.0.1:8765.
        serve(answers, 80, 8765);
        Robolectric.setupContentProvider(WapApn.class, "telephony");
        System.setProperty("http.proxyHost", "127.0.0.1");
        onTheCell();

        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", (byte) 1));
        // The mode list: item 1 is "where I am".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        View save = activity.findViewById(R.id.rightbt);   // the page's save-and-share button
        for (int i = 0; i < 100 && !save.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            View page = ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0);
            page.draw(new android.graphics.Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
        }

        assertTrue(requests.toString(), requests.contains("POST " + com.baidu.input.pub.ResourceStrings2.uriTable[45]));
        assertTrue(requests.toString(), save.isEnabled());

        // Send: the place goes to the share server, its link to the keyboard.
        activity.findViewById(R.id.mm_left_button).performClick();
        for (int i = 0; i < 100 && lastMmBroadcast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Intent result = lastMmBroadcast();
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("http://127.0.0.1:8765/m/1", result.getStringExtra("url"));
        assertTrue("the place is sealed and sent", requests.contains("body /media/upload"));
        assertEquals(ImeMultiMediaActivity.strings[40], result.getStringExtra("til_str"));
        assertEquals(ImeMultiMediaActivity.strings[75] + "ab12", result.getStringExtra("verify_code"));
    }

    /** Runs the main looper until the activity has broadcast its result or 10 s pass. */
    private static Intent awaitMmBroadcast() throws InterruptedException {
        for (int i = 0; i < 100 && lastMmBroadcast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return lastMmBroadcast();
    }

    @Test
    public void aPickedPictureIsShownAndSentAsALink() throws Exception {
        java.util.Map<String, byte[]> answers = new java.util.HashMap<String, byte[]>();
        answers.put("/media/upload", "{\"status\":0,\"url\":\"http://127.0.0.1:8765/p/2\",\"code\":\"cd34\",\"width\":\"64\"}".getBytes());
        serve(answers, 8765);
        java.io.File picture = storage.newFile("picked.png");
        java.nio.file.Files.write(picture.toPath(), png());

        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", (byte) 2));
        // The mode list: item 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        View page = ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0);
        assertTrue("the picture is loaded", ((com.baidu.input.multimedia.MediaCallback) page).isLast());

        activity.findViewById(R.id.mm_left_button).performClick();
        Intent result = awaitMmBroadcast();
        assertTrue(requests.toString(), requested("POST /media/upload?type=16&img=1"));
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("http://127.0.0.1:8765/p/2", result.getStringExtra("url"));
        assertEquals(ImeMultiMediaActivity.strings[41], result.getStringExtra("til_str"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSentPicturesLinkOnTheStandInServesThePicture() throws Exception {
        java.io.File picture = storage.newFile("picked.png");
        java.nio.file.Files.write(picture.toPath(), png());
        try (com.baidu.StandIn standIn = new com.baidu.StandIn().point()) {
            ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                    ImeMultiMediaActivity.class).putExtra("type", (byte) 2));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            activity.findViewById(R.id.mm_left_button).performClick();
            String url = awaitMmBroadcast().getStringExtra("url");

            assertTrue(url, url.startsWith(standIn.base + "m/"));
            byte[] served;
            try (InputStream in = new java.net.URL(url).openStream()) {
                served = in.readAllBytes();
            }
            Bitmap shown = android.graphics.BitmapFactory.decodeByteArray(served, 0, served.length);
            assertTrue("the link serves a picture", shown != null && shown.getWidth() > 0);
        }
    }

    @Test
    public void aDrawingIsSentAsALink() throws Exception {
        drawAndSend((byte) 5);
    }

    @Test
    public void aHandwrittenMessageIsSentAsALink() throws Exception {
        drawAndSend((byte) 6);
    }

    private ImeMultiMediaActivity drawOn(byte type, String answer) throws Exception {
        java.util.Map<String, byte[]> answers = new java.util.HashMap<String, byte[]>();
        answers.put("/media/upload", answer.getBytes());
        serve(answers, 8765);
        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", type));
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0);
        assertTrue(page instanceof com.baidu.input.multimedia.graffiti.GrafView);

        // A stroke across the board.
        long t = android.os.SystemClock.uptimeMillis();
        float x = page.getWidth() / 4f, y = page.getHeight() / 3f;
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x + i * 10, y + i * 5, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, x + 100, y + 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        return activity;
    }

    private void drawAndSend(byte type) throws Exception {
        ImeMultiMediaActivity activity = drawOn(type,
                "{\"status\":0,\"url\":\"http://127.0.0.1:8765/g/3\",\"code\":\"ef56\",\"width\":\"320\"}");
        activity.findViewById(R.id.mm_left_button).performClick();
        Intent result = awaitMmBroadcast();
        assertTrue(requests.toString(), requested("POST /media/upload?type="));
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("http://127.0.0.1:8765/g/3", result.getStringExtra("url"));
    }

    @Test
    public void theConfirmButtonSharesADrawingsLink() throws Exception {
        ImeMultiMediaActivity activity = drawOn((byte) 5,
                "{\"status\":0,\"url\":\"http://127.0.0.1:8765/g/7\",\"code\":\"mn34\",\"width\":\"320\"}");
        activity.findViewById(R.id.rightbt).performClick();
        Intent share = null;
        for (int i = 0; i < 100 && share == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null) share = next;
        }
        assertEquals(ImeUserExperienceActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("http://127.0.0.1:8765/g/7" + ImeMultiMediaActivity.strings[75] + "mn34"));
        assertEquals(null, lastMmBroadcast());
    }

    /** The button of the screen that shows the label. */
    private static Button labelled(View root, String label) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(label)
                && root.getVisibility() == View.VISIBLE)
            return (Button) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                Button found = labelled(((android.view.ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aVoiceNoteIsRecordedAndSentAsALink() throws Exception {
        java.util.Map<String, byte[]> answers = new java.util.HashMap<String, byte[]>();
        answers.put("/media/upload", "{\"status\":0,\"url\":\"http://127.0.0.1:8765/s/4\",\"code\":\"gh78\",\"width\":\"0\"}".getBytes());
        serve(answers, 8765);
        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", (byte) 3));
        View root = activity.getWindow().getDecorView();
        String[] strings = ImeMultiMediaActivity.strings;

        labelled(root, strings[29]).performClick();   // record
        // The host's recorder writes no sound: the recording's bytes are put in its file.
        Object recorder = org.robolectric.util.ReflectionHelpers.getField(
                ((android.view.ViewGroup) activity.findViewById(R.id.media_view)).getChildAt(0), "recorder");
        String file = ((com.baidu.input.multimedia.VoiceRecorder) recorder).getFilePath();
        java.nio.file.Files.write(new java.io.File(file).toPath(), new byte[2000]);
        labelled(root, strings[54]).performClick();   // stop
        labelled(root, strings[9]).performClick();    // send

        Intent result = awaitMmBroadcast();
        assertTrue(requests.toString(), requested("POST /media/upload?type=17&img=0"));
        assertEquals(1, result.getByteExtra("result", (byte) 0));
        assertEquals("http://127.0.0.1:8765/s/4", result.getStringExtra("url"));
        assertEquals(strings[42], result.getStringExtra("til_str"));
    }

    @Test
    public void theConfirmButtonSharesAPickedPicturesLink() throws Exception {
        java.util.Map<String, byte[]> answers = new java.util.HashMap<String, byte[]>();
        answers.put("/media/upload", "{\"status\":0,\"url\":\"http://127.0.0.1:8765/p/5\",\"code\":\"ij90\",\"width\":\"64\"}".getBytes());
        serve(answers, 8765);
        java.io.File picture = storage.newFile("picked.png");
        java.nio.file.Files.write(picture.toPath(), png());
        ImeMultiMediaActivity activity = start(new Intent(RuntimeEnvironment.getApplication(),
                ImeMultiMediaActivity.class).putExtra("type", (byte) 2));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Button confirm = activity.findViewById(R.id.rightbt);
        assertTrue("enabled once the picture is loaded", confirm.isEnabled());

        confirm.performClick();
        Intent share = null;
        for (int i = 0; i < 100 && share == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null) share = next;
        }
        assertEquals(ImeUserExperienceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(9, share.getByteExtra("key", (byte) 0));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("http://127.0.0.1:8765/p/5" + ImeMultiMediaActivity.strings[75] + "ij90"));
        assertEquals(null, lastMmBroadcast());
    }

    /** Binds 127.0.0.1:port, waiting up to 30 s while another test run holds the port. */
    static HttpServer bind(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (i >= 300) throw e;
                Thread.sleep(100);
            }
        }
    }
}
