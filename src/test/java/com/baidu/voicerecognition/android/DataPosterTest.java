package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.input.pub.ResourceStrings2;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

/**
 * The voice client's upload: recorded audio goes to the voice server of the address table, and
 * the recognized text comes back as the client's result and its status events. (The poster is fed
 * the audio directly, as VoiceRecognitionClient feeds it what the speech front end cuts.)
 */
@RunWith(RobolectricTestRunner.class)
public class DataPosterTest {
    private static final int EVENT_FINISHED = 65538;

    private HttpServer server;
    private final List<byte[]> bodies = new ArrayList<byte[]>();
    private volatile int status = 200;
    private volatile String reply;
    /** When set, the reply to a body: its %s is the sn ("glb") of the request. */
    private volatile String replyForSn;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void startServer() throws Exception {
        server = bind(8765);
        server.createContext("/voice/input", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(in.readAllBytes());
            }
            String answer = reply;
            if (replyForSn != null) {
                try {
                    answer = String.format(replyForSn, jsonPart(bodies.get(bodies.size() - 1)).getString("glb"));
                } catch (Exception e) {
                    answer = e.toString();
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The poster BuiltInRecognizer's config gives: multi-sentence input to uriTable[14]. */
    private DataPoster poster() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(context, false);
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(592);
        config.setSampleRate(8000);
        config.setInputUrl(ResourceStrings2.uriTable[14]);
        config.setSpeechMode(1);
        DataPoster poster = new DataPoster(context, config);
        poster.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });
        return poster;
    }

    /** Runs the main looper until an event other than the progress ones (6553x) or 10 s pass. */
    private int lastEvent() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int e : events)
                if (e == EVENT_FINISHED || e < 65536 || e > 65539) return e;
            Thread.sleep(50);
        }
        return -1;
    }

    private static byte[] pcm(int n) {
        byte[] audio = new byte[n];
        for (int i = 0; i < n; i++) audio[i] = (byte) (i * 7);
        return audio;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The JSON part of a posted body: zlib data whose two-byte header was replaced by "u{". */
    static JSONObject jsonPart(byte[] body) throws Exception {
        byte[] boundary = "\r\n----BD**VR++LIB\r\n".getBytes();
        int start = indexOf(body, boundary, 0) + boundary.length;
        int end = indexOf(body, boundary, start);
        byte[] part = Arrays.copyOfRange(body, start, end);
        assertEquals('u', part[0]);
        assertEquals('{', part[1]);
        part[0] = 0x78;
        part[1] = (byte) 0x9c;
        Inflater inflater = new Inflater();
        inflater.setInput(part);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        while (!inflater.finished()) json.write(chunk, 0, inflater.inflate(chunk));
        return new JSONObject(json.toString("UTF-8"));
    }

    @Test
    public void theLastAudioPacketIsPostedAndTheServersTextBecomesTheResult() throws Exception {
        reply = "{\"result\":{\"sn\":\"s\",\"idx\":-1,\"err_no\":0,\"corpus_no\":6071,\"res_type\":3},"
                + "\"content\":{\"item\":[\"\u4f60\u597d\",\"\u62df\u597d\"]}}";
        DataPoster poster = poster();
        byte[] audio = pcm(1600);

        poster.postData(audio, false, false, true);

        assertEquals(EVENT_FINISHED, lastEvent());
        assertEquals(Arrays.asList("\u4f60\u597d", "\u62df\u597d"), poster.getResult().values);
        assertEquals("6071", poster.getCorpusNo());

        byte[] body = bodies.get(0);
        assertTrue("the audio travels as the second part", indexOf(body, audio, 0) > 0);
        JSONObject json = jsonPart(body);
        assertEquals("-1", json.getString("idx"));
        assertEquals("592", json.getString("pdt"));
        assertEquals("101", json.getString("ptc"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), json.getString("app"));
    }

    @Test
    public void aServerErrorStatusEndsTheSessionWithAnError() throws Exception {
        status = 500;
        reply = "busy";
        DataPoster poster = poster();
        poster.postData(pcm(1600), false, false, true);
        assertEquals(262145, lastEvent());
    }

    @Test
    public void aReplyThatIsNoJsonEndsTheSessionWithTheBadReplyError() throws Exception {
        reply = "<html>not json</html>";
        DataPoster poster = poster();
        poster.postData(pcm(1600), false, false, true);
        assertEquals(262148, lastEvent());
    }

    @Test
    public void anUnreachableServerEndsTheSessionWithTheNetworkError() throws Exception {
        server.stop(0);
        DataPoster poster = poster();
        poster.postData(pcm(1600), false, false, true);
        assertEquals(262146, lastEvent());
    }

    @Test
    public void aMultiIndexReplyGivesEachSegmentsAlternativesAsCandidates() throws Exception {
        replyForSn = "{\"sn\":\"%s\",\"idxs\":[{\"result\":{\"idx\":-1,\"err_no\":0,\"res_type\":3},"
                + "\"content\":{\"item\":[\"\u5317\u4eac\",\"\u80cc\u666f\"]}}]}";
        DataPoster poster = poster();
        poster.postData(pcm(1600), false, false, true);

        assertEquals(EVENT_FINISHED, lastEvent());
        List<List<Candidate>> candidates = poster.getCandidates();
        assertEquals(1, candidates.size());
        assertEquals("\u5317\u4eac", candidates.get(0).get(0).getWord());
        assertEquals("\u80cc\u666f", candidates.get(0).get(1).getWord());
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
