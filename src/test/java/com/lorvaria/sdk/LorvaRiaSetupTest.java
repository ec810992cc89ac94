/*
 * Runs LorvaRiaSetup in a child JVM from this test's class path, in a temporary working folder,
 * then checks its output and the file it leaves. init creates lorvaria.properties with a
 * placeholder server.id and test mode on. A second run, even spelled INIT, leaves an existing file
 * unchanged. An extra argument makes it print the usage hint and write nothing.
 */
package com.lorvaria.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the setup command as its own process, in a temporary working folder. */
class LorvaRiaSetupTest {
    @Test
    void initWritesTheExampleFileOnceAndOtherArgumentsPrintHints(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("lorvaria.properties");
        assertTrue(setup(dir, "init").startsWith("Created " + file.toAbsolutePath()));
        final Properties written = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            written.load(in);
        }
        assertEquals("REPLACE_WITH_LISTING_ID", written.getProperty("server.id"));
        assertEquals("true", written.getProperty("test.mode"));

        Files.write(file, "server.id=5\n".getBytes());
        assertTrue(setup(dir, "INIT").startsWith("Not changed"));
        assertEquals("server.id=5\n", new String(Files.readAllBytes(file)));

        final Path other = Files.createDirectory(dir.resolve("other"));
        assertTrue(setup(other, "init", "now").contains("Run: java -jar lorvaria-integration.jar init"));
        assertFalse(Files.exists(other.resolve("lorvaria.properties")));
    }

    private static String setup(final Path dir, final String... arguments) throws Exception {
        // The child uses the running JVM's java binary and the folder or jar that LorvaRiaSetup
        // was loaded from.
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            Paths.get(LorvaRiaSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
            LorvaRiaSetup.class.getName()));
        command.addAll(List.of(arguments));
        // Standard error joins standard output, so a failing run's text appears in the assertion
        // message; exit code 0 is required.
        final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
