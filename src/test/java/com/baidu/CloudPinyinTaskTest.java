package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.baidu.input.ime.AssociationPopup;
import com.baidu.input.pub.ImeGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Cloud candidates for the typed pinyin: over HTTP to uriTable[11] on a mobile network with the
 * dictionary loaded, otherwise as a UDP packet to uriTable[12]'s host, port 4040.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPinyinTaskTest {
    private ImeService ime;

    @Before
    public void startTheService() {
        TestHost.signApp();
        ReflectionHelpers.setStaticField(NetworkRequest.class, "appContext", null);
        ime = Robolectric.buildService(ImeService.class).create().get();
        // The package of the editor being typed into, as onStartInput leaves it.
        ImeGlobals.hintText = "com.example.chat";
        ImeGlobals.isDictLoaded = true;
    }

    /** The server's reply for input, offering candidate for count input letters. */
    static String reply(String candidate, int count) {
        return "{\"status\":\"T\",\"errno\":\"0\",\"errmsg\":\"\",\"result\":[[\"" + candidate + "\","
                + count + "]]}";
    }

    /** Types input through the association popup and waits (bounded) for the cloud candidate. */
    private String typeAndWaitForCloudCandidate(String input) throws Exception {
        AssociationPopup popup = new AssociationPopup(ime, ime.imeController);
        popup.setInput(input, new String[] {input});
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ImeGlobals.commitString.index == -18) {
                return ImeGlobals.commitString.value;
            }
            if (ImeGlobals.cursorMode == -1) {
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void onAMobileNetworkTheCloudCandidateComesOverHttp() throws Exception {
        ImeGlobals.upgradeStatus = 1;
        try (NetTestServer server = new NetTestServer((r, ex) -> NetTestServer.reply(ex, 200,
                "text/plain", reply("\\u4f60\\u597d", 5).getBytes(StandardCharsets.US_ASCII)))) {
            assertEquals("你好", typeAndWaitForCloudCandidate("nihao"));
            NetTestServer.Request sent = server.next("/cloud/pinyin", 1);
            assertNotNull(sent);
            String query = URLDecoder.decode(sent.uri.substring(sent.uri.indexOf('?') + 1), "UTF-8");
            assertTrue(query, query.startsWith("input=nihao&inputtype=py&"));
            assertTrue(query, query.contains("&resultcoding=unicode&"));
            assertTrue(query, query.endsWith("&appid=com.example.chat"));
        }
    }

    @Test
    public void onWifiTheCloudCandidateComesOverUdp() throws Exception {
        ImeGlobals.upgradeStatus = 3;
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4040))) {
            server.setSoTimeout(10000);
            String[] query = new String[1];
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                    server.receive(in);
                    query[0] = decodeQuery(Arrays.copyOf(in.getData(), in.getLength()));
                    byte[] out = packet(reply("你好", 5).getBytes(StandardCharsets.UTF_8));
                    server.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (Exception e) {
                    query[0] = e.toString();
                }
            });
            answer.start();
            assertEquals("你好", typeAndWaitForCloudCandidate("nihao"));
            answer.join(10000);
            assertTrue(query[0], query[0].startsWith("input=nihao\tinputtype=py\t"));
            assertTrue(query[0], query[0].endsWith("\tappid=com.example.chat"));
        }
    }

    @Test
    public void aReplyCountingOtherLettersThanTypedIsDropped() throws Exception {
        ImeGlobals.upgradeStatus = 1;
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) -> NetTestServer.reply(ex, 200,
                "text/plain", reply("\\u4f60", 2).getBytes(StandardCharsets.US_ASCII)))) {
            new CloudPinyinTask(replies).request("nihao");
            NetTestServer.Replies.Reply reply = replies.next(10);
            assertEquals(36, reply.type);
            assertNull(reply.results);
        }
    }

    @Test
    public void nineKeyDigitsGoAsT9AndTheirReplyIsNotCounted() throws Exception {
        ImeGlobals.upgradeStatus = 1;
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (NetTestServer server = new NetTestServer((r, ex) -> NetTestServer.reply(ex, 200,
                "text/plain", reply("\\u4f60\\u597d", 99).getBytes(StandardCharsets.US_ASCII)))) {
            new CloudPinyinTask(replies).request("64,426");
            assertArrayEquals(new String[] {"T", "64,426", "你好"}, replies.next(10).results);
            String query = URLDecoder.decode(server.next("/cloud/pinyin", 1).uri, "UTF-8");
            assertTrue(query, query.contains("?input=64,426&inputtype=t9py&"));
        }
    }

    @Test
    public void aUdpServerThatDoesNotAnswerGivesNoCandidate() throws Exception {
        ImeGlobals.upgradeStatus = 3;
        NetTestServer.Replies replies = new NetTestServer.Replies();
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4040))) {
            new CloudPinyinTask(replies).request("nihao");
            NetTestServer.Replies.Reply reply = replies.next(10);
            assertEquals(36, reply.type);
            assertNull(reply.results);
        }
    }

    /** Checks the packet's frame (version, checksum of the masked bytes, length) and unmasks it. */
    static String decodeQuery(byte[] p) {
        assertEquals(1, p[0]);
        assertEquals(1, p[1]);
        int length = ((p[10] & 0xff) << 8) | (p[11] & 0xff);
        assertEquals(p.length - 12, length);
        byte[] sum = new byte[4];
        for (int i = 0; i < length; i++) {
            sum[i % 4] ^= p[12 + i];
        }
        assertTrue(Arrays.equals(sum, Arrays.copyOfRange(p, 6, 10)));
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            text[i] = (byte) (p[12 + i] ^ 0xAD);
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    /** A reply packet: 12 header bytes with the length at 10-11, then the masked text. */
    static byte[] packet(byte[] text) {
        byte[] out = new byte[12 + text.length];
        out[0] = 1;
        out[1] = 1;
        out[10] = (byte) (text.length >> 8);
        out[11] = (byte) text.length;
        for (int i = 0; i < text.length; i++) {
            out[12 + i] = (byte) (text[i] ^ 0xAD);
        }
        return out;
    }
}
