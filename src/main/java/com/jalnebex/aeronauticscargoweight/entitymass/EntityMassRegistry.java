/*
 * Maps each entity type to a base mass, drawing on data-pack JSON files under entity_masses and on
 * server config lists. reload needs a running server: it clears the data maps, parses every JSON
 * file, rebuilds the config maps and logs any minecraft-namespace types left without a mass.
 * resolve then reads the shared static maps. Its priority is either ignore list, then a config
 * exact mass, then a data exact mass, then the first matching tag mass, and finally the configured
 * fallback for unknown entities.
 */
package com.jalnebex.aeronauticscargoweight.entitymass;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalnebex.aeronauticscargoweight.AeronauticsCargoWeight;
import com.jalnebex.aeronauticscargoweight.config.EntityMassConfig;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityMassRegistry {
    private static final Gson GSON = new Gson();
    private static final Map<ResourceLocation, Double> DATA_MASSES = new HashMap<>();
    private static final Map<ResourceLocation, Double> CONFIG_MASSES = new HashMap<>();
    /**
     * HashMap iteration order is unspecified, so when an entity type matches several tags, which
     * tag mass resolve returns is not fixed.
     */
    private static final Map<TagKey<EntityType<?>>, Double> TAG_MASSES = new HashMap<>();
    private static final Set<ResourceLocation> DATA_IGNORED = new HashSet<>();
    private static final Set<ResourceLocation> CONFIG_IGNORED = new HashSet<>();

    private EntityMassRegistry() {}

    public static void reload(MinecraftServer server) {
        // Only the data maps are cleared here, and the config maps are cleared in
        // reloadConfigEntries, so both sources are rebuilt on every reload.
        DATA_MASSES.clear();
        DATA_IGNORED.clear();
        TAG_MASSES.clear();
        server.getResourceManager()
            .listResources("entity_masses", id -> id.getPath().endsWith(".json"))
            .forEach((id, resource) -> {
                // A failing file is logged and skipped, and entries it stored before the failure
                // stay. Because put replaces existing values, a later file with the same key
                // overrides an earlier one.
                try (Reader reader = resource.openAsReader()) {
                    readJson(GSON.fromJson(reader, JsonObject.class), "data:" + id);
                } catch (Exception exception) {
                    AeronauticsCargoWeight.LOGGER.error(
                        "[Aeronautics: Cargo Weight/Entity Mass] Cannot load {}", id, exception);
                }
            });
        reloadConfigEntries();
        List<ResourceLocation> missing = new ArrayList<>();
        // A vanilla ID counts as missing unless it has an exact data mass or is on the data ignore
        // list; tag masses and config entries do not clear it.
        BuiltInRegistries.ENTITY_TYPE.keySet().stream()
            .filter(id -> id.getNamespace().equals("minecraft"))
            .filter(id -> !DATA_MASSES.containsKey(id) && !DATA_IGNORED.contains(id))
            .forEach(missing::add);
        if (!missing.isEmpty()) AeronauticsCargoWeight.LOGGER.warn(
            "[Aeronautics: Cargo Weight/Entity Mass] Vanilla EntityTypes missing from data registry: {}",
            missing);
        AeronauticsCargoWeight.LOGGER.info(
            "[Aeronautics: Cargo Weight/Entity Mass] Loaded {} exact masses, {} tag masses and {} ignored IDs",
            DATA_MASSES.size(), TAG_MASSES.size(), DATA_IGNORED.size());
    }

    private static void readJson(JsonObject root, String source) {
        if (root == null) return;
        JsonObject masses = root.has("masses") ? root.getAsJsonObject("masses") : new JsonObject();
        for (var entry : masses.entrySet()) {
            String key = entry.getKey();
            // getAsDouble throws on a non-numeric value, and the catch in reload then ends parsing
            // of that file.
            double value = entry.getValue().getAsDouble();
            if (!Double.isFinite(value) || value < 0D) {
                AeronauticsCargoWeight.LOGGER.warn(
                    "[Aeronautics: Cargo Weight/Entity Mass] Ignoring invalid mass {}={} from {}", key, value, source);
            } else if (key.startsWith("#")) {
                // A leading "#" marks a tag, so "#minecraft:raiders" becomes a tag key for
                // minecraft:raiders; unparsable IDs are dropped silently.
                ResourceLocation id = ResourceLocation.tryParse(key.substring(1));
                if (id != null) TAG_MASSES.put(TagKey.create(Registries.ENTITY_TYPE, id), value);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id != null) DATA_MASSES.put(id, value);
            }
        }
        if (root.has("ignore")) {
            for (JsonElement element : root.getAsJsonArray("ignore")) {
                ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
                if (id != null) DATA_IGNORED.add(id);
            }
        }
    }

    private static void reloadConfigEntries() {
        CONFIG_MASSES.clear();
        CONFIG_IGNORED.clear();
        for (String value : EntityMassConfig.ENTITY_BLACKLIST.get()) {
            ResourceLocation id = ResourceLocation.tryParse(value.trim());
            if (id != null) CONFIG_IGNORED.add(id);
        }
        for (String value : EntityMassConfig.ENTITY_OVERRIDES.get()) {
            // Splitting at the last '=' turns "minecraft:cow=700" into ID minecraft:cow and mass
            // 700. Entries without '=', or with '=' first, give split <= 0 and are skipped.
            int split = value.lastIndexOf('=');
            if (split <= 0) continue;
            ResourceLocation id = ResourceLocation.tryParse(value.substring(0, split).trim());
            try {
                double mass = Double.parseDouble(value.substring(split + 1).trim());
                // Unparsable IDs and negative, NaN or infinite masses are dropped silently.
                if (id != null && Double.isFinite(mass) && mass >= 0D) CONFIG_MASSES.put(id, mass);
            } catch (NumberFormatException ignored) {
                // Entries with an unparsable mass are skipped.
            }
        }
    }

    /**
     * Ignored types return mass 0 with ignored set, ahead of any configured or data mass.
     */
    public static BaseMass resolve(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (CONFIG_IGNORED.contains(id) || DATA_IGNORED.contains(id)) {
            return new BaseMass(0D, "blacklist", true, false);
        }
        Double configured = CONFIG_MASSES.get(id);
        if (configured != null) return new BaseMass(configured, "config:entity_type", false, false);
        Double exact = DATA_MASSES.get(id);
        if (exact != null) return new BaseMass(exact, "data:entity_type", false, false);
        for (var entry : TAG_MASSES.entrySet()) {
            if (entity.getType().is(entry.getKey())) {
                return new BaseMass(entry.getValue(), "data:entity_tag:" + entry.getKey().location(), false, false);
            }
        }
        double fallback = EntityMassConfig.UNKNOWN_MODDED_ENTITY_MASS.get();
        // The only branch that sets fallback to true.
        return new BaseMass(fallback, "config:unknown_modded_fallback", false, true);
    }

    public record BaseMass(double mass, String source, boolean ignored, boolean fallback) {}
}
