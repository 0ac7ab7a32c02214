/*
 * Result of one block inventory scan; NONE marks a block with no readable inventory.
 */
package com.jalnebex.aeronauticscargoweight.inventorymass;

public record InventoryMassSnapshot(boolean inventory, double contentMass,
    long itemCount, int slots, String source) {
    public static final InventoryMassSnapshot NONE =
        new InventoryMassSnapshot(false, 0.0D, 0L, 0, "none");
}
