/*
 * Periodically claims vote rewards for a changing set of players and grants them through the
 * supplied command executor. After start, one daemon thread runs pollSafely on a fixed delay. Each
 * run reads the player collection from the supplier and starts an asynchronous claimFor per
 * player. Granted rewards run their commands through the command executor, and any failure goes to
 * the error handler. close stops the scheduler and also closes the client, so the bridge ends the
 * client's lifetime too.
 */
package com.lorvaria.sdk;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Optional poller that periodically claims vote rewards for the supplied players
 * and runs each reward's commands through the command executor.
 */
public final class LorvaRiaBridge implements AutoCloseable {
    private final LorvaRiaClient client;
    private final Supplier<? extends Collection<String>> players;
    private final Consumer<String> commandExecutor;
    private final Consumer<Throwable> errorHandler;
    private final ScheduledExecutorService scheduler;
    private final int pollSeconds;

    public LorvaRiaBridge(
        final LorvaRiaClient client,
        final Supplier<? extends Collection<String>> players,
        final Consumer<String> commandExecutor,
        final Consumer<Throwable> errorHandler,
        final int pollSeconds
    ) {
        if (client == null || players == null || commandExecutor == null) {
            throw new IllegalArgumentException("LorvaRia bridge dependencies are required");
        }
        this.client = client;
        this.players = players;
        this.commandExecutor = commandExecutor;
        // A null error handler becomes a no-op, so later code can call it without checking for
        // null.
        this.errorHandler = errorHandler == null ? ignored -> { } : errorHandler;
        // Intervals under 10 seconds are raised to the floor, so a value of 5 polls every 10
        // seconds.
        this.pollSeconds = Math.max(10, pollSeconds);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "lorvaria-bridge");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
        // The first poll runs 2 seconds after start, and each later poll starts pollSeconds after
        // the previous run returns.
        scheduler.scheduleWithFixedDelay(this::pollSafely, 2L, pollSeconds, TimeUnit.SECONDS);
    }

    public void claimFor(final String player) {
        // The exceptionally stage follows thenAccept, so it catches failures from both the claim
        // request and grantWith, and the caller gets no future to wait on.
        client.votes().claim(player).thenAccept(result -> result.rewards().forEach(reward -> reward.grantWith(commandExecutor)))
            .exceptionally(error -> {
                errorHandler.accept(error);
                return null;
            });
    }

    /**
     * Catching Throwable matters because scheduleWithFixedDelay silently stops all future runs
     * once a run throws.
     */
    private void pollSafely() {
        try {
            final Collection<String> collection = players.get();
            // A null collection from the supplier counts as no players online.
            for (final String player : collection == null ? Collections.<String>emptyList() : collection) {
                claimFor(player);
            }
        } catch (final Throwable error) {
            errorHandler.accept(error);
        }
    }

    @Override
    public void close() {
        // shutdown lets a running poll finish but starts no new ones; closing the client then
        // shuts down its worker pool.
        scheduler.shutdown();
        client.close();
    }
}
