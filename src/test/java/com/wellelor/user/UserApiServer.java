package com.wellelor.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.input.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The user API server, on 127.0.0.1 only. The screens post to the address the table names for
 * ApiRequestTask (uri entry 43); while this server is open every HTTP request of the JVM goes to it as to a
 * proxy, so it receives the request under that address and nothing leaves this machine.
 */
final class UserApiServer implements AutoCloseable {

    /** The request line's target and the body of each request, in order. */
    final List<String> targets = new CopyOnWriteArrayList<String>();
    final List<String> bodies = new CopyOnWriteArrayList<String>();

    private final HttpServer server;
    private final ProxySelector previous = ProxySelector.getDefault();
    private volatile int status = 200;
    private volatile String reply = "";

    UserApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            targets.add(exchange.getRequestURI().toString());
            bodies.add(body.toString(StandardCharsets.UTF_8));
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The next replies: HTTP status and body. */
    UserApiServer answer(int status, String reply) {
        this.status = status;
        this.reply = reply;
        return this;
    }

    /** Runs the main looper until the condition holds (TestHost.waitFor), then once more. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestHost.waitFor(condition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
