// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem();

    public SubLevelPhysicsSystem physicsSystem() { return physicsSystem; }
}
