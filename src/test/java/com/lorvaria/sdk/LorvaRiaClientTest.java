/*
 * Runs LorvaRiaClient against a fresh FakeApi per test, covering vote and store claims, claimAll,
 * failures and builder checks. Each test scripts answers by call name, runs the client, then
 * checks what the fake recorded: bodies, headers, and how many requests reached ack.php. Grants
 * and deliveries are repeated or retried after a failure to show that each claim is acknowledged
 * once.
 */
package com.lorvaria.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvaria.sdk.model.ClaimSummary;
import com.lorvaria.sdk.model.Reward;
import com.lorvaria.sdk.model.StoreClaimResult;
import com.lorvaria.sdk.model.StoreItem;
import com.lorvaria.sdk.model.VoteClaimResult;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LorvaRiaClientTest {
    private FakeApi api;

    @BeforeEach
    void start() throws Exception {
        api = new FakeApi();
    }

    @AfterEach
    void stop() {
        api.close();
    }

    @Test
    void voteClaimSendsTheServerCredentialsAndGrantAcknowledgesOnce() throws Exception {
        // The first reward has a numeric claim id. The second has neither id nor name, so it takes
        // the batch's claim_id and the default name "Vote reward".
        api.answer("votes.php", "{\"status\":\"SUCCESS\",\"claim_id\":\"batch-1\",\"lease_token\":\"L1\",\"rewards\":["
            + "{\"claim_id\":42,\"name\":\"Daily vote\",\"commands\":[\"give Bob diamond\",\"say thanks\"]},"
            + "{\"commands\":[\"xp 5\"]}]}");
        final VoteClaimResult result;
        // A trailing slash on the URL is accepted, and apiToken works like apiKey. Test mode is
        // not set, so the header reads "false".
        try (LorvaRiaClient client = LorvaRiaClient.builder().baseUrl(api.url() + "/").apiToken(FakeApi.KEY).serverId(7).build()) {
            // The name goes out trimmed but keeps its inner space: "  Bob 1 " is sent as "Bob 1".
            result = client.votes().claim("  Bob 1 ").get(5, SECONDS);
        }
        final FakeApi.Request claim = api.requests("votes.php").get(0);
        assertEquals("{\"player\":\"Bob 1\"}", claim.body());
        assertEquals("Bearer " + FakeApi.KEY, claim.authorization());
        assertEquals("7", claim.serverId());
        assertEquals("false", claim.testMode());
        assertEquals(36, claim.requestKey().length());

        // Gson reads 42 as a lazily parsed number and Json.text keeps its text, so the id is "42"
        // rather than "42.0".
        assertEquals("42", result.rewards().get(0).claimId());
        assertEquals("batch-1", result.rewards().get(1).claimId());
        assertEquals("Vote reward", result.rewards().get(1).name());
        final Reward reward = result.rewards().get(0);
        final List<String> ran = new ArrayList<>();
        reward.grantWith(ran::add);
        reward.grantWith(ran::add);
        assertEquals(List.of("give Bob diamond", "say thanks"), ran);
        assertTrue(reward.delivered());
        // The acknowledgement pairs the reward's claim id with the batch lease token, and the
        // claim id also serves as the Idempotency-Key.
        assertAcknowledgedOnce("{\"claim_id\":\"42\",\"lease_token\":\"L1\"}", "42");

        api.answer("ack.php", 503, "", null);
        final Reward second = result.rewards().get(1);
        assertThrows(LorvaRiaException.class, () -> second.grantWith(ran::add));
        api.answer("ack.php", "");
        second.grantWith(ran::add);
        // Across the failed grant and its retry, "xp 5" reaches ran only once.
        assertEquals(List.of("give Bob diamond", "say thanks", "xp 5"), ran);
        assertTrue(second.delivered());
    }

    @Test
    void storeClaimHandsEachItemOnThenAcknowledgesOnce() throws Exception {
        // quantity arrives as the string "2" and reads as the int 2. The empty item {} exercises
        // the fallback of each of the four fields.
        api.answer("store.php", "{\"order_id\":\"o-9\",\"lease_token\":\"T9\",\"items\":["
            + "{\"product_id\":\"vip\",\"name\":\"VIP rank\",\"quantity\":\"2\",\"command\":\"rank Bob vip\"},{}]}");
        final StoreClaimResult result;
        try (LorvaRiaClient client = api.client()) {
            result = client.store().claim("Bob").get(5, SECONDS);
        }
        assertEquals("{\"player\":\"Bob\"}", api.requests("store.php").get(0).body());
        assertEquals("o-9", result.orderId());
        assertEquals("SUCCESS", result.status());
        final StoreItem vip = result.items().get(0);
        assertEquals(List.of("vip", "VIP rank", 2, "rank Bob vip"), List.of(vip.productId(), vip.name(), vip.quantity(), vip.command()));
        final StoreItem bare = result.items().get(1);
        assertEquals(List.of("", "Store item", 1, ""), List.of(bare.productId(), bare.name(), bare.quantity(), bare.command()));

        final List<StoreItem> handed = new ArrayList<>();
        // The consumer takes the first item and throws on the second, so deliverOnce throws.
        assertThrows(IllegalStateException.class, () -> result.deliverOnce(item -> {
            if (!handed.isEmpty()) {
                throw new IllegalStateException("Server busy");
            }
            handed.add(item);
        }));
        // This retry hands on only the item that failed, since handed already holds the first. The
        // next call hands nothing, so handed ends equal to items.
        result.deliverOnce(handed::add);
        result.deliverOnce(handed::add);
        assertEquals(result.items(), handed);
        assertAcknowledgedOnce("{\"order_id\":\"o-9\",\"lease_token\":\"T9\"}", "o-9");
    }

    @Test
    void claimAllHandsVoteRewardsFirstAndTheStoreOrderLast() throws Exception {
        api.answer("votes.php", "{\"lease_token\":\"L1\",\"rewards\":[{\"claim_id\":\"v1\",\"commands\":[\"give Bob apple\"]}]}");
        api.answer("store.php", "{\"order_id\":\"o-1\",\"lease_token\":\"T1\",\"items\":[{\"command\":\"rank Bob vip\"}]}");
        try (LorvaRiaClient client = api.client()) {
            final List<Reward> handed = new ArrayList<>();
            final ClaimSummary summary = client.claimAll("Bob", handed::add).get(5, SECONDS);
            assertEquals(summary.rewards(), handed);
            // Vote rewards come first. The store order becomes a single reward whose claim id is
            // the order id.
            assertEquals(List.of("vote", "store"), handed.stream().map(Reward::type).toList());
            assertEquals("o-1", handed.get(1).claimId());

            final List<String> ran = new ArrayList<>();
            summary.grantAllWith(ran::add);
            assertEquals(List.of("give Bob apple", "rank Bob vip"), ran);
            // grantAllWith acknowledges in the same order: the vote by claim_id with its lease,
            // then the order by order_id with its lease.
            assertEquals(List.of("{\"claim_id\":\"v1\",\"lease_token\":\"L1\"}", "{\"order_id\":\"o-1\",\"lease_token\":\"T1\"}"),
                api.requests("ack.php").stream().map(FakeApi.Request::body).toList());

            // An order with no items yields no store reward.
            api.answer("store.php", "{\"items\":[]}");
            assertEquals(List.of("vote"), client.claimAll("Bob", reward -> { }).get(5, SECONDS)
                .rewards().stream().map(Reward::type).toList());
        }
    }

    @Test
    void failuresCarryTheStatusAndRequestIdOrStatusZero() throws Exception {
        // A failing store claim fails the whole claimAll future, and no reward is handed on, as
        // the empty list shows.
        api.answer("store.php", 409, "{\"message\":\"Order is leased\"}", "req-1");
        try (LorvaRiaClient client = api.client()) {
            final List<Reward> handed = new ArrayList<>();
            final LorvaRiaException leased = failure(LorvaRiaException.class, () -> client.claimAll("Bob", handed::add).get(5, SECONDS));
            assertEquals(List.of(409, "req-1", "Order is leased"), List.of(leased.getStatusCode(), leased.getRequestId(), leased.getMessage()));
            assertTrue(handed.isEmpty());

            api.answer("votes.php", 502, "<html>Bad gateway</html>", null);
            // claimSync throws directly. The HTML body has no message field, so the text falls
            // back to one naming status 502.
            final LorvaRiaException gateway = assertThrows(LorvaRiaException.class, () -> client.votes().claimSync("Bob"));
            assertEquals(502, gateway.getStatusCode());
            assertTrue(gateway.getMessage().contains("502"), gateway.getMessage());

            final int before = api.requests.size();
            // Invalid names fail inside the future without sending a request, so the count taken
            // above stays unchanged.
            failure(IllegalArgumentException.class, () -> client.votes().claim("Bob<script>").get(5, SECONDS));
            failure(IllegalArgumentException.class, () -> client.store().claim("   ").get(5, SECONDS));
            assertEquals(before, api.requests.size());
        }
        final int closedPort;
        // The socket is bound to port 0 and then closed, which leaves a port with nothing
        // listening. A failure without any HTTP answer reports status 0 and no request id.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (LorvaRiaClient client = LorvaRiaClient.builder().baseUrl("http://127.0.0.1:" + closedPort).apiKey(FakeApi.KEY).serverId(7).build()) {
            final LorvaRiaException unreachable = failure(LorvaRiaException.class, () -> client.votes().claim("Bob").get(5, SECONDS));
            assertEquals(0, unreachable.getStatusCode());
            assertNull(unreachable.getRequestId());
        }
    }

    @Test
    void builderChecksKeyIdAndUrlAndClampsTimeoutsAndThreads() throws Exception {
        assertThrows(IllegalStateException.class, () -> LorvaRiaClient.builder().apiKey("  short-key  ").serverId(7).build());
        assertThrows(IllegalStateException.class, () -> LorvaRiaClient.builder().apiKey(FakeApi.KEY).serverId(0).build());
        assertThrows(IllegalStateException.class, () -> LorvaRiaClient.builder().apiKey(FakeApi.KEY).serverId(7).baseUrl(" ").build());

        // A 300 ms server delay against 1 ms timeouts still succeeds, and zero worker threads
        // still gives a working client, so the builder raises these values.
        api.delayMs = 300;
        api.answer("votes.php", "{\"status\":\"SUCCESS\"}");
        try (LorvaRiaClient client = LorvaRiaClient.builder().baseUrl(api.url()).apiKey(FakeApi.KEY).serverId(7)
                .connectTimeoutMs(1).readTimeoutMs(1).workerThreads(0).build()) {
            assertEquals("SUCCESS", client.votes().claim("Bob").get(5, SECONDS).status());
        }
    }

    /** Exactly one acknowledgement was sent, with this body and the claim or order id as its request key. */
    private void assertAcknowledgedOnce(final String body, final String requestKey) {
        final List<FakeApi.Request> acks = api.requests("ack.php");
        assertEquals(1, acks.size());
        assertEquals(body, acks.get(0).body());
        assertEquals(requestKey, acks.get(0).requestKey());
    }

    private interface Call {
        Object run() throws Exception;
    }

    /** The exception a future failed with, or the one thrown. */
    private static <T extends Throwable> T failure(final Class<T> type, final Call call) {
        // The call must throw ExecutionException; its cause is checked against the type and
        // returned.
        final ExecutionException failed = assertThrows(ExecutionException.class, call::run);
        return assertInstanceOf(type, failed.getCause());
    }
}
