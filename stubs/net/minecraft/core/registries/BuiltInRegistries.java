// Stand-in for Minecraft 1.21.1.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    /**
     * Unknown ids give null here, not pig as in the game.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static { EntityType.bootstrap(); }
}
