/*
 * Writes properties files into a temporary folder and loads them with LorvaRiaConfig.load. The
 * tests check what a created client sends and which errors bad files raise.
 */
package com.lorvaria.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LorvaRiaConfigTest {
    @TempDir
    Path dir;

    /** The pom sets LORVARIA_SERVER_KEY for the tests, so it wins over the file's key. */
    @Test
    void createClientTakesTheFileWithTheEnvironmentKeyWinning() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // Padded values such as " 12 " are trimmed, and poll.seconds=3 reads back as 10.
            final LorvaRiaConfig config = config("api.url=" + api.url(), "server.id= 12 ",
                "server.key=file-key-that-should-lose-0123456789", "test.mode=false", "poll.seconds=3", "read.timeout.ms= 2000 ");
            assertEquals(10, config.pollSeconds());
            try (LorvaRiaClient client = config.createClient()) {
                client.votes().claimSync("Alice");
            }
            final FakeApi.Request claim = api.requests("votes.php").get(0);
            assertEquals("Bearer " + System.getenv("LORVARIA_SERVER_KEY"), claim.authorization());
            assertEquals("12", claim.serverId());
            assertEquals("false", claim.testMode());
        }
    }

    @Test
    void placeholderIdBadNumberAndMissingIdFail() throws Exception {
        // The placeholder that the setup command writes is not a number, so creating the client
        // throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> config("server.id=REPLACE_WITH_LISTING_ID").createClient());
        final IllegalArgumentException badNumber = assertThrows(IllegalArgumentException.class,
            () -> config("server.id=5", "connect.timeout.ms=soon").createClient());
        assertEquals("Invalid LorvaRia setting: connect.timeout.ms", badNumber.getMessage());
        assertEquals("Missing LorvaRia setting: server.id",
            assertThrows(IllegalStateException.class, () -> config("server.id= ").createClient()).getMessage());
    }

    private LorvaRiaConfig config(final String... lines) throws Exception {
        // Lines are joined with "\n" and written in the platform's default charset.
        final Path file = Files.write(Files.createTempFile(dir, "lorvaria", ".properties"), String.join("\n", lines).getBytes());
        return LorvaRiaConfig.load(file);
    }
}
