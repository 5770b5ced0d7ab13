package com.daltalix.bestcoverjfla;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on 127.0.0.1 (a free port) for the tests: serves fixed bodies by path, so
 * playlists, status pages and audio files are fetched over real HTTP.
 */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Serves body at path with the given status and content type. */
    LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
        // Each path once: HttpServer refuses a second context for the same path.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // For HttpServer, -1 means no body and 0 means chunked of unknown length, so an empty
            // body must send -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LocalHttpServer serve(String path, int status, String contentType, String body) {
        // UTF-8 bytes, so the declared length counts bytes, not characters.
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The full address of path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Does not wait for open exchanges to finish.
        server.stop(0);
    }
}
