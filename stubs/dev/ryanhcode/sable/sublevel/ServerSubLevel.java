// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final MassTracker selfMassTracker = new MassTracker();
    private double mergedMass;

    public ServerSubLevel(ServerLevel level, BlockPos min, BlockPos max) { super(level, min, max); }

    public MassTracker getSelfMassTracker() { return selfMassTracker; }
    public double getMergedMass() { return mergedMass; }
    public void updateMergedMassData(float partialPhysicsTick) { mergedMass = selfMassTracker.getMass(); }
}
