package com.baidu;

import com.baidu.input.pub.ResourceStrings2;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The stand-in server of stubs/server, started as the README starts it (the JDK's single-file
 * launch) on a free port of 127.0.0.1, and the app's address table pointed at it.
 */
public final class StandIn implements AutoCloseable {
    public final String base;
    private final Process process;

    /** Starts the server and waits, bounded (90 s: it is compiled first), until it answers. */
    public StandIn() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/StandInServer.java", String.valueOf(port), "stubs/server/data")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        base = "http://127.0.0.1:" + port + "/";
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "active/time").openConnection();
                c.setConnectTimeout(1000);
                if (c.getResponseCode() == 200) break;
            } catch (java.io.IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new AssertionError("the stand-in server did not start", notYet);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Points every entry of the loaded address table at this server instead of 127.0.0.1:8765. */
    public StandIn point() {
        for (int i = 0; i < ResourceStrings2.uriTable.length; i++) {
            ResourceStrings2.uriTable[i] = ResourceStrings2.uriTable[i].replace("http://127.0.0.1:8765/", base);
        }
        return this;
    }

    /** Stops the server and waits (bounded, 10 s) until it has ended, so its ports (UDP 4040) are free again. */
    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
