// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Every block counts as a solid block. */
public final class PhysicsBlockPropertyHelper {
    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) { return 1.0D; }
    public static Vec3 getInertia(BlockGetter level, BlockPos pos, BlockState state) { return Vec3.ZERO; }
}
