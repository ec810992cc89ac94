/*
 * Immutable record of one purchased store product: its id, name, quantity and a command string;
 * StoreClaimResult.deliverOnce passes each such item to the caller's handler in list order.
 */
package com.lorvaria.sdk.model;

public final class StoreItem {
    private final String productId;
    private final String name;
    private final int quantity;
    private final String command;

    public StoreItem(String productId, String name, int quantity, String command) {
        this.productId = productId;
        this.name = name;
        this.quantity = quantity;
        this.command = command;
    }

    public String productId() {
        return productId;
    }

    public String name() {
        return name;
    }

    public int quantity() {
        return quantity;
    }

    public String command() {
        return command;
    }
}
