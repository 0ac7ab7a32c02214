// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.api.physics.mass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Sums the masses added to it. */
public class MassTracker {
    private double mass;

    public double getMass() { return mass; }
    public void addBlockMass(Level level, BlockState state, BlockPos pos, double mass, Vec3 inertia) { this.mass += mass; }
}
