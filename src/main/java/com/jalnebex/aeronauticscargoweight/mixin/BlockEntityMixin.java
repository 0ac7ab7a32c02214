package com.jalnebex.aeronauticscargoweight.mixin;

import com.jalnebex.aeronauticscargoweight.inventorymass.UniversalInventoryMassManager;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns block entity changes into inventory mass updates without waiting for the next poll.
 */
@Mixin(BlockEntity.class)
public abstract class BlockEntityMixin {
    /**
     * Runs at the end of every setChanged call, for every block entity and not only for those with
     * an inventory.
     */
    @Inject(method = "setChanged()V", at = @At("TAIL"))
    private void cargoWeight$blockEntityChanged(final CallbackInfo ci) {
        final BlockEntity blockEntity = (BlockEntity) (Object) this;
        // A block entity not yet placed in a level has a null level and is skipped.
        final Level level = blockEntity.getLevel();
        // Only the server tracks mass, as in InventoryMixin.
        if (level != null && !level.isClientSide()) {
            UniversalInventoryMassManager.onBlockEntityChanged(blockEntity);
        }
    }
}
