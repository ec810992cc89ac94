/*
 * Command-line tool: a single "init" argument, in any case, creates an example properties file,
 * and anything else prints usage text. writeExample never overwrites an existing file. It checks
 * that the file does not exist and also opens it with CREATE_NEW, so a file that appears between
 * the check and the open causes an exception instead of being replaced.
 */
package com.lorvaria.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Command-line tool. Run with "init" it writes an example lorvaria.properties
 * unless that file already exists; otherwise it prints usage hints.
 */
public final class LorvaRiaSetup {
    private LorvaRiaSetup() { }

    public static void main(final String[] arguments) throws Exception {
        if (arguments.length == 1 && "init".equalsIgnoreCase(arguments[0])) {
            // The relative path resolves against the current working directory.
            writeExample(Paths.get("lorvaria.properties"));
            return;
        }
        System.out.println("LorvaRia verified vote integration");
        System.out.println("Run: java -jar lorvaria-integration.jar init");
        System.out.println("Then add the LorvaRia vote hook shown in the owner guide.");
        System.out.println("Servers that prefer callbacks do not need this JAR.");
    }

    private static void writeExample(final Path path) throws IOException {
        if (Files.exists(path)) {
            System.out.println("Not changed: " + path.toAbsolutePath() + " already exists.");
            return;
        }

        final Properties values = new Properties();
        values.setProperty("api.url", "https://www.toplist.example/api/v1");
        // This placeholder is not numeric, so LorvaRiaConfig.createClient fails until it is
        // replaced or LORVARIA_SERVER_ID is set.
        values.setProperty("server.id", "REPLACE_WITH_LISTING_ID");
        values.setProperty("server.key", "USE_ENVIRONMENT_VARIABLE_WHEN_POSSIBLE");
        values.setProperty("test.mode", "true");
        values.setProperty("poll.seconds", "30");

        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
            // Properties.store writes this comment and a timestamp line, and it escapes special
            // characters, so the ":" in the URL is saved as "\:".
            values.store(out, "LorvaRia integration - keep the server key private");
        }
        System.out.println("Created " + path.toAbsolutePath());
        System.out.println("Keep test.mode=true until the owner dashboard test passes.");
    }
}
