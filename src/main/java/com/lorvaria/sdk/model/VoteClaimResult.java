/*
 * Holds the outcome of a vote claim: a status, a message and the rewards that came with it, each
 * Reward tracking its own delivery.
 */
package com.lorvaria.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VoteClaimResult {
    private final String status;
    private final String message;
    private final List<Reward> rewards;

    public VoteClaimResult(String status, String message, List<Reward> rewards) {
        this.status = status;
        this.message = message;
        // Copied before wrapping, so later edits to the caller's list never change this result; a
        // null list throws here.
        this.rewards = Collections.unmodifiableList(new ArrayList<>(rewards));
    }

    public String status() {
        return status;
    }

    public String message() {
        return message;
    }

    public List<Reward> rewards() {
        return rewards;
    }

    public boolean hasRewards() {
        return !rewards.isEmpty();
    }
}
