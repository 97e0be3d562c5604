/*
 * Serves fixed HTTP answers from the JDK's HttpServer on a fixed local port: a status page whose
 * code and body a test can change, a playlist built for each folder that asks for one, and a wav
 * file read from the assets. Tests open it in try-with-resources so close stops it. Because the
 * port is fixed, a second instance can't bind while one is running.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * The web the track data points at, on 127.0.0.1:8765: each screen's web file
 * (/AudioN/evening.wav, a tone), its web playlist (/AudioN/more.m3u, listing that file and the live
 * stream) and the live stream's status page (/7.html, set by the test). While a test holds the
 * gate, a web file's answer waits for it.
 */
public class TestServer implements AutoCloseable {
    public static final String BASE = "http://127.0.0.1:8765/";
    /**
     * These three fields are volatile because tests set them on the test thread while the handler
     * reads them on the server's threads.
     */
    public volatile int statusCode = 200;
    public volatile String statusPage = "<html><body>12,1,30,100,20,128,Night Songs</body></html>";
    /**
     * When null, web file answers are sent at once.
     */
    public volatile CountDownLatch gate;
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (path.equals("/7.html")) {
            code = statusCode;
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            body = statusPage.getBytes("UTF-8");
        } else if (path.endsWith("/more.m3u")) {
            // Keeps the folder with its slashes, e.g. /Audio591612/more.m3u gives /Audio591612/;
            // substring(1) then drops the leading slash before it is appended to BASE.
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            body = ("#EXTM3U\n#EXTINF:1,Evening Tone\n" + BASE + folder.substring(1) + "evening.wav\n"
                    + "#EXTINF:-1,Live Radio\n" + BASE + "live\n").getBytes("UTF-8");
        } else if (path.endsWith("/evening.wav")) {
            // The handler thread waits here until the test counts the latch down, which holds the
            // download open for as long as the test needs.
            if (gate != null) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // Every folder's web file answers with the same bytes, screen 591612's morning.wav.
            body = Files.readAllBytes(Paths.get("src/main/assets/Audio591612/playlist_1030964_879380_591612/morning.wav"));
        } else {
            code = 404;
            body = new byte[0];
        }
        // HttpServer takes -1 to mean no body and 0 to mean a chunked body of unknown length, so
        // an empty body must be sent with -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
