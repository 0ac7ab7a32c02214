/*
 * After a player's inventory finishes setChanged, this flags that player as dirty in
 * EntityMassManager, on the server only, so entity mass can react to inventory edits.
 */
package com.jalnebex.aeronauticscargoweight.mixin;

import com.jalnebex.aeronauticscargoweight.entitymass.EntityMassManager;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class InventoryMixin {
    @Shadow
    @Final
    public Player player;

    @Inject(method = "setChanged()V", at = @At("TAIL"))
    private void cargoWeight$entityInventoryChanged(final CallbackInfo ci) {
        if (!this.player.level().isClientSide()) {
            EntityMassManager.markDirty(this.player);
        }
    }
}
