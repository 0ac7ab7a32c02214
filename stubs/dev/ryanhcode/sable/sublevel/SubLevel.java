// Stand-in for the Sable physics mod.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The blocks between two corners of its level. */
public abstract class SubLevel {
    private final UUID uniqueId = UUID.randomUUID();
    private final BlockPos min;
    private final BlockPos max;

    protected SubLevel(Level level, BlockPos min, BlockPos max) {
        this.min = min;
        this.max = max;
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level).getAllSubLevels().add(this);
    }

    public UUID getUniqueId() { return uniqueId; }

    public boolean contains(BlockPos pos) {
        return pos.x() >= min.x() && pos.y() >= min.y() && pos.z() >= min.z() && pos.x() <= max.x() && pos.y() <= max.y() && pos.z() <= max.z();
    }
}
