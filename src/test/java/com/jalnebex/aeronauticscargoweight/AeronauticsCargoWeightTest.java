/*
 * Exercises the mod end to end on a fresh server for each test. Each test instance starts a server
 * and lays a 16-block structure from the origin with a chest at (1,1,1) inside it. The tests then
 * check mass queries, the tick-driven updates of structure mass, or how entity masses come from
 * the mod's data, extra packs and config. The config values are static and shared, so the
 * @AfterEach method puts the changed ones back after each test.
 */
package com.jalnebex.aeronauticscargoweight;

import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.CHEST;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.chest;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.getMass;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.inventoryChanged;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.setChanged;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.startServer;
import static com.jalnebex.aeronauticscargoweight.CargoWeightExample.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnebex.aeronauticscargoweight.config.EntityMassConfig;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityInventoryMassResolver;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityInventoryMassResolver.Result;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityMassRegistry;
import com.jalnebex.aeronauticscargoweight.entitymass.EntityMassRegistry.BaseMass;
import com.jalnebex.aeronauticscargoweight.inventorymass.InventoryMassResolver;
import com.jalnebex.aeronauticscargoweight.inventorymass.InventoryMassSnapshot;
import com.jalnebex.aeronauticscargoweight.inventorymass.UniversalInventoryMassManager;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod as the game does, with the example's host. */
class AeronauticsCargoWeightTest {
    /**
     * JUnit makes a new instance for each test, so these initialisers give every test its own
     * server, structure and chest.
     */
    private final MinecraftServer server = startServer();
    private final ServerLevel level = server.overworld();
    /**
     * Covers (0,0,0) to (15,15,15), so the chest and the entities added without a position are
     * aboard, while x 50 and x 100 lie outside.
     */
    private final ServerSubLevel structure = new ServerSubLevel(level, new BlockPos(0, 0, 0), new BlockPos(15, 15, 15));
    private final ChestBlockEntity chest = chest(level, new BlockPos(1, 1, 1));

    @AfterEach
    void restoreConfig() {
        // Without these resets, a blacklist or override set in one test would still apply in the
        // next.
        EntityMassConfig.ENTITY_BLACKLIST.set(List.of());
        EntityMassConfig.ENTITY_OVERRIDES.set(List.of());
        EntityMassConfig.INCLUDE_ENTITY_INVENTORIES.set(true);
        EntityMassConfig.CREATIVE_INVENTORY_ITEMS_HAVE_WEIGHT.set(false);
    }

