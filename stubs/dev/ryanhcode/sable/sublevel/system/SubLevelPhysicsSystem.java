// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class SubLevelPhysicsSystem {
    private final Pipeline pipeline = new Pipeline();

    public double getPartialPhysicsTick() { return 0.0D; }
    public Pipeline getPipeline() { return pipeline; }

    public static class Pipeline {
        private int statsChanges;

        public void onStatsChanged(ServerSubLevel subLevel) { statsChanges++; }
        public int getStatsChanges() { return statsChanges; }
    }
}
