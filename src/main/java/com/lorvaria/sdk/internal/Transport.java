/*
 * Sends each claim API call as one JSON POST to the base URL plus a path, with the key, server id,
 * test flag and a per-request key as headers. A 2xx answer is parsed into a map by Json.parse. Any
 * other status becomes a LorvaRiaException built from the body's "message" field, the status and
 * the X-Request-Id header, and an I/O failure becomes one that wraps its cause. An instance holds
 * only final settings, and each call opens its own connection.
 */
package com.lorvaria.sdk.internal;

import com.lorvaria.sdk.LorvaRiaException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** Posts JSON to the claim API with the server key, server id and test mode on every request. */
public final class Transport {
    private final String baseUrl;
    private final String apiKey;
    private final int serverId;
    private final boolean testMode;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public Transport(
        final String baseUrl,
        final String apiKey,
        final int serverId,
        final boolean testMode,
        final int connectTimeoutMs,
        final int readTimeoutMs
    ) {
        this.baseUrl = baseUrl.trim().replaceAll("/+$", "");
        this.apiKey = apiKey;
        this.serverId = serverId;
        this.testMode = testMode;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * The request key goes out as the Idempotency-Key header, so the server can answer a repeat
     * as the same request.
     */
    public Map<String, Object> post(final String path, final Map<String, String> body, final String requestKey) {
        final int status;
        final String answer;
        final HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("X-Server-Id", String.valueOf(serverId));
            connection.setRequestProperty("X-Test-Mode", String.valueOf(testMode));
            connection.setRequestProperty("Idempotency-Key", requestKey);
            // Closing the body stream here finishes the upload before getResponseCode asks for the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Non-2xx answers come from the error stream, which can be null; read turns null into
            // an empty string.
            answer = read(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
        } catch (final IOException error) {
            throw new LorvaRiaException("LorvaRia API request to " + path + " failed: " + error, error);
        }
        if (status / 100 == 2) {
            return Json.parse(answer);
        }
        Map<String, Object> error;
        try {
            // An error body that is not JSON, such as an HTML gateway page, can make parsing
            // throw. The empty map then leaves the fallback message, e.g. "LorvaRia API answered
            // HTTP 502 to " plus the path.
            error = Json.parse(answer);
        } catch (final RuntimeException notJson) {
            error = Collections.emptyMap();
        }
        throw new LorvaRiaException(
            Json.text(error, "message", "LorvaRia API answered HTTP " + status + " to " + path),
            status,
            connection.getHeaderField("X-Request-Id")
        );
    }

    private static String read(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes whole.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