    private LivingEntity entity(final String type) {
        // A plain living entity of the named type, so resolve sees nothing but its type.
        return new LivingEntity(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(type)), level);
    }

    private BaseMass resolve(final String type) {
        return EntityMassRegistry.resolve(entity(type));
    }

    private double query(final BlockState state) throws Exception {
        return getMass(level, chest.getBlockPos(), state);
    }

    private static ItemStackHandler handler(final int slots, final int items) {
        final ItemStackHandler handler = new ItemStackHandler(slots);
        // Fills slot 0 only; with 640 items such a handler alone would weigh 10.0.
        handler.setStackInSlot(0, new ItemStack(items));
        return handler;
    }

    @Test
    void startRegistersTheConfigAndTheListeners(@TempDir final Path pack) throws Exception {
        assertSame(EntityMassConfig.SPEC, CargoWeightExample.CONTAINER.getConfig(ModConfig.Type.SERVER));
        final Path file = Files.createDirectories(pack.resolve("data/test/entity_masses")).resolve("pig.json");
        // An extra pack gives pigs 0.2, which the registry reads when this server starts.
        Files.writeString(file, "{\"masses\": {\"minecraft:pig\": 0.2}}");
        final MinecraftServer withPack = startServer(pack);
        final LivingEntity pig = entity("minecraft:pig");
        assertEquals(0.2D, EntityMassRegistry.resolve(pig).mass());
        // A player's login does not reload the data; the sync after a data-pack reload does.
        Files.writeString(file, "{\"masses\": {\"minecraft:pig\": 0.3}}");
        // A sync carrying a player is a login, so the changed file is not read yet.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(withPack.getPlayerList(), new Player(level)));
        assertEquals(0.2D, EntityMassRegistry.resolve(pig).mass());
        // The resource reload posts the player-less sync, and the registry then reads 0.3.
        withPack.reloadResources();
        assertEquals(0.3D, EntityMassRegistry.resolve(pig).mass());
    }

    @Test
    void massQueryAddsTheChestContents() throws Exception {
        chest.setItem(0, new ItemStack(64));
        chest.setItem(5, new ItemStack(32));
        // 64 + 32 = 96 items, and 96 / 64 = 1.5; adding the 1.0 the chest block itself weighs
        // gives 2.5.
        assertEquals(2.5D, query(CHEST));
    }

    @Test
    void inventoriesAreReadInPriorityOrder() throws Exception {
        final ItemVaultBlockEntity vault = new ItemVaultBlockEntity(new BlockPos(2, 1, 1), CHEST);
        level.setBlockEntity(vault);
        vault.getInventoryOfBlock().setStackInSlot(0, new ItemStack(64));
        Capabilities.ItemHandler.BLOCK.register(ItemVaultBlockEntity.class, (holder, side) -> handler(1, 640));
        // The vault's own inventory, 64 items weighing 1.0 in 20 slots, is read before the
        // 640-item capability handler registered for its class.
        assertEquals(new InventoryMassSnapshot(true, 1.0D, 64L, 20, "create:item_vault_local"), InventoryMassResolver.inspect(vault));
        Capabilities.ItemHandler.BLOCK.register(ChestBlockEntity.class, (holder, side) -> handler(1, 640));
        // A chest is read as a Container even with a capability handler registered for it.
        assertEquals("minecraft:container", InventoryMassResolver.inspect(chest).source());

        final BlockEntity machine = new BlockEntity(new BlockPos(3, 1, 1), CHEST);
        level.setBlockEntity(machine);
        Capabilities.ItemHandler.BLOCK.register(BlockEntity.class, (holder, side) -> handler(side == null ? 1 : 2, 64));
        // The unsided handler (asked for with a null side, one slot here) comes before the sided
        // ones.
        assertEquals("neoforge:item_handler_unsided", InventoryMassResolver.inspect(machine).source());
        // Without an unsided handler the heaviest side wins; on equal mass, the one with more slots.
        final Map<Direction, ItemStackHandler> sides = new EnumMap<>(Map.of(Direction.NORTH, handler(1, 64),
                Direction.SOUTH, handler(3, 64), Direction.UP, handler(9, 32)));
        Capabilities.ItemHandler.BLOCK.register(BlockEntity.class, (holder, side) -> sides.get(side));
        // North holds 64 items in 1 slot (1.0), south 64 in 3 slots (1.0), up 32 (0.5); north and
        // south tie on mass and south has more slots, so south is read.
        assertEquals(new InventoryMassSnapshot(true, 1.0D, 64L, 3, "neoforge:item_handler_south"), InventoryMassResolver.inspect(machine));
    }

    @Test
    void contentIsCappedUnreadableAddsNothingAndGoneBlockEntitiesUseTheCacheOfTheSameBlock() throws Exception {
        chest.setItem(0, new ItemStack(64 * 100_000));
        chest.setItem(1, new ItemStack(5));
        // A hundred thousand blocks' worth in slot 0 plus 5 items is cut down to MAX_CONTENT_MASS
        // instead of reaching about 100,000.08.
        assertEquals(new InventoryMassSnapshot(true, InventoryMassResolver.MAX_CONTENT_MASS, 6_400_000L, 27, "minecraft:container"),
                InventoryMassResolver.inspect(chest));
        chest.setItem(0, new ItemStack(64));
        // The chest now holds 64 + 5 items, and this query caches 1.0 + 5/64 for its position.
        query(CHEST);

        level.removeBlockEntity(chest.getBlockPos());
        // The block entity is gone and the queried block differs, so only that block's 1.0 comes
        // back.
        assertEquals(1.0D, query(new BlockState(new Block())));
        level.setBlockEntity(new ChestBlockEntity(chest.getBlockPos(), new BlockState(new Block())));
        // The new block entity belongs to another block, so the query on CHEST adds the cached 1.0
        // + 5/64 to the block's 1.0.
        assertEquals(2.0D + 5 / 64.0D, query(CHEST));
        level.setBlockEntity(new ChestBlockEntity(chest.getBlockPos(), CHEST) {
            @Override
            public ItemStack getItem(final int slot) {
                throw new IllegalStateException("unreadable");
            }
        });
        // A block entity whose items throw on reading adds nothing, leaving the block's 1.0.
        assertEquals(1.0D, query(CHEST));
    }

    @Test
    void setChangedAppliesTheChangeAndRefreshesPhysics() throws Exception {
        chest.setItem(0, new ItemStack(64));
        query(CHEST);
        final var pipeline = ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).physicsSystem().getPipeline();
        chest.setItem(1, new ItemStack(32));
        setChanged(chest);
        // Only the 32 added items (0.5) reach the tracker; the 64 queried before show in the
        // query's result, not here.
        assertEquals(0.5D, structure.getSelfMassTracker().getMass());
        assertEquals(0.5D, structure.getMergedMass());
        // The merged mass and one stats change show that physics was refreshed as well.
        assertEquals(1, pipeline.getStatsChanges());
    }

    @Test
    void pollAppliesChangesOfTrackedInventoriesOnEveryTenthTick() throws Exception {
        query(CHEST);
        final ChestBlockEntity outside = chest(level, new BlockPos(100, 1, 1));
        // This chest is queried while no structure covers it.
        getMass(level, outside.getBlockPos(), CHEST);
        // A structure made over the chest after its query: the chest was never tracked.
        final ServerSubLevel later = new ServerSubLevel(level, new BlockPos(100, 0, 0), new BlockPos(101, 2, 2));
        chest.setItem(0, new ItemStack(64));
        outside.setItem(0, new ItemStack(64));
        tick(server, 9);
        // Neither chest marked itself changed, so nine ticks leave the structure as it was.
        assertEquals(0.0D, structure.getSelfMassTracker().getMass());
        tick(server, 1);
        // The tenth tick polls the tracked chest and applies its 64 items as 1.0; the chest under
        // the later structure stays at 0.0 because it was never tracked.
        assertEquals(1.0D, structure.getSelfMassTracker().getMass());
        assertEquals(0.0D, later.getSelfMassTracker().getMass());

        // A cached position outlives its block entity by its grace ticks only.
        tick(server, 8);
        query(CHEST);
        level.removeBlockEntity(chest.getBlockPos());
        tick(server, 2);
        // Two ticks after the removal, the cached position still gives the block's 1.0 plus the
        // cached 1.0.
        assertEquals(2.0D, query(CHEST));
        tick(server, 10);
        // Ten ticks more and the cache for that position is gone.
        assertTrue(UniversalInventoryMassManager.cachedContentMass(level, chest.getBlockPos(), CHEST).isEmpty());
    }

    @Test
    void reloadReadsTheModDataAndOtherPacks(@TempDir final Path pack) throws Exception {
        final Path folder = Files.createDirectories(pack.resolve("data/testmod/entity_masses"));
        // A broken file is skipped without stopping the others in the folder.
        Files.writeString(folder.resolve("broken.json"), "{\"masses\": ");
        // Gives the crate 0.4 directly, every type tagged heavy 2.0 and the bad type a negative
        // mass, and lists the ghost to ignore.
        Files.writeString(folder.resolve("crates.json"), "{\"masses\": {\"testmod:crate\": 0.4, \"#testmod:heavy\": 2.0,"
                + " \"testmod:bad\": -1}, \"ignore\": [\"testmod:ghost\"]}");
        final var heavy = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.tryParse("testmod:heavy"));
        for (String name : List.of("crate", "tagged", "ghost", "bad")) {
            final EntityType<?> type = new EntityType<>();
            // All four types carry the heavy tag, so each result shows which rule beats the tag.
            type.tags.add(heavy);
            BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.tryParse("testmod:" + name), type);
        }
        startServer(pack);

        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            // No vanilla entity type may fall back to the unknown-modded mass; the mod's own data
            // has to name each one.
            assertFalse(id.getNamespace().equals("minecraft") && resolve(id.toString()).fallback(), id.toString());
        }
        assertEquals(new BaseMass(0.6D, "data:entity_type", false, false), resolve("minecraft:cow"));
        assertEquals(new BaseMass(0.4D, "data:entity_type", false, false), resolve("testmod:crate"));
        // A type with no direct entry takes its tag's mass, and the source names the tag.
        assertEquals(new BaseMass(2.0D, "data:entity_tag:testmod:heavy", false, false), resolve("testmod:tagged"));
        // Being ignored beats the tag's mass.
        assertEquals(new BaseMass(0.0D, "blacklist", true, false), resolve("testmod:ghost"));
        // The negative entry is skipped, so the tag's 2.0 applies.
        assertEquals(2.0D, resolve("testmod:bad").mass());
    }

    @Test
    void configComesBeforeDataButAfterEitherBlacklistAndBadEntriesAreSkipped() throws Exception {
        // Surrounding spaces are tolerated, and this blacklist beats the 0.9 override for cows.
        EntityMassConfig.ENTITY_BLACKLIST.set(List.of(" minecraft:cow "));
        EntityMassConfig.ENTITY_OVERRIDES.set(List.of("minecraft:cow=0.9", "minecraft:pig = 0.9", "minecraft:marker=0.5",
                "minecraft:sheep=heavy", "minecraft:wolf=-1", "minecraft:goat", "=1"));
        // The registry is rebuilt on this reload, which is when the changed lists take effect.
        server.reloadResources();
        // The marker's 0.5 override loses as well, since the data already ignores markers.
        assertTrue(resolve("minecraft:cow").ignored() && resolve("minecraft:marker").ignored());
        // Spaces around the equals sign are accepted.
        assertEquals(new BaseMass(0.9D, "config:entity_type", false, false), resolve("minecraft:pig"));
        // The malformed overrides are skipped, so sheep, wolf and goat keep their data masses.
        assertEquals(List.of(0.06D, 0.04D, 0.06D),
                List.of(resolve("minecraft:sheep").mass(), resolve("minecraft:wolf").mass(), resolve("minecraft:goat").mass()));
        // An id from an unlisted mod gets the configured 0.1 and is flagged as a fallback.
        assertEquals(new BaseMass(0.1D, "config:unknown_modded_fallback", false, true), resolve("othermod:thing"));
    }

    @Test
    void entitiesCarryTheirItemsCountingEachStackOnce() throws Exception {
        final Player player = new Player(level);
        player.getInventory().setItem(0, new ItemStack(32));
        player.getInventory().setItem(36, new ItemStack(64));
        player.containerMenu.setCarried(new ItemStack(16));
        // Inventory is 32 in slot 0 plus 16 on the cursor, 48 / 64 = 0.75; equipment is the 64 in
        // slot 36, 1.0; three stacks are counted.
        final Result carried = new Result(0.75D, 1.0D, 42, 3);
        assertEquals(carried, EntityInventoryMassResolver.inspect(player));
        player.creative = true;
        // A creative player's items count only when the config says so.
        assertEquals(Result.NONE, EntityInventoryMassResolver.inspect(player));
        EntityMassConfig.CREATIVE_INVENTORY_ITEMS_HAVE_WEIGHT.set(true);
        assertEquals(carried, EntityInventoryMassResolver.inspect(player));

        // A dropped item weighs its stack: 64 gives 1.0 in one slot.
        assertEquals(new Result(1.0D, 0.0D, 1, 1), EntityInventoryMassResolver.inspect(new ItemEntity(level, 0, 0, 0, new ItemStack(64))));
        final ItemFrame frame = new ItemFrame(level);
        frame.setItem(new ItemStack(32));
        // A framed 32-stack gives 0.5.
        assertEquals(new Result(0.5D, 0.0D, 1, 1), EntityInventoryMassResolver.inspect(frame));
        // The same stack worn and exposed through the capability counts once.
        final ItemStack helmet = new ItemStack(64);
        final LivingEntity wearer = new LivingEntity(EntityType.ITEM, level) {};
        wearer.setItemSlot(EquipmentSlot.HEAD, helmet);
        final ItemStackHandler handler = handler(2, 32);
        handler.setStackInSlot(1, helmet);
        Capabilities.ItemHandler.ENTITY.register(wearer.getClass(), (holder, context) -> handler);
        // The worn 64-stack helmet is 1.0 of equipment; the handler adds its 32 items in slot 0 as
        // 0.5 but skips slot 1, which holds that same helmet.
        assertEquals(new Result(0.5D, 1.0D, 9, 2), EntityInventoryMassResolver.inspect(wearer));
        // A container entity is read as a container, not through its capability.
        Capabilities.ItemHandler.ENTITY.register(Cart.class, (holder, context) -> handler);
        // The cart's 16 items give 0.25; the handler registered for it is not read.
        assertEquals(new Result(0.25D, 0.0D, 1, 1), EntityInventoryMassResolver.inspect(new Cart(level)));

        EntityMassConfig.INCLUDE_ENTITY_INVENTORIES.set(false);
        // With inventories turned off, no items count at all.
        assertEquals(Result.NONE, EntityInventoryMassResolver.inspect(wearer));
    }

    @Test
    void playerInventoryChangeMovesTheStructureOnTheNextTick() throws Exception {
        final Player player = new Player(level);
        level.addFreshEntity(player);
        tick(server, 10);
        // The poll on tick 10 adds the player's base mass of 0.08.
        assertEquals(0.08D, structure.getSelfMassTracker().getMass(), 1.0E-9D);
        player.getInventory().setItem(3, new ItemStack(64));
        // Marking the inventory changed makes the very next tick apply the 64 new items (+1.0),
        // without waiting for a poll.
        inventoryChanged(player);
        tick(server, 1);
        assertEquals(1.08D, structure.getSelfMassTracker().getMass(), 1.0E-9D);
        assertEquals(1.08D, structure.getMergedMass(), 1.0E-9D);
    }

    @Test
    void entitiesThatLeaveOrAreRemovedTakeTheirMassBackAndIgnoredOnesAddNone() throws Exception {
        final List<LivingEntity> aboard = List.of(entity("minecraft:cow"), entity("minecraft:pig"), entity("minecraft:marker"));
        aboard.forEach(level::addFreshEntity);
        tick(server, 10);
        // Cow 0.6 plus pig 0.1; the marker is ignored and adds nothing.
        assertEquals(0.7D, structure.getSelfMassTracker().getMass(), 1.0E-9D);
        aboard.get(0).setPos(50.0D, 1.0D, 2.0D);
        // One entity leaves the structure and the other is removed from the world.
        aboard.get(1).discard();
        tick(server, 10);
        // The next poll takes back both amounts, finding the removed pig through its applied-mass
        // record.
        assertEquals(0.0D, structure.getSelfMassTracker().getMass(), 1.0E-9D);
    }

    /** An entity that is a container, as a chest minecart is: one slot of 16 items. */
    private static final class Cart extends Entity implements Container {
        Cart(final ServerLevel level) {
            super(EntityType.ITEM, level);
        }

        public int getContainerSize() {
            return 1;
        }

        /**
         * Every read returns a fresh 16-item stack and setItem does nothing, so the contents never
         * change.
         */
        public ItemStack getItem(final int slot) {
            return new ItemStack(16);
        }

        public void setItem(final int slot, final ItemStack stack) {}
    }
}
