/*
 * Wires the mod into the server once NeoForge constructs it. The server config spec is registered
 * on the mod's container. Game-bus listeners make both mass managers run after every server tick,
 * and rebuild the entity mass registry once the server has started and again after each data-pack
 * reload.
 */
package com.jalnebex.aeronauticscargoweight;

import com.jalnebex.aeronauticscargoweight.config.EntityMassConfig;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityMassManager;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityMassRegistry;
import com.jalnebex.aeronauticscargoweight.inventorymass.UniversalInventoryMassManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes cargo weigh on Sable's moving structures: inventory contents and entities aboard add to
 * their structure's physics mass.
 */
@Mod(AeronauticsCargoWeight.MOD_ID)
public final class AeronauticsCargoWeight {
    public static final String MOD_ID = "aeronauticscargoweight";
    /**
     * Shared by the other classes for their debug and warning lines, with the mod id as the logger
     * name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public AeronauticsCargoWeight(final IEventBus modEventBus, final ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, EntityMassConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, UniversalInventoryMassManager::onServerTick);
        // Both tick listeners take the same ServerTickEvent.Post, so inventory mass and entity
        // mass are brought up to date on the same tick.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, EntityMassManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> EntityMassRegistry.reload(event.getServer()));
        // A sync event without a player follows a data-pack reload; one with a player is a login.
        NeoForge.EVENT_BUS.addListener(OnDatapackSyncEvent.class, event -> {
            if (event.getPlayer() == null) {
                EntityMassRegistry.reload(event.getPlayerList().getServer());
            }
        });
    }
}
