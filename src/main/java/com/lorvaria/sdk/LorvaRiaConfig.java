/*
 * Turns a properties file into a configured LorvaRiaClient. load reads the file once, and
 * createClient then builds the client from it. The server key and id come first from environment
 * variables and fall back to the properties file. Numeric settings pass through integer, which
 * uses a default when the key is absent and rejects text that does not parse.
 */
package com.lorvaria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Loads client settings from a properties file; the server key and id may come from the environment. */
public final class LorvaRiaConfig {
    private final Properties values;

    private LorvaRiaConfig(final Properties values) {
        this.values = values;
    }

    public static LorvaRiaConfig load(final Path path) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        }
        return new LorvaRiaConfig(properties);
    }

    public LorvaRiaClient createClient() {
        // A set but blank environment variable falls back to the property, in the same way as an
        // unset one.
        final String key = environmentOrProperty("LORVARIA_SERVER_KEY", "server.key");
        final String serverId = environmentOrProperty("LORVARIA_SERVER_ID", "server.id");
        return LorvaRiaClient.builder()
            .apiKey(key)
            .serverId(Integer.parseInt(serverId))
            .baseUrl(values.getProperty("api.url", "https://www.toplist.example/api/v1"))
            .testMode(Boolean.parseBoolean(values.getProperty("test.mode", "true")))
            .connectTimeoutMs(integer("connect.timeout.ms", 5000))
            .readTimeoutMs(integer("read.timeout.ms", 10000))
            .build();
    }

    public int pollSeconds() {
        // This uses the same 10-second floor as LorvaRiaBridge.
        return Math.max(10, integer("poll.seconds", 30));
    }

    private int integer(final String key, final int fallback) {
        try {
            // The fallback goes through the same parse, and trimming lets " 20 " parse; a value
            // like "abc" becomes an IllegalArgumentException that names the key.
            return Integer.parseInt(values.getProperty(key, String.valueOf(fallback)).trim());
        } catch (final NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid LorvaRia setting: " + key);
        }
    }

    private String environmentOrProperty(final String environment, final String key) {
        String value = System.getenv(environment);
        if (value == null || value.trim().isEmpty()) {
            value = values.getProperty(key, "");
        }
        // The value is checked and returned trimmed, so surrounding whitespace never reaches the
        // builder.
        if (value.trim().isEmpty()) {
            throw new IllegalStateException("Missing LorvaRia setting: " + key);
        }
        return value.trim();
    }
}
