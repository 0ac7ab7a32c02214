/*
 * Keeps the physics mass of moving structures (server sub-levels) in step with the contents of
 * inventory block entities placed on them. A mass query passes its snapshot to
 * observeFromMassQuery, which caches the content mass per position and, for a block entity inside
 * a sub-level, records it as observed. Later, onBlockEntityChanged and a poll every few ticks
 * re-inspect observed block entities and push only the change in content mass into the sub-level's
 * mass tracker. The per-level position cache also lets a mass query at a position without a
 * matching block entity still report the last known content mass. Server ticks prune both maps.
 */
package com.jalnebex.aeronauticscargoweight.inventorymass;

import com.jalnebex.aeronauticscargoweight.AeronauticsCargoWeight;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class UniversalInventoryMassManager {
    /**
     * The poll runs only on server ticks whose count is a multiple of this.
     */
    private static final int POLL_INTERVAL_TICKS = 10;
    /**
     * A cache entry whose position has no block entity is dropped once it is older than this many
     * game ticks. Pruning runs only on poll ticks, so the actual removal can come later.
     */
    private static final int REMOVED_POSITION_GRACE_TICKS = 2;
    /**
     * 200 ticks. Older entries are kept only while their position is still inside a server
     * sub-level.
     */
    private static final int STATIC_POSITION_CACHE_TICKS = 20 * 10;

    /**
     * The content mass last applied for each observed block entity, which is the baseline for the
     * next delta. Weak keys let discarded block entities be collected. The synchronized wrapper
     * covers single calls only, so iteration must hold the map's lock.
     */
    private static final Map<BlockEntity, ObservedInventory> OBSERVED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per level, maps a packed BlockPos to the last content mass and block type seen there. The
     * inner maps are ConcurrentHashMaps created in cachePosition.
     */
    private static final Map<Level, Map<Long, CachedPositionMass>> POSITION_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private UniversalInventoryMassManager() {
    }

    /**
     * The first observation stores the snapshot mass as the baseline without touching the tracker,
     * because the calling mass query already returns that mass with the block. Later deltas are
     * measured from it.
     */
    public static void observeFromMassQuery(final BlockEntity blockEntity, final InventoryMassSnapshot snapshot) {
        if (!snapshot.inventory()) {
            return;
        }

        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        final long gameTime = serverLevel.getGameTime();
        cachePosition(blockEntity, snapshot.contentMass(), gameTime);

        // Positions outside sub-levels are still cached above but are never observed.
        if (Sable.HELPER.getContaining(serverLevel, blockEntity.getBlockPos()) instanceof ServerSubLevel) {
            OBSERVED.put(blockEntity, new ObservedInventory(snapshot.contentMass(), snapshot.itemCount(), gameTime));
        }
    }

    /**
     * This returns a value only when the cached block equals the queried block, so a different
     * block placed at the same position gets nothing. Getters that are not a Level have no cache.
     */
    public static OptionalDouble cachedContentMass(final BlockGetter getter, final BlockPos pos, final BlockState queriedState) {
        if (!(getter instanceof Level level)) {
            return OptionalDouble.empty();
        }

        final Map<Long, CachedPositionMass> byPosition = POSITION_CACHE.get(level);
        if (byPosition == null) {
            return OptionalDouble.empty();
        }

        final CachedPositionMass cached = byPosition.get(pos.asLong());
        if (cached == null || cached.block() != queriedState.getBlock()) {
            return OptionalDouble.empty();
        }

        return OptionalDouble.of(cached.contentMass());
    }

    /**
     * Block entities outside a sub-level are ignored here and are not added to the observed set.
     */
    public static void onBlockEntityChanged(final BlockEntity blockEntity) {
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!(Sable.HELPER.getContaining(serverLevel, blockEntity.getBlockPos()) instanceof ServerSubLevel)) {
            return;
        }

        updateObservedInventory(blockEntity, "setChanged");
    }

    public static void onServerTick(final ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % POLL_INTERVAL_TICKS != 0) {
            return;
        }

        // The keys are copied under the map lock because updateObservedInventory puts into
        // OBSERVED during the loop, and iterating the WeakHashMap directly would then fail.
        final ArrayList<BlockEntity> observedCopy;
        synchronized (OBSERVED) {
            observedCopy = new ArrayList<>(OBSERVED.keySet());
        }

        for (final BlockEntity blockEntity : observedCopy) {
            if (blockEntity == null || blockEntity.isRemoved() || !(blockEntity.getLevel() instanceof ServerLevel)) {
                OBSERVED.remove(blockEntity);
                continue;
            }

            updateObservedInventory(blockEntity, "poll");
        }

        // Per level, this drops cache entries whose block entity has been gone longer than the
        // grace period, and stale entries outside sub-levels.
        for (final ServerLevel level : event.getServer().getAllLevels()) {
            final Map<Long, CachedPositionMass> byPosition = POSITION_CACHE.get(level);
            if (byPosition == null) {
                continue;
            }

            final long gameTime = level.getGameTime();
            // Drop entries whose block entity is gone after a short grace period, and stale entries outside sub-levels
            byPosition.entrySet().removeIf(entry -> {
                final BlockPos pos = BlockPos.of(entry.getKey());
                // For example, at gameTime 1000 with lastSeen 997 and no block entity, the age is
                // 3 and the entry is removed. With a block entity present, age 150 keeps the
                // entry. Age 250 keeps it only inside a sub-level.
                final long age = gameTime - entry.getValue().lastSeenGameTime();
                if (level.getBlockEntity(pos) == null) {
                    return age > REMOVED_POSITION_GRACE_TICKS;
                }

                if (age <= STATIC_POSITION_CACHE_TICKS) {
                    return false;
                }

                return !(Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel);
            });
        }
    }

    /**
     * The baseline is taken from the observed entry if there is one, otherwise from a matching
     * position cache entry, otherwise zero. The new snapshot is stored before the delta is
     * applied, so a repeated trigger with unchanged contents yields zero.
     */
    private static void updateObservedInventory(final BlockEntity blockEntity, final String trigger) {
        final Level level = blockEntity.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!(Sable.HELPER.getContaining(level, blockEntity.getBlockPos()) instanceof ServerSubLevel serverSubLevel)) {
            // A block entity that has left its sub-level stops being observed, and no mass is
            // removed.
            OBSERVED.remove(blockEntity);
            return;
        }

        final InventoryMassSnapshot snapshot = InventoryMassResolver.inspect(blockEntity);
        if (!snapshot.inventory()) {
            return;
        }

        final long gameTime = serverLevel.getGameTime();
        ObservedInventory previous = OBSERVED.get(blockEntity);
        if (previous == null) {
            final Map<Long, CachedPositionMass> byPosition = POSITION_CACHE.get(level);
            final CachedPositionMass cached = byPosition == null ? null : byPosition.get(blockEntity.getBlockPos().asLong());
            // A block entity first seen by this path, such as one recreated at a cached position,
            // starts from the cached mass. For example, a cached 40 and a snapshot of 45 add 5,
            // not 45.
            if (cached != null && cached.block() == blockEntity.getBlockState().getBlock()) {
                previous = new ObservedInventory(cached.contentMass(), 0L, cached.lastSeenGameTime());
            }
        }

        if (previous == null) {
            // With no baseline, the whole content mass is added.
            previous = new ObservedInventory(0.0D, 0L, gameTime);
        }

        OBSERVED.put(blockEntity, new ObservedInventory(snapshot.contentMass(), snapshot.itemCount(), gameTime));
        cachePosition(blockEntity, snapshot.contentMass(), gameTime);

        final double delta = snapshot.contentMass() - previous.contentMass();
        // Differences this small are treated as floating-point noise.
        if (Math.abs(delta) < 1.0E-9D) {
            return;
        }

        final MassTracker tracker = serverSubLevel.getSelfMassTracker();
        final BlockState state = blockEntity.getBlockState();
        final Vec3 inertia = PhysicsBlockPropertyHelper.getInertia(level, blockEntity.getBlockPos(), state);
        final double totalBefore = tracker.getMass();
        // Only the difference goes to the tracker, so contents that drop from 45 to 30 pass -15.
        tracker.addBlockMass(level, state, blockEntity.getBlockPos(), delta, inertia);
        if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
            final SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
            // After the tracker changes, the merged mass data is recomputed at the physics
            // system's partial tick and the pipeline is notified.
            serverSubLevel.updateMergedMassData((float) physicsSystem.getPartialPhysicsTick());
            physicsSystem.getPipeline().onStatsChanged(serverSubLevel);
            AeronauticsCargoWeight.LOGGER.debug(
                    "[Aeronautics: Cargo Weight/Inventory Mass] trigger={} type={} pos={} source={} items={} "
                            + "oldContentMass={} newContentMass={} delta={} structure={} totalBefore={} totalAfter={}",
                    trigger,
                    blockEntity.getClass().getName(),
                    blockEntity.getBlockPos(),
                    snapshot.source(),
                    snapshot.itemCount(),
                    previous.contentMass(),
                    snapshot.contentMass(),
                    delta,
                    serverSubLevel.getUniqueId(),
                    totalBefore,
                    tracker.getMass()
            );
            return;
        }

        // This is reached when the tracker was already updated but no server container exists, so
        // the merged mass data was not refreshed.
        AeronauticsCargoWeight.LOGGER.warn(
                "[Aeronautics: Cargo Weight/Inventory Mass] Updated tracker but could not find server physics container at {}",
                blockEntity.getBlockPos()
        );
    }

    /**
     * This overwrites any earlier entry for the position and skips block entities without a level.
     */
    private static void cachePosition(final BlockEntity blockEntity, final double contentMass, final long gameTime) {
        final Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        POSITION_CACHE.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>())
                .put(blockEntity.getBlockPos().asLong(), new CachedPositionMass(
                        blockEntity.getBlockState().getBlock(),
                        contentMass,
                        gameTime
                ));
    }

    private record ObservedInventory(double contentMass, long itemCount, long lastSeenGameTime) {
    }

    /**
     * The block is stored so that lookups can reject entries after the block at the position has
     * been replaced.
     */
    private record CachedPositionMass(Block block, double contentMass, long lastSeenGameTime) {
    }
}
