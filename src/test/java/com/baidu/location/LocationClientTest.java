package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The location client the location page uses: the phone's cell becomes a query that is posted to
 * the location server, and the server's answer reaches the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
    private HttpServer server;
    private final List<String> forms = new ArrayList<String>();
    private final List<String> requestLines = new ArrayList<String>();

    /** The operator's preferred APN, as the telephony provider answers it. */
    public static class ApnProvider extends ContentProvider {
        static String apn = "cmwap";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"apn"});
            cursor.addRow(new Object[]{apn});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void serve(int port, String answer) throws Exception {
        server = bind(port);
        server.createContext("/", exchange -> {
            requestLines.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try (InputStream in = exchange.getRequestBody()) {
                forms.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        if (server != null) server.stop(0);
    }

    private static String field(String form, String name) throws Exception {
        for (String pair : form.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return null;
    }

    /** Runs the main looper until the callback has answers or 10 s pass. */
    private static void waitFor(List<String> answers) throws InterruptedException {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theCellIsPostedToTheLocationServerAndItsAnswerReachesTheCallback() throws Exception {
        // A WAP connection: the request goes through the operator's proxy, which the platform
        // names; here that proxy is the test's server on 127.0.0.1 (port 80, the one the client
        // uses for it), so no other address is reached.
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
        System.setProperty("http.proxyHost", "127.0.0.1");
        String answer = "{\"content\":{\"point\":{\"x\":\"120.15\",\"y\":\"30.28\"}},\"result\":{\"error\":\"161\"}}";
        serve(80, answer);

        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkOperator("46000");
        LocationClient client = new LocationClient(context);
        client.updateLocationData("bd09ll");
        client.updateScanData("input");
        // The page's choice without GPS (the host here refuses the GPS status listener the GPS
        // path adds, as SDK 31+ does for apps targeting it).
        client.disableBackground();
        List<String> answers = new ArrayList<String>();
        client.addCallback(answers::add);
        client.start();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 22136);
        shadowOf(phone).setCellLocation(cell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(0, client.getLocation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        waitFor(answers);

        assertEquals(answer, answers.get(0));
        assertEquals("POST http://loc.map.example/sdk.php", requestLines.get(0));
        String bloc = field(forms.get(0), "bloc");
        assertTrue(bloc, bloc.endsWith("|tp=2"));
        String query = new String(Base64.decode(bloc.substring(0, bloc.length() - 5), Base64.DEFAULT), "UTF-8");
        assertTrue(query, query.startsWith("&cl=460|0|4660|22136&clt=460|0|4660|22136|"));
        assertTrue(query, query.contains("&addr=detail&coor=bd09ll&os=android&prod=input"));
        client.stop();
    }

    private LocationClient startedClient(List<String> answers) {
        Context context = RuntimeEnvironment.getApplication();
        LocationClient client = new LocationClient(context);
        client.disableBackground();
        client.addCallback(answers::add);
        client.start();
        return client;
    }

    private static android.net.wifi.ScanResult ap(String bssid, int level) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScanResultsGoStrongestFirstWithoutColonsAndWithoutSilentOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager wifi = context.getSystemService(android.net.wifi.WifiManager.class);
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(
                ap("00:11:22:33:44:55", -80), ap("aa:bb:cc:dd:ee:ff", -40), ap("01:02:03:04:05:06", 0)));
        LocationClient client = startedClient(new ArrayList<String>());
        context.sendBroadcast(new android.content.Intent("android.net.wifi.SCAN_RESULTS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        LocationRequester engine = org.robolectric.util.ReflectionHelpers.getField(client, "engine");
        String bloc = engine.getLastResult();
        String query = new String(Base64.decode(bloc.substring(0, bloc.length() - 5), Base64.DEFAULT), "UTF-8");
        assertTrue(query, query.startsWith("&cl=0|0|0|0&wf=aabbccddeeff;40;|001122334455;80;&addr="));
        client.stop();
    }

    @Test
    public void anUnreachableServerIsAnsweredWithInternetException() throws Exception {
        // The WAP proxy on 127.0.0.1 where nothing listens.
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
        System.setProperty("http.proxyHost", "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkOperator("46000");
        List<String> answers = new ArrayList<String>();
        LocationClient client = startedClient(answers);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 22136);
        shadowOf(phone).setCellLocation(cell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        client.getLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        waitFor(answers);

        assertEquals("InternetException", answers.get(0));
        client.stop();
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
