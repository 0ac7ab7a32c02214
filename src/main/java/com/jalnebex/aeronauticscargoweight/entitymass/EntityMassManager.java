/*
 * Moves each entity's weight onto the Sable sub-level it is in. On every post-tick, the entities
 * queued by markDirty go through update; on every 10th tick, so do every loaded entity and every
 * one still holding mass. update compares the entity's current sub-level, block position and
 * snapshot mass with its record in APPLIED. On any difference it subtracts the old amount from the
 * old sub-level's self-mass tracker, adds the new one at the entity's block, and refreshes the
 * physics system. DIRTY and APPLIED are static, synchronized and weak-keyed.
 */
package com.jalnebex.aeronauticscargoweight.entitymass;

import com.jalnebex.aeronauticscargoweight.AeronauticsCargoWeight;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps the physics mass of sub-level structures in step with the entities aboard them. The mass
 * applied for each entity is remembered so that it can be taken back when it changes or leaves.
 */
public final class EntityMassManager {
    private static final int POLL_INTERVAL_TICKS = 10;

    /** Entities recomputed on the next server tick; weak keys let discarded entities drop out. */
    private static final Set<Entity> DIRTY =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Holds, per entity, the exact sub-level, position, block state and mass last added, so the
     * same arguments with a negated mass can take it back.
     */
    private static final Map<Entity, AppliedMass> APPLIED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private EntityMassManager() {
    }

    /**
     * Only queues the entity; its mass changes on the next onServerTick, and repeated marks within
     * one tick collapse into one update.
     */
    public static void markDirty(final Entity entity) {
        DIRTY.add(entity);
    }

    /**
     * Ignored types get an excluded snapshot without their items being inspected; otherwise the
     * total is base plus inventory plus equipment. Example from the tests: a player (base 0.08)
     * with 48 inventory items (0.75) and a worn 64-stack (1.0) totals 1.83.
     */
    public static EntityMassSnapshot snapshot(final Entity entity) {
        final EntityMassRegistry.BaseMass base = EntityMassRegistry.resolve(entity);
        if (base.ignored()) {
            return EntityMassSnapshot.excluded(base.source());
        }

        final EntityInventoryMassResolver.Result carried = EntityInventoryMassResolver.inspect(entity);
        return new EntityMassSnapshot(base.mass(), carried.inventoryMass(), carried.equipmentMass(),
                base.mass() + carried.inventoryMass() + carried.equipmentMass(), base.source(),
                carried.slots(), carried.stacks(), false, base.fallback());
    }

    public static void onServerTick(final ServerTickEvent.Post event) {
        final Set<Entity> entities = new HashSet<>();
        // Copying and clearing under the set's own lock lets other threads keep marking; marks
        // made during the updates below wait for the next tick.
        synchronized (DIRTY) {
            entities.addAll(DIRTY);
            DIRTY.clear();
        }

        // Every 10th tick all entities are checked, with those that still hold applied mass so that
        // removed ones give it back.
        if (event.getServer().getTickCount() % POLL_INTERVAL_TICKS == 0) {
            // Iterating a synchronized map's key set needs a lock on the map itself.
            synchronized (APPLIED) {
                entities.addAll(APPLIED.keySet());
            }
            for (final ServerLevel level : event.getServer().getAllLevels()) {
                level.getAllEntities().forEach(entities::add);
            }
        }

        for (final Entity entity : entities) {
            update(entity);
        }
    }

    private static void update(final Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // A removed entity counts as in no sub-level, so its mass drops to 0.0 and any applied
        // amount is taken back.
        final SubLevel containing = entity.isRemoved() ? null : Sable.HELPER.getContaining(entity);
        final ServerSubLevel subLevel = containing instanceof ServerSubLevel server ? server : null;
        final EntityMassSnapshot snapshot = subLevel == null ? null : snapshot(entity);
        final double mass = snapshot == null ? 0.0D : snapshot.totalMass();
        final BlockPos pos = entity.blockPosition();
        final AppliedMass previous = APPLIED.get(entity);
        // Nothing to do when there is no record and no mass, or when the record matches the
        // sub-level (by identity), the block position and the mass within 1.0E-9. A player
        // stepping from one block to the next on the same structure fails the position test, so
        // its mass is moved.
        if (previous == null ? mass <= 0.0D : previous.subLevel() == subLevel && previous.pos().equals(pos)
                && Math.abs(previous.mass() - mass) < 1.0E-9D) {
            return;
        }

        // The old contribution is taken back where it was applied before the new one is added.
        if (previous != null) {
            APPLIED.remove(entity);
            previous.subLevel().getSelfMassTracker()
                    .addBlockMass(level, previous.state(), previous.pos(), -previous.mass(), Vec3.ZERO);
            // Only a sub-level the entity left is refreshed here; the current one is refreshed
            // once below.
            if (previous.subLevel() != subLevel) {
                refresh(level, previous.subLevel());
            }
        }

        // A positive mass implies a snapshot and so a non-null subLevel.
        if (mass > 0.0D) {
            final BlockState state = level.getBlockState(pos);
            subLevel.getSelfMassTracker().addBlockMass(level, state, pos, mass, Vec3.ZERO);
            // The block state read now is stored so that the later subtraction uses it even if the
            // block has changed since.
            APPLIED.put(entity, new AppliedMass(subLevel, pos, state, mass));
        }

        if (subLevel != null) {
            refresh(level, subLevel);
        }
        AeronauticsCargoWeight.LOGGER.debug(
                "[Aeronautics: Cargo Weight/Entity Mass] entity={} pos={} oldMass={} snapshot={} structure={}",
                entity, pos, previous == null ? 0.0D : previous.mass(), snapshot,
                subLevel == null ? null : subLevel.getUniqueId());
    }

    /** Merged mass data and pipeline stats must be refreshed, or physics keeps the old mass. */
    private static void refresh(final Level level, final ServerSubLevel subLevel) {
        // Without a server container only the tracker has changed, and the warning below records
        // that.
        if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
            final SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
            subLevel.updateMergedMassData((float) physicsSystem.getPartialPhysicsTick());
            physicsSystem.getPipeline().onStatsChanged(subLevel);
            return;
        }

        AeronauticsCargoWeight.LOGGER.warn(
                "[Aeronautics: Cargo Weight/Entity Mass] Updated tracker but could not find server physics container for {}",
                subLevel.getUniqueId());
    }

    private record AppliedMass(ServerSubLevel subLevel, BlockPos pos, BlockState state, double mass) {
    }
}
