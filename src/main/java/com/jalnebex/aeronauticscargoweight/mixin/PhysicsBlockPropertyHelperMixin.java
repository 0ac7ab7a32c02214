/*
 * This adds the mass of inventory contents to the value that PhysicsBlockPropertyHelper.getMass
 * returns. When a live block entity of the queried block is present, it is inspected, its snapshot
 * is reported to UniversalInventoryMassManager, and its content mass is added. Otherwise, the last
 * cached content mass for the position is added if the cached block matches.
 */
package com.jalnebex.aeronauticscargoweight.mixin;

import com.jalnebex.aeronauticscargoweight.inventorymass.InventoryMassResolver;
import com.jalnebex.aeronauticscargoweight.inventorymass.InventoryMassSnapshot;
import com.jalnebex.aeronauticscargoweight.inventorymass.UniversalInventoryMassManager;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;

import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PhysicsBlockPropertyHelper.class)
public abstract class PhysicsBlockPropertyHelperMixin {
    @Inject(
            method = "getMass",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void cargoWeight$addInventoryContentsMass(
            final BlockGetter level,
            final BlockPos pos,
            final BlockState state,
            final CallbackInfoReturnable<Double> cir
    ) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        // Only server-side block entities contribute inventory mass
        if (blockEntity != null && !(blockEntity.getLevel() instanceof ServerLevel)) {
            return;
        }

        // This path covers queries where the block entity is absent or belongs to a different
        // block. In that case no snapshot is taken and nothing new is observed.
        if (blockEntity == null || blockEntity.getBlockState().getBlock() != state.getBlock()) {
            final OptionalDouble cached = UniversalInventoryMassManager.cachedContentMass(level, pos, state);
            if (cached.isPresent()) {
                cir.setReturnValue(cir.getReturnValueD() + cached.getAsDouble());
            }
            return;
        }

        final InventoryMassSnapshot snapshot = InventoryMassResolver.inspect(blockEntity);
        if (!snapshot.inventory()) {
            return;
        }

        UniversalInventoryMassManager.observeFromMassQuery(blockEntity, snapshot);
        // For example, a base mass of 10 with 32.5 of contents returns 42.5.
        cir.setReturnValue(cir.getReturnValueD() + snapshot.contentMass());
    }
}
