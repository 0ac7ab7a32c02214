// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final List<SubLevel> subLevels = new ArrayList<>();

    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, key -> key instanceof ServerLevel ? new ServerSubLevelContainer() : new SubLevelContainer());
    }

    public List<SubLevel> getAllSubLevels() { return subLevels; }
}
