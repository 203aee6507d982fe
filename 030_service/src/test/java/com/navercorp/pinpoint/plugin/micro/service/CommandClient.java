/*
 * Gives tests a single static helper that turns a command-server request into status and body
 * text, retrying while the server is not yet listening.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.SimpleMicroServiceHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Calls the local command server the plug-in started (port 54199, or the next free one). */
public final class CommandClient {

    private CommandClient() {
    }

    /** "code body" of GET http://127.0.0.1:port/pathAndQuery, waiting up to 10 s for the server to come up */
    public static String get(String pathAndQuery) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The port is looked up on every attempt, because the server may have settled on a
            // port other than 54199.
            int port = SimpleMicroServiceHttpServer.getInstance(54199).getPort();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + pathAndQuery).openConnection();
                int code = c.getResponseCode();
                // For 4xx and 5xx answers the body comes from the error stream, which may be null;
                // the in != null check then yields an empty body, for example "404 ".
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; in != null && (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                    }
                    return code + " " + out.toString("UTF-8");
                }
            } catch (IOException e) {
                // Only IOExceptions are retried, every 100 ms, so about a hundred attempts fit
                // before the last exception is rethrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
