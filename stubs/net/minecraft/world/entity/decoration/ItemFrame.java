// Stand-in for Minecraft 1.21.1.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level) { super(EntityType.ITEM_FRAME, level); }

    public ItemStack getItem() { return item; }
    /**
     * Keeps the stack as given; the game keeps a copy of count one.
     */
    public void setItem(ItemStack item) { this.item = item; }
}
