/*
 * Totals the item mass an entity carries, kept apart as inventory mass and equipment mass, and
 * counts the slots and stacks involved. inspect checks the config switch and sends players to
 * inspectPlayer. For any other entity it reads the item of an item entity or item frame, every
 * equipment slot of a living entity, the slots of a Container, and the entity item-handler
 * capability, which it reads only when the entity is not a Container. Every stack passes through
 * add, which weighs it into an Accumulator that finish turns into a Result.
 */
package com.jalnebex.aeronauticscargoweight.entitymass;

import com.jalnebex.aeronauticscargoweight.cargo.CargoItemMass;
import com.jalnebex.aeronauticscargoweight.config.EntityMassConfig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reads item stacks, vanilla equipment and the container or item-handler
 * storage of an entity through a single identity set, preventing the same
 * ItemStack from counting twice when multiple APIs expose it.
 */
public final class EntityInventoryMassResolver {
    /**
     * Per-source slot cap: a container reporting 10000 slots is read only up to index 8191.
     */
    private static final int MAX_SLOTS = 8192;

    private EntityInventoryMassResolver() {}

    public static Result inspect(Entity entity) {
        if (!EntityMassConfig.INCLUDE_ENTITY_INVENTORIES.get()) return Result.NONE;
        if (entity instanceof Player player) return inspectPlayer(player);

        Accumulator result = new Accumulator();
        // Identity semantics: two distinct stacks with equal contents both count, and only the
        // very same object reached twice is skipped.
        Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        // Entity item stacks are their primary cargo, not equipment.
        if (entity instanceof ItemEntity itemEntity) {
            result.slots++;
            add(result, seen, itemEntity.getItem(), false);
        } else if (entity instanceof ItemFrame itemFrame) {
            result.slots++;
            add(result, seen, itemFrame.getItem(), false);
        }

        if (entity instanceof LivingEntity living) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                add(result, seen, living.getItemBySlot(slot), true);
                // Counted even when the slot is empty, so slots reflects capacity rather than
                // occupied slots.
                result.slots++;
            }
        }
        if (entity instanceof Container container) {
            // A negative size clamps to 0, so the loop below does not run.
            int slots = Math.min(MAX_SLOTS, Math.max(0, container.getContainerSize()));
            result.slots += slots;
            for (int i = 0; i < slots; i++) add(result, seen, container.getItem(i), false);
        }

        // Container entities skip the capability, since their slots were just read above.
        IItemHandler handler = entity instanceof Container
            ? null : entity.getCapability(Capabilities.ItemHandler.ENTITY);
        if (handler != null) {
            int slots = Math.min(MAX_SLOTS, Math.max(0, handler.getSlots()));
            result.slots += slots;
            for (int i = 0; i < slots; i++) add(result, seen, handler.getStackInSlot(i), false);
        }
        return result.finish();
    }

    private static Result inspectPlayer(Player player) {
        if (player.isCreative()
            && !EntityMassConfig.CREATIVE_INVENTORY_ITEMS_HAVE_WEIGHT.get()) {
            return Result.NONE;
        }
        Accumulator result = new Accumulator();
        Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Inventory inventory = player.getInventory();
        int slots = Math.min(MAX_SLOTS, inventory.getContainerSize());
        result.slots += slots;
        // Indices at or above Inventory.INVENTORY_SIZE go to equipmentMass, and lower indices to
        // inventoryMass.
        for (int i = 0; i < slots; i++) add(result, seen, inventory.getItem(i), i >= Inventory.INVENTORY_SIZE);
        // The stack held on the cursor of an open menu adds one slot, and only when it is not
        // empty.
        ItemStack carried = player.containerMenu == null ? ItemStack.EMPTY
            : player.containerMenu.getCarried();
        if (!carried.isEmpty()) {
            result.slots++;
            add(result, seen, carried, false);
        }
        return result.finish();
    }

    private static void add(Accumulator result, Set<ItemStack> seen, ItemStack stack,
        boolean equipment) {
        // seen.add both tests and records the stack, so null, empty or already-seen stacks add no
        // mass and do not raise stacks.
        if (stack == null || stack.isEmpty() || !seen.add(stack)) return;
        double stackMass = CargoItemMass.stackMass(stack);
        if (equipment) result.equipmentMass += stackMass;
        else result.inventoryMass += stackMass;
        result.stacks++;
    }

    private static final class Accumulator {
        private double inventoryMass;
        private double equipmentMass;
        private int slots;
        private int stacks;

        Result finish() {
            return new Result(inventoryMass, equipmentMass, slots, stacks);
        }
    }

    /**
     * Immutable totals from one inspection; NONE is returned when inventories are disabled or a
     * creative player's items are weightless.
     */
    public record Result(double inventoryMass, double equipmentMass, int slots, int stacks) {
        public static final Result NONE = new Result(0.0D, 0.0D, 0, 0);
    }
}
