// Stand-in for Minecraft 1.21.1.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    /**
     * A bare menu here; the game starts it as the player's inventory menu.
     */
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    /** Stands for the creative game mode. */
    public boolean creative;

    public Player(Level level) { super(EntityType.PLAYER, level); }

    public Inventory getInventory() { return inventory; }
    public boolean isCreative() { return creative; }
}
