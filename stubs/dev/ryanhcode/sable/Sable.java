// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final Helper HELPER = new Helper();

    public static final class Helper {
        /** The sub-level whose blocks take in the position, or null. */
        public SubLevel getContaining(Level level, BlockPos pos) {
            for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) if (subLevel.contains(pos)) return subLevel;
            return null;
        }

        public SubLevel getContaining(Entity entity) { return getContaining(entity.level(), entity.blockPosition()); }
    }
}
