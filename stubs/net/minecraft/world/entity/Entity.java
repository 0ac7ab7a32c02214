// Stand-in for Minecraft 1.21.1.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BaseCapability;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setPos(double x, double y, double z) { blockPosition = BlockPos.containing(x, y, z); }
    public BlockPos blockPosition() { return blockPosition; }
    public boolean isRemoved() { return removed; }
    /**
     * Only marks it; Level drops it at its next getAllEntities call, not at once as in the game.
     */
    public void discard() { removed = true; }
    public <T> T getCapability(BaseCapability<T, Void> capability) { return capability.get(this, null); }
}
