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
    private int ran;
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
     * the claim. Calling this again after it returned does nothing; after a
     * failed command or acknowledgement it runs only the commands not yet run,
     * so a reward can be granted exactly once even if the call is repeated.
     */
    public synchronized void grantWith(Consumer<String> handler) {
        if (delivered) {
            return;
        }
        for (; ran < commands.size(); ran++) {
            handler.accept(commands.get(ran));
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
