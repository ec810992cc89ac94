/*
 * Builds a client in which one Transport and one worker pool are shared by a vote claimer and a
 * store claimer. The Builder checks the key, server id and URL, clamps timeouts and the thread
 * count, and then passes itself to the private constructor. claimAll starts both claims for a
 * player at once and merges their rewards. The static helpers normalize player names and
 * percent-encode path text for the sub-clients. close shuts down the pool that both sub-clients
 * depend on.
 */
package com.lorvaria.sdk;

import com.lorvaria.sdk.internal.Transport;
import com.lorvaria.sdk.model.ClaimSummary;
import com.lorvaria.sdk.model.Reward;
import com.lorvaria.sdk.model.StoreClaimResult;
import com.lorvaria.sdk.model.StoreItem;
import com.lorvaria.sdk.model.VoteClaimResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/** Entry point for LorvaRia claim delivery. */
public final class LorvaRiaClient implements AutoCloseable {

    public static final class Builder {
        /**
         * This default applies when baseUrl is never called.
         */
        private String baseUrl = "https://www.toplist.example/api/v1";
        private String apiKey;
        private int serverId;
        private boolean testMode;
        private int connectTimeoutMs = 5000;
        private int readTimeoutMs = 10000;
        private int threads = 2;

        public Builder baseUrl(final String baseUrl) { this.baseUrl = baseUrl; return this; }
        public Builder apiKey(final String apiKey) { this.apiKey = apiKey; return this; }
        /**
         * apiToken is an alias that sets the same field as apiKey.
         */
        public Builder apiToken(final String apiKey) { this.apiKey = apiKey; return this; }
        public Builder serverId(final int serverId) { this.serverId = serverId; return this; }
        public Builder testMode(final boolean testMode) { this.testMode = testMode; return this; }
        public Builder connectTimeoutMs(final int timeout) { this.connectTimeoutMs = timeout; return this; }
        public Builder readTimeoutMs(final int timeout) { this.readTimeoutMs = timeout; return this; }
        public Builder workerThreads(final int threads) { this.threads = threads; return this; }

        public LorvaRiaClient build() {
            // The length check trims the key, but the untrimmed key is what reaches Transport.
            if (apiKey == null || apiKey.trim().length() < 32) {
                throw new IllegalStateException("A 32+ character LorvaRia server key is required");
            }
            if (serverId <= 0) {
                throw new IllegalStateException("A positive LorvaRia server ID is required");
            }
            if (baseUrl == null || baseUrl.trim().isEmpty()) {
                throw new IllegalStateException("LorvaRia API URL is required");
            }
            // Clamping rewrites the builder's own fields: connect 500 becomes 1000 and 45000
            // becomes 30000, read is held to 1000..60000, and threads 0 becomes 1 while 20 becomes
            // 8.
            this.connectTimeoutMs = Math.max(1000, Math.min(connectTimeoutMs, 30000));
            this.readTimeoutMs = Math.max(1000, Math.min(readTimeoutMs, 60000));
            this.threads = Math.max(1, Math.min(threads, 8));
            return new LorvaRiaClient(this);
        }
    }

    public static Builder builder() { return new Builder(); }

    private final ExecutorService executor;
    private final VoteClient votes;
    private final StoreClient store;

    private LorvaRiaClient(final Builder builder) {
        // This is a fixed pool of daemon threads named lorvaria-sdk-1, lorvaria-sdk-2 and so on.
        this.executor = Executors.newFixedThreadPool(builder.threads, new ThreadFactory() {
            // Counts the threads this factory creates, so the first name ends in 1.
            private int number;
            @Override public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, "lorvaria-sdk-" + (++number));
                thread.setDaemon(true);
                return thread;
            }
        });
        final Transport transport = new Transport(
            builder.baseUrl,
            builder.apiKey,
            builder.serverId,
            builder.testMode,
            builder.connectTimeoutMs,
            builder.readTimeoutMs
        );
        // Both sub-clients share the transport and the pool, so closing this client stops work for
        // both.
        this.votes = new VoteClient(transport, executor);
        this.store = new StoreClient(transport, executor);
    }

    public VoteClient votes() { return votes; }
    public StoreClient store() { return store; }

    /** Claims vote and store rewards for the player, hands each reward to the consumer and returns a summary. */
    public CompletableFuture<ClaimSummary> claimAll(final String player, final Consumer<Reward> rewardHandler) {
        // Both requests start before they are combined, so they run in parallel on the pool; if
        // either fails, the returned future fails and the handler receives nothing.
        final CompletableFuture<VoteClaimResult> voteFuture = votes.claim(player);
        final CompletableFuture<StoreClaimResult> storeFuture = store.claim(player);
        return voteFuture.thenCombine(storeFuture, (voteResult, storeResult) -> {
            final List<Reward> rewards = new ArrayList<Reward>(voteResult.rewards());
            // All store items collapse into one reward with id orderId, type "store" and one
            // command per item in response order; for example, two items give one reward with two
            // commands, and its grant action calls deliverOnce with a no-op item consumer.
            if (!storeResult.items().isEmpty()) {
                final List<String> commands = new ArrayList<String>();
                for (final StoreItem storeItem : storeResult.items()) {
                    commands.add(storeItem.command());
                }
                rewards.add(new Reward(
                    storeResult.orderId(),
                    "store",
                    "Store order",
                    commands,
                    () -> storeResult.deliverOnce(item -> { })
                ));
            }
            // The handler runs on whichever pool thread completes the combination, with vote
            // rewards first and the store reward last; an exception from the handler fails the
            // returned future.
            for (int i = 0; i < rewards.size(); i++) {
                rewardHandler.accept(rewards.get(i));
            }
            return new ClaimSummary(rewards);
        });
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    /**
     * Trims the name and then requires 1 to 32 letters, digits, spaces, underscores or hyphens: "
     * Steve_1 " becomes "Steve_1", while "" and "a.b" are rejected.
     */
    static String validatePlayer(final String player) {
        if (player == null) {
            throw new IllegalArgumentException("Player name is required");
        }
        final String normalized = player.trim();
        if (!normalized.matches("[A-Za-z0-9 _-]{1,32}")) {
            throw new IllegalArgumentException("Player name contains unsupported characters");
        }
        return normalized;
    }

    static String path(final String value) {
        try {
            // URLEncoder does form encoding, so a space becomes "+", which is then changed to
            // "%20" for use in paths; a literal "+" in the input was already encoded as "%2B", so
            // only spaces are affected, and "A B" becomes "A%20B". UTF-8 is always supported, so
            // the catch cannot run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
