/*
 * Runs an HTTP server on a free loopback port. For each request it records the path, the body and
 * selected headers, waits delayMs, then answers with the status, body and request id set for that
 * path. answer stores answers under /api/v1/claims/ plus the call name, and requests filters the
 * record the same way. A path with no answer gets 200 with an empty body. Tests call answer before
 * the client sends, and close stops the server at once.
 */
package com.lorvaria.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Plays the claim API in-process: answers each path as it was told and records every request. */
final class FakeApi implements AutoCloseable {
    /**
     * client() sends this as the server key, and tests compare it with the Authorization header.
     */
    static final String KEY = "server-key-0123456789abcdef0123456789";

    record Request(String path, String body, String authorization, String serverId, String testMode, String requestKey) { }

    private record Answer(int status, String body, String requestId) { }

    final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * volatile, so a delay set on the test thread is seen by the server's handler thread.
     */
    volatile long delayMs;

    FakeApi() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    LorvaRiaClient client() {
        return LorvaRiaClient.builder().baseUrl(url()).apiKey(KEY).serverId(7).testMode(true).build();
    }

    void answer(final String call, final int status, final String body, final String requestId) {
        answers.put("/api/v1/claims/" + call, new Answer(status, body, requestId));
    }

    void answer(final String call, final String body) {
        answer(call, 200, body, null);
    }

    List<Request> requests(final String call) {
        // Streaming a synchronized list needs its lock held by hand, since handler threads may add
        // requests while a test reads.
        synchronized (requests) {
            return requests.stream().filter(request -> request.path().equals("/api/v1/claims/" + call)).toList();
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final var headers = exchange.getRequestHeaders();
        requests.add(new Request(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
            headers.getFirst("Authorization"), headers.getFirst("X-Server-Id"), headers.getFirst("X-Test-Mode"),
            headers.getFirst("Idempotency-Key")));
        try {
            Thread.sleep(delayMs);
        } catch (final InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        final Answer answer = answers.getOrDefault(path, new Answer(200, "", null));
        if (answer.requestId() != null) {
            exchange.getResponseHeaders().add("X-Request-Id", answer.requestId());
        }
        final byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked, so an
        // empty answer sends no body.
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
