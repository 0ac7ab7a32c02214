/*
 * Weighs the item contents of a block entity, reading one inventory chosen in a fixed order. That
 * order is a Create item vault's inventory reached by reflection, then a vanilla Container, then
 * an unsided NeoForge item handler, then the heaviest sided handler. Each scan sums
 * CargoItemMass.stackMass over at most MAX_SCANNED_SLOTS slots and stops at MAX_CONTENT_MASS. A
 * runtime failure is logged once per block-entity class and yields NONE. The cached vault method
 * and the set of warned classes are static and shared by all calls.
 */
package com.jalnebex.aeronauticscargoweight.inventorymass;

import com.jalnebex.aeronauticscargoweight.AeronauticsCargoWeight;
import com.jalnebex.aeronauticscargoweight.cargo.CargoItemMass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Detects supported inventories in priority order. When a block exposes more
 * than one sided handler, the heaviest result wins.
 */
public final class InventoryMassResolver {
    public static final int MAX_SCANNED_SLOTS = 8192;
    /**
     * Mass ceiling for one inventory; once it is reached the scan stops, so itemCount leaves out
     * any later slots.
     */
    public static final double MAX_CONTENT_MASS = 99_000.0D;

    private static final String CREATE_VAULT_CLASS =
        "com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity";
    private static final Direction[] SIDES = Direction.values();
    private static final Set<String> WARNED_TYPES = new HashSet<>();
    private static Method createVaultLocalInventory;
    /**
     * Set after the first lookup attempt, so the method is looked up only once, using the class of
     * the first vault seen.
     */
    private static boolean createVaultMethodResolved;

    private InventoryMassResolver() {}

    public static InventoryMassSnapshot inspect(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null || blockEntity.isRemoved()) return InventoryMassSnapshot.NONE;
        try {
            // Compared by class name, so Create need not be on the classpath; a vault never falls
            // through to the other routes, even when its inventory is null.
            if (blockEntity.getClass().getName().equals(CREATE_VAULT_CLASS)) {
                IItemHandler localVaultInventory = getCreateVaultLocalInventory(blockEntity);
                return localVaultInventory == null ? InventoryMassSnapshot.NONE
                    : inspectHandler(localVaultInventory, "create:item_vault_local");
            }
            if (blockEntity instanceof Container container) return inspectContainer(container);
            IItemHandler unsided = level.getCapability(Capabilities.ItemHandler.BLOCK,
                blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity, null);
            // An unsided handler is used outright, and sides are tried only when it is absent.
            if (unsided != null) return inspectHandler(unsided, "neoforge:item_handler_unsided");

            InventoryMassSnapshot best = InventoryMassSnapshot.NONE;
            for (Direction side : SIDES) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK,
                    blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity, side);
                if (handler == null) continue;
                InventoryMassSnapshot candidate = inspectHandler(handler,
                    "neoforge:item_handler_" + side.getName());
                // NONE has inventory false, so the first handler found always replaces it; after
                // that the heavier result wins, and ties go to more slots. For example, a north
                // handler holding 50.0 in 9 slots loses to an east handler holding 50.0 in 27
                // slots.
                if (!best.inventory() || candidate.contentMass() > best.contentMass()
                    || candidate.contentMass() == best.contentMass() && candidate.slots() > best.slots()) {
                    best = candidate;
                }
            }
            return best;
        } catch (RuntimeException exception) {
            warnOnce(blockEntity, exception);
            return InventoryMassSnapshot.NONE;
        }
    }

    private static InventoryMassSnapshot inspectContainer(Container container) {
        int slots = Math.min(Math.max(0, container.getContainerSize()), MAX_SCANNED_SLOTS);
        double mass = 0.0D;
        // Held as a long, so summing many large stack counts does not overflow an int.
        long count = 0L;
        for (int slot = 0; slot < slots && mass < MAX_CONTENT_MASS; slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            count += stack.getCount();
            // Clamped at the ceiling: with mass at 98,500, adding an 800 stack gives 99,000, and
            // the loop condition then ends the scan.
            mass = Math.min(MAX_CONTENT_MASS, mass + CargoItemMass.stackMass(stack));
        }
        return new InventoryMassSnapshot(true, mass, count, slots, "minecraft:container");
    }

    private static InventoryMassSnapshot inspectHandler(IItemHandler handler, String source) {
        int slots = Math.min(Math.max(0, handler.getSlots()), MAX_SCANNED_SLOTS);
        double mass = 0.0D;
        long count = 0L;
        for (int slot = 0; slot < slots && mass < MAX_CONTENT_MASS; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            count += stack.getCount();
            mass = Math.min(MAX_CONTENT_MASS, mass + CargoItemMass.stackMass(stack));
        }
        return new InventoryMassSnapshot(true, mass, count, slots, source);
    }

    /** Reflectively reads a Create item vault's local inventory; the method is looked up once. */
    private static IItemHandler getCreateVaultLocalInventory(BlockEntity blockEntity) {
        if (!createVaultMethodResolved) {
            // Set before the lookup, so a failed lookup is not retried; later calls reach the null
            // check below and return null without logging again.
            createVaultMethodResolved = true;
            try {
                createVaultLocalInventory = blockEntity.getClass().getMethod("getInventoryOfBlock");
            } catch (NoSuchMethodException exception) {
                warnOnce(blockEntity, exception);
                return null;
            }
        }
        if (createVaultLocalInventory == null) return null;
        try {
            Object inventory = createVaultLocalInventory.invoke(blockEntity);
            // A result that is not an IItemHandler becomes null, which inspect turns into NONE.
            return inventory instanceof IItemHandler handler ? handler : null;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            warnOnce(blockEntity, exception);
            return null;
        }
    }

    private static void warnOnce(BlockEntity blockEntity, Exception exception) {
        String type = blockEntity.getClass().getName();
        // add returns false for a class already logged, so each block-entity class is warned about
        // at most once.
        if (WARNED_TYPES.add(type)) {
            AeronauticsCargoWeight.LOGGER.warn(
                "[Aeronautics: Cargo Weight/Inventory Mass] Cannot inspect inventory type {}; its contents will not affect mass",
                type, exception);
        }
    }
}
