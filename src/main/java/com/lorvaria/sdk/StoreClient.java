/*
 * Claims a player's pending store order and turns the response into a StoreClaimResult. claim runs
 * the blocking claimSync on the shared pool. claimSync posts the normalized player name, reads the
 * order id, lease token and item list, and fills in defaults for absent fields. Acknowledging is
 * put off into the result's callback, so the ack endpoint is contacted only when the caller
 * triggers delivery.
 */
package com.lorvaria.sdk;

import com.lorvaria.sdk.internal.Json;
import com.lorvaria.sdk.internal.Transport;
import com.lorvaria.sdk.model.StoreClaimResult;
import com.lorvaria.sdk.model.StoreItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class StoreClient {
    private final Transport transport;
    private final Executor executor;

    StoreClient(final Transport transport, final Executor executor) {
        this.transport = transport;
        this.executor = executor;
    }

    public StoreClaimResult claimSync(final String player) {
        final String account = LorvaRiaClient.validatePlayer(player);
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("player", account);
        // Each claim passes a fresh random UUID as the third argument, so two claims never share
        // it; acknowledge passes the order id in that position instead.
        final Map<String, Object> response = transport.post("/claims/store.php", body, UUID.randomUUID().toString());
        // claim_id takes precedence over order_id, and the result is an empty string when both are
        // absent.
        final String orderId = Json.text(response, "claim_id", Json.text(response, "order_id", ""));
        final String leaseToken = Json.text(response, "lease_token", "");
        final List<StoreItem> items = new ArrayList<StoreItem>();
        for (final Object value : Json.array(response.get("items"))) {
            final Map<String, Object> item = Json.object(value);
            // Absent item fields default to id "", name "Store item", quantity 1 and command "".
            items.add(new StoreItem(
                Json.text(item, "product_id", ""),
                Json.text(item, "name", "Store item"),
                Json.integer(item, "quantity", 1),
                Json.text(item, "command", "")
            ));
        }
        // The status defaults to "SUCCESS" when the response omits it, and the lambda captures
        // this order's id and lease token for the later acknowledgement.
        return new StoreClaimResult(orderId, Json.text(response, "status", "SUCCESS"),
            Json.text(response, "message", ""), items, () -> acknowledge(orderId, leaseToken));
    }

    public CompletableFuture<StoreClaimResult> claim(final String player) {
        // An invalid player name surfaces as an exceptionally completed future, not as an
        // exception thrown from claim.
        return CompletableFuture.supplyAsync(() -> claimSync(player), executor);
    }

    private void acknowledge(final String orderId, final String leaseToken) {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("order_id", orderId);
        body.put("lease_token", leaseToken);
        transport.post("/claims/ack.php", body, orderId);
    }
}
