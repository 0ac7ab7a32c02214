// Stand-in for Minecraft 1.21.1.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(0);
    private final int count;

    public ItemStack(int count) { this.count = count; }

    public boolean isEmpty() { return count <= 0; }
    public int getCount() { return count; }
}
