package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.VoiceKeyboard;
import com.baidu.input.pub.ResourceStrings2;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice input with the built-in engine (the default, "baidu"), from the voice key (function key
 * 72, as the candidate bar's voice slot presses it): the microphone gives a second of speech and
 * then silence, the speech front end (stubs/native/voicefrontend.c) cuts it, the client posts it
 * to the address table's voice entry, and the text the server recognized is typed into the field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltInVoiceInputTest {

    private HttpServer server;

    @After
    public void stop() {
        ShadowAudioRecord.clearSource();
        if (server != null) server.stop(0);
    }

    @Test
    public void theVoiceKeyTypesWhatTheServerRecognizedOnce() throws Exception {
        // The voice server: every packet of a sentence is taken; the last (negative idx) is answered
        // with the sentence's text.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/voice/input", exchange -> {
            String answer;
            try {
                JSONObject request = DataPosterTest.jsonPart(exchange.getRequestBody().readAllBytes());
                String sn = request.getString("glb");
                int idx = request.getInt("idx");
                answer = idx > 0
                        ? "{\"result\":{\"sn\":\"" + sn + "\",\"idx\":" + idx + ",\"err_no\":0}}"
                        : "{\"sn\":\"" + sn + "\",\"idxs\":[{\"result\":{\"idx\":1,\"err_no\":0,\"res_type\":3},"
                                + "\"content\":{\"item\":[\"\u4f60\u597d\u4e16\u754c\",\"\u4f60\u597d\u89c6\u754c\"]}}]}";
            } catch (Exception e) {
                answer = e.toString();
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        VoiceKeyboard.speakASecond();

        VoiceKeyboard keyboard = new VoiceKeyboard();
        ResourceStrings2.uriTable[14] = "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/input";

        keyboard.pressVoiceKey();

        assertNotNull("the voice panel shows", keyboard.panel());
        assertEquals("\u4f60\u597d\u4e16\u754c", keyboard.waitForText());
    }

    @Test
    public void withOnlySilenceNothingIsPostedOrTypedAndVoiceInputHearsNoSpeech() throws Exception {
        final List<String> posted = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        VoiceKeyboard keyboard = new VoiceKeyboard();
        ResourceStrings2.uriTable[14] = "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/input";

        keyboard.pressVoiceKey();

        // The microphone of the test host gives silence: the voice input's listener hears the error.
        Object listener = ReflectionHelpers.getField(keyboard.ime.imeController.inputSession, "listener");
        for (int i = 0; i < 200 && (int) ReflectionHelpers.getField(listener, "errorCode") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(VoiceRecognitionClient.ERROR_CLIENT_NO_SPEECH, (int) ReflectionHelpers.getField(listener, "errorCode"));
        assertEquals("", keyboard.field.getText().toString());
        assertEquals(List.of(), posted);
    }
}
