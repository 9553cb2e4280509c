/*
 * Wraps the JDK HttpServer so tests can register fixed responses by path and build URLs to them.
 * The server starts in the constructor and stops on close, so it is used in try-with-resources.
 */
package com.cyrevik.kissass_anbya2;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A loopback HTTP server for tests: serves fixed bodies at paths, on a free port of 127.0.0.1. */
public class LoopbackServer implements AutoCloseable {

    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    public LoopbackServer serve(String path, String contentType, byte[] body) {
        // Contexts match by path prefix, and a request no context matches gets a 404, which is how
        // the tests' missing paths fail.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length is known up front, so the response carries a Content-Length, and
            // closing the body stream completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public LoopbackServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
