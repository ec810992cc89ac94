package com.lorvaria.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class StoreClaimResult {
    private final String orderId;
    private final String status;
    private final String message;
    private final List<StoreItem> items;
    private final Runnable acknowledge;
    private int handed;
    private boolean delivered;

    public StoreClaimResult(String orderId, String status, String message, List<StoreItem> items, Runnable acknowledge) {
        this.orderId = orderId;
        this.status = status;
        this.message = message;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.acknowledge = acknowledge;
    }

    /**
     * Grants each item once: passes every item to the caller, then acknowledges
     * receipt. Returns without doing anything if there are no items or they
     * were already delivered; after a failed handler or acknowledgement it
     * hands on only the items not yet handed.
     */
    public synchronized void deliverOnce(Consumer<StoreItem> handler) {
        if (delivered || items.isEmpty()) {
            return;
        }
        for (; handed < items.size(); handed++) {
            handler.accept(items.get(handed));
        }
        acknowledge.run();
        delivered = true;
    }

    public String orderId() {
        return orderId;
    }

    public String status() {
        return status;
    }

    public String message() {
        return message;
    }

    public List<StoreItem> items() {
        return items;
    }

    public synchronized boolean delivered() {
        return delivered;
    }
}
