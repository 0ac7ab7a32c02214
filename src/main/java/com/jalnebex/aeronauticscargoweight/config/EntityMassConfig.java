/*
 * Declares five server-side settings on one shared builder and builds them into SPEC, which the
 * mod constructor registers as the SERVER config. The tests show the entity mass registry and the
 * carried-item inspection reading these values, with list changes taking hold after a resource
 * reload.
 */
package com.jalnebex.aeronauticscargoweight.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config for the mass of entities aboard structures.
 */
public final class EntityMassConfig {
    /**
     * Static fields initialise in textual order, so every define above SPEC is already on the
     * builder when build() runs.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<Boolean> INCLUDE_ENTITY_INVENTORIES = BUILDER
            .comment("Whether the items an entity carries, holds or wears add to its mass.")
            .define("includeEntityInventories", true);
    public static final ModConfigSpec.ConfigValue<Boolean> CREATIVE_INVENTORY_ITEMS_HAVE_WEIGHT = BUILDER
            .comment("Whether the items of players in creative mode add to their mass.")
            .define("creativeInventoryItemsHaveWeight", false);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST = BUILDER
            .comment("Entity type ids that never add mass, such as \"minecraft:pig\".")
            .defineListAllowEmpty("entityBlacklist", List.of(), () -> "", value -> value instanceof String);
    /**
     * Per the tests, spaces around the equals sign are accepted, and entries with a non-numeric or
     * negative mass, no equals sign or an empty id are skipped.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_OVERRIDES = BUILDER
            .comment("Entity masses that replace the data packs' ones, as \"namespace:path=mass\".")
            .defineListAllowEmpty("entityOverrides", List.of(), () -> "", value -> value instanceof String);
    /**
     * The lower bound of 0.0 keeps a negative fallback out; the default 0.1 is what an entity type
     * from an unlisted mod gets.
     */
    public static final ModConfigSpec.ConfigValue<Double> UNKNOWN_MODDED_ENTITY_MASS = BUILDER
            .comment("The mass of an entity type that no data pack, tag or override gives a mass.")
            .defineInRange("unknownModdedEntityMass", 0.1D, 0.0D, Double.MAX_VALUE);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private EntityMassConfig() {}
}
