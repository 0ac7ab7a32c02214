// Stand-in for the Create mod.
package com.simibubi.create.content.logistics.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends BlockEntity {
    /**
     * Always 20 slots; Create sizes a vault's inventory by the vault.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(20);

    public ItemVaultBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public ItemStackHandler getInventoryOfBlock() { return inventory; }
}
