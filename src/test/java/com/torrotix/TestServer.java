/*
 * Runs a local HTTP or HTTPS server for tests that stores every request it gets and answers with a
 * scripted status code. The constructor binds and starts it at once, url() gives the base address
 * to hand to the client under test, and close() stops it; tests read requests afterwards to check
 * what was sent.
 */
package com.torrotix;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 for tests: records each request and answers it with the next of the
 * given statuses (the last one repeats; 200 when none).
 */
public class TestServer implements AutoCloseable {

    public record Request(String method, String uri, Headers headers, byte[] body) {
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    private final int[] statuses;

    public TestServer(HttpServer server, int... statuses) throws IOException {
        this.server = server;
        this.statuses = statuses;
        // Port 0 lets the system pick a free port, read back in url(); the server handed in must
        // not be bound yet.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public TestServer(int... statuses) throws IOException {
        this(HttpServer.create(), statuses);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
        // The request is added first, so size is at least 1; with statuses 500, 500, 200 the first
        // three requests get 500, 500, 200 and a fourth gets index min(4, 3) - 1 = 2, so 200
        // again.
        int status = statuses.length == 0 ? 200 : statuses[Math.min(requests.size(), statuses.length) - 1];
        byte[] body = ("answer " + status).getBytes();
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
