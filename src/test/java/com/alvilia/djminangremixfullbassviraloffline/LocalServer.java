package com.alvilia.djminangremixfullbassviraloffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests: /track.mp3 is audio, /page.html is a web
 * page, anything else is 404. beforeBody runs once the headers of a reply are out.
 */
final class LocalServer implements AutoCloseable {
    /**
     * The bytes served for /track.mp3; tests compare the downloaded file and TOTAL_BYTES against
     * it.
     */
    static final byte[] TRACK = "not really an mp3, but bytes all the same".getBytes();

    /**
     * Counts every request; FileDownloaderTest expects 0 when an existing file is kept.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's thread, hence volatile; the default does
     * nothing.
     */
    volatile Runnable beforeBody = () -> { };
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 makes the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /page.html and every unknown path get the same HTML body; only the status code tells
            // them apart.
            byte[] body = path.equals("/track.mp3") ? TRACK : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/track.mp3") ? "audio/mpeg" : "text/html");
            // /track.mp3 and /page.html answer 200, any other path 404; the length argument fixes
            // Content-Length to the body size.
            exchange.sendResponseHeaders(path.equals("/track.mp3") || path.equals("/page.html") ? 200 : 404, body.length);
            // Runs after the headers are sent and before any body byte, so a client has already
            // started reading when it runs.
            beforeBody.run();
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        // The port is read from the bound address, since the server chose it at creation.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
