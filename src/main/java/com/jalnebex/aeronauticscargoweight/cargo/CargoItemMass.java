package com.jalnebex.aeronauticscargoweight.cargo;

import net.minecraft.world.item.ItemStack;

/**
 * The physics mass of carried items, in Sable's unit where a solid block weighs 1.0.
 */
public final class CargoItemMass {
    /** A full stack of 64 items weighs one solid block. */
    public static final double MASS_PER_ITEM = 1.0D / 64.0D;

    private CargoItemMass() {}

    /**
     * Every item counts the same whatever its kind: 32 items weigh 0.5, and an empty stack weighs
     * 0.
     */
    public static double stackMass(ItemStack stack) {
        return stack.isEmpty() ? 0.0D : stack.getCount() * MASS_PER_ITEM;
    }
}
