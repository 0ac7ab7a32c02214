/*
 * Immutable per-entity mass breakdown; excluded builds an all-zero snapshot that keeps only the
 * given source string.
 */
package com.jalnebex.aeronauticscargoweight.entitymass;

public record EntityMassSnapshot(double baseMass, double inventoryMass,
    double equipmentMass, double totalMass, String baseMassSource,
    int inventorySlots, int countedStacks, boolean excluded,
    boolean fallback) {
    public static EntityMassSnapshot excluded(String source) {
        return new EntityMassSnapshot(0D, 0D, 0D, 0D, source, 0, 0, true, false);
    }
}
