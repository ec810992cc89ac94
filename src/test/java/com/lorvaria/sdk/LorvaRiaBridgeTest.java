/*
 * Drives a LorvaRiaBridge against FakeApi with one online player. Vote commands reach the command
 * sink in order. A bad player name and a 409 acknowledgement each reach the error sink as a
 * wrapper around their cause. After the bridge closes, the client rejects new work.
 */
package com.lorvaria.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

class LorvaRiaBridgeTest {
    @Test
    void pollsThePlayersRunsTheirCommandsReportsFailuresAndStopsOnClose() throws Exception {
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        try (FakeApi api = new FakeApi()) {
            api.answer("votes.php", "{\"lease_token\":\"L1\",\"rewards\":[{\"claim_id\":\"v1\",\"commands\":[\"give Alice apple\",\"say hi\"]}]}");
            final LorvaRiaClient client = api.client();
            final LorvaRiaBridge bridge = new LorvaRiaBridge(client, () -> List.of("Alice"), commands::add, errors::add, 1);
            bridge.start();
            assertEquals("give Alice apple", commands.poll(10, SECONDS));
            assertEquals("say hi", commands.poll(5, SECONDS));
            assertEquals("{\"player\":\"Alice\"}", api.requests("votes.php").get(0).body());

            bridge.claimFor("Alice!");
            // The "!" makes the name invalid, so the error sink gets a wrapper whose cause is
            // IllegalArgumentException.
            assertInstanceOf(IllegalArgumentException.class, errors.poll(5, SECONDS).getCause());

            api.answer("ack.php", 409, "{\"message\":\"Lease expired\"}", "req-7");
            // votes.php still answers 200 with commands, so the 409 arises when acknowledging the
            // claim after its commands are handed on.
            bridge.claimFor("Alice");
            assertEquals(409, assertInstanceOf(LorvaRiaException.class, errors.poll(5, SECONDS).getCause()).getStatusCode());

            bridge.close();
            assertThrows(RejectedExecutionException.class, () -> client.votes().claim("Alice"));
        }
    }
}
