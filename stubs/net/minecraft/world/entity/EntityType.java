// Stand-in for Minecraft 1.21.1.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>();
    public static final EntityType<ItemEntity> ITEM = new EntityType<>();
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>();
    /** The tags this type is in; the game binds them from data packs. */
    public final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    public boolean is(TagKey<EntityType<?>> tag) { return tags.contains(tag); }

    /**
     * Runs only when BuiltInRegistries is first loaded, so the three constants stay unregistered
     * until then, while in the game each type is registered as its constant is made. The other
     * types are bare instances with no entity class behind them.
     */
    public static void bootstrap() {
        for (String name : ("allay area_effect_cloud armadillo armor_stand arrow axolotl bat bee blaze block_display"
            + " boat bogged breeze breeze_wind_charge camel cat cave_spider chest_boat chest_minecart chicken cod"
            + " command_block_minecart cow creeper dolphin donkey dragon_fireball drowned egg elder_guardian"
            + " end_crystal ender_dragon ender_pearl enderman endermite evoker evoker_fangs experience_bottle"
            + " experience_orb eye_of_ender falling_block fireball firework_rocket fishing_bobber fox frog"
            + " furnace_minecart ghast giant glow_item_frame glow_squid goat guardian hoglin hopper_minecart horse"
            + " husk illusioner interaction iron_golem item item_display item_frame leash_knot lightning_bolt llama"
            + " llama_spit magma_cube marker minecart mooshroom mule ocelot ominous_item_spawner painting panda"
            + " parrot phantom pig piglin piglin_brute pillager player polar_bear potion pufferfish rabbit ravager"
            + " salmon sheep shulker shulker_bullet silverfish skeleton skeleton_horse slime small_fireball sniffer"
            + " snow_golem snowball spawner_minecart spectral_arrow spider squid stray strider tadpole text_display"
            + " tnt tnt_minecart trader_llama trident tropical_fish turtle vex villager vindicator wandering_trader"
            + " warden wind_charge witch wither wither_skeleton wither_skull wolf zoglin zombie zombie_horse"
            + " zombie_villager zombified_piglin").split(" ")) {
            BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.tryParse(name), switch (name) {
                case "player" -> PLAYER;
                case "item" -> ITEM;
                case "item_frame" -> ITEM_FRAME;
                default -> new EntityType<>();
            });
        }
    }
}
