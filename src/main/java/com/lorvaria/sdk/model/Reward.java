package com.lorvaria.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class Reward {
    private final String claimId;
    private final String type;
    private final String name;
    private final List<String> commands;
    private final Runnable acknowledge;
    private boolean delivered;

    public Reward(String claimId, String type, String name, List<String> commands, Runnable acknowledge) {
        this.claimId = claimId;
        this.type = type;
        this.name = name;
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
        this.acknowledge = acknowledge;
    }

    /**
     * Runs each reward command through the caller's handler, then acknowledges
     * the claim. Calling this more than once on the same reward does nothing
     * after the first time, so a reward can be granted exactly once even if
     * the call is repeated.
     */
    public synchronized void grantWith(Consumer<String> handler) {
        if (delivered) {
            return;
        }
        for (String command : commands) {
            handler.accept(command);
        }
        acknowledge.run();
        delivered = true;
    }

    public String claimId() {
        return claimId;
    }

    public String type() {
        return type;
    }

    public String name() {
        return name;
    }

    public List<String> commands() {
        return commands;
    }

    public synchronized boolean delivered() {
        return delivered;
    }
}
