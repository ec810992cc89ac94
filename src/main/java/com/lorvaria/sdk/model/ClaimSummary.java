package com.lorvaria.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class ClaimSummary {
    private final List<Reward> rewards;

    public ClaimSummary(List<Reward> rewards) {
        this.rewards = Collections.unmodifiableList(new ArrayList<>(rewards));
    }

    public List<Reward> rewards() {
        return rewards;
    }

    /**
     * Grants every pending reward. Similar to grantWith,
     * the caller runs each command and each reward is then acknowledged.
     */
    public void grantAllWith(Consumer<String> handler) {
        for (Reward reward : rewards) {
            reward.grantWith(handler);
        }
    }
}
