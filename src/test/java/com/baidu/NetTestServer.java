package com.baidu;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The address table's server (http://127.0.0.1:8765/) for one test: it records each request and
 * answers it with what the test's Answer gives. Bounded: close() stops it at once.
 */
public final class NetTestServer implements AutoCloseable {

    /** One request as it arrived: method, path with query, and body. */
    public static final class Request {
        final String method;
        final String uri;
        final byte[] body;
        final Headers headers;

        Request(String method, String uri, byte[] body, Headers headers) {
            this.method = method;
            this.uri = uri;
            this.body = body;
            this.headers = headers;
        }

        String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }
    }

    public interface Answer {
        /** Answers one request; status and body are written by reply(). */
        void answer(Request request, HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public NetTestServer(Answer answer) throws Exception {
        HttpServer s = null;
        // Another test run may hold the port for a moment: wait for it, bounded.
        for (int tries = 0; s == null; tries++) {
            try {
                s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (tries >= 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server = s;
        server.createContext("/", exchange -> {
            try {
                Request request = new Request(exchange.getRequestMethod(),
                        exchange.getRequestURI().toString(), readAll(exchange.getRequestBody()),
                        exchange.getRequestHeaders());
                requests.add(request);
                answer.answer(request, exchange);
            } finally {
                exchange.close();
            }
        });
        // Each exchange on its own thread, so one held answer does not hold back the next request.
        server.setExecutor(executor);
        server.start();
    }

    /** Writes one reply with the given status, content type and body. */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The next request whose path starts with prefix, waiting at most seconds; null if none came. */
    Request next(String prefix, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            long left = end - System.nanoTime();
            Request r = requests.poll(Math.max(left, 0), TimeUnit.NANOSECONDS);
            if (r == null || r.path().startsWith(prefix)) {
                return r;
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A UiCallback that keeps each reply (request type and results) for the test to wait on. */
    static final class Replies implements UiCallback {
        static final class Reply {
            final int type;
            final String[] results;

            Reply(int type, String[] results) {
                this.type = type;
                this.results = results;
            }
        }

        private final LinkedBlockingQueue<Reply> replies = new LinkedBlockingQueue<>();

        @Override
        public void toUI(int requestType, String[] results) {
            replies.add(new Reply(requestType, results));
        }

        /** The next reply, waiting at most seconds; fails the test when none comes. */
        Reply next(int seconds) throws InterruptedException {
            Reply r = replies.poll(seconds, TimeUnit.SECONDS);
            if (r == null) {
                throw new AssertionError("no reply within " + seconds + " s");
            }
            return r;
        }

        /** The next reply within seconds, or null. */
        Reply poll(int seconds) throws InterruptedException {
            return replies.poll(seconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
