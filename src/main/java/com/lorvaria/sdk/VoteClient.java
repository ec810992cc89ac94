/*
 * Claims a player's pending vote rewards. Each entry of the response's rewards array becomes a
 * Reward whose callback acknowledges that reward's claim. claim runs the blocking claimSync on the
 * shared pool. claimSync posts the normalized name and reads a response-level claim id and lease
 * token that every reward can draw on. Each Reward therefore acknowledges itself independently
 * through acknowledge.
 */
package com.lorvaria.sdk;

import com.lorvaria.sdk.internal.Json;
import com.lorvaria.sdk.internal.Transport;
import com.lorvaria.sdk.model.Reward;
import com.lorvaria.sdk.model.VoteClaimResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class VoteClient {
    private final Transport transport;
    private final Executor executor;

    VoteClient(final Transport transport, final Executor executor) {
        this.transport = transport;
        this.executor = executor;
    }

    public VoteClaimResult claimSync(final String player) {
        final String account = LorvaRiaClient.validatePlayer(player);
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("player", account);
        final Map<String, Object> response = transport.post("/claims/votes.php", body, UUID.randomUUID().toString());
        // The top-level claim id applies only to rewards that lack their own: for a response with
        // claim_id "c1" and rewards [{claim_id "c2"}, {}], the two acknowledgements send "c2" and
        // "c1", both with the same lease token.
        final String fallbackClaimId = Json.text(response, "claim_id", "");
        final String leaseToken = Json.text(response, "lease_token", "");
        final List<Reward> rewards = new ArrayList<Reward>();
        for (final Object item : Json.array(response.get("rewards"))) {
            rewards.add(readReward(Json.object(item), fallbackClaimId, leaseToken));
        }
        // The status defaults to "SUCCESS" when absent; unlike store claims, no acknowledgement is
        // attached to the result as a whole.
        return new VoteClaimResult(Json.text(response, "status", "SUCCESS"), Json.text(response, "message", ""), rewards);
    }

    public CompletableFuture<VoteClaimResult> claim(final String player) {
        // An invalid player name fails the returned future instead of being thrown from this call.
        return CompletableFuture.supplyAsync(() -> claimSync(player), executor);
    }

    private Reward readReward(final Map<String, Object> payload, final String fallbackClaimId, final String leaseToken) {
        final String claimId = Json.text(payload, "claim_id", fallbackClaimId);
        final List<String> commands = new ArrayList<String>();
        for (final Object command : Json.array(payload.get("commands"))) {
            // String.valueOf turns any element into text, so a non-string command, even null, is
            // kept in its string form, such as "null".
            commands.add(String.valueOf(command));
        }
        return new Reward(
            claimId,
            "vote",
            Json.text(payload, "name", "Vote reward"),
            commands,
            () -> acknowledge(claimId, leaseToken)
        );
    }

    private void acknowledge(final String claimId, final String leaseToken) {
        // LinkedHashMap keeps claim_id before lease_token in the posted body.
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("claim_id", claimId);
        body.put("lease_token", leaseToken);
        transport.post("/claims/ack.php", body, claimId);
    }
}
