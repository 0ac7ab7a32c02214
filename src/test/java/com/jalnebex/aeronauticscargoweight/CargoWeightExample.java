/*
 * Hosts the mod for the tests and for a console walkthrough. Loading the class constructs the mod
 * once. startServer runs a server on the mod's resources plus any given packs. getMass,
 * inventoryChanged and setChanged do what the game would, then call the matching handler directly
 * by reflection. main builds a structure with a chest and a player aboard, changes them step by
 * step, and prints the structure's mass after each batch of ten ticks.
 */
package com.jalnebex.aeronauticscargoweight;

import com.jalnebex.aeronauticscargoweight.mixin.BlockEntityMixin;
import com.jalnebex.aeronauticscargoweight.mixin.InventoryMixin;
import com.jalnebex.aeronauticscargoweight.mixin.PhysicsBlockPropertyHelperMixin;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Plays the game's part, on the stand-ins in stubs/: NeoForge constructs the mod once, the server
 * runs on the mod's data pack, and the mixins are woven by hand. The tests use the same host.
 */
public final class CargoWeightExample {
    /**
     * The tests read the registered server config back from this container.
     */
    public static final ModContainer CONTAINER = new ModContainer();
    /**
     * One block state shared by every chest made here; the tests build a fresh state when they
     * need a different block.
     */
    public static final BlockState CHEST = new BlockState(new Block());
    /**
     * Static, so each printed change is measured against the previous step, and the first against
     * 0.0.
     */
    private static double lastMass;

    static {
        // A static initialiser runs once per class load, so every user of this class shares one
        // set of listeners and one registered config.
        new AeronauticsCargoWeight(BusBuilder.builder().build(), CONTAINER);
    }

    private CargoWeightExample() {}

    public static void main(final String[] args) throws Exception {
        final MinecraftServer server = startServer();
        final ServerLevel level = server.overworld();
        final ServerSubLevel structure = new ServerSubLevel(level, new BlockPos(0, 0, 0), new BlockPos(15, 15, 15));
        final ChestBlockEntity chest = chest(level, new BlockPos(1, 1, 1));
        final Player player = new Player(level);
        player.setPos(2.5D, 1.0D, 2.5D);
        level.addFreshEntity(player);
        // Sable builds the structure's mass from each block's, which it asks for; here the chest's.
        structure.getSelfMassTracker().addBlockMass(level, CHEST, chest.getBlockPos(), getMass(level, chest.getBlockPos(), CHEST), Vec3.ZERO);
        step(server, structure, "empty chest queried, player (0.08) aboard");
        chest.setItem(0, new ItemStack(64));
        setChanged(chest);
        step(server, structure, "64 items put in the chest (+1.0)");
        chest.setItem(0, new ItemStack(32));
        setChanged(chest);
        step(server, structure, "32 items taken out of the chest (-0.5)");
        player.getInventory().setItem(0, new ItemStack(64));
        player.getInventory().setItem(36, new ItemStack(64));
        inventoryChanged(player);
        step(server, structure, "player's inventory filled with 128 items (+2.0)");
        player.setPos(40.0D, 1.0D, 2.5D);
        step(server, structure, "player left the structure (-2.08)");
    }

    private static void step(final MinecraftServer server, final ServerSubLevel structure, final String what) {
        // Any ten consecutive ticks include one whose count is a multiple of 10, so each step sees
        // a poll.
        tick(server, 10);
        final double mass = structure.getSelfMassTracker().getMass();
        System.out.printf("%-50s structure mass %.4f, change %+.4f%n", what, mass, mass - lastMass);
        lastMass = mass;
    }

    public static MinecraftServer startServer(final Path... packs) {
        final Path[] all = new Path[packs.length + 1];
        // The mod's resources come first, then any extra packs in the given order; with none, only
        // the mod's own data loads.
        all[0] = Path.of("src/main/resources");
        System.arraycopy(packs, 0, all, 1, packs.length);
        final MinecraftServer server = new MinecraftServer(all);
        server.start();
        return server;
    }

    public static ChestBlockEntity chest(final ServerLevel level, final BlockPos pos) {
        final ChestBlockEntity chest = new ChestBlockEntity(pos, CHEST);
        // The block is placed before its block entity is set at the same position.
        level.setBlockAndUpdate(pos, CHEST);
        level.setBlockEntity(chest);
        return chest;
    }

    public static void tick(final MinecraftServer server, final int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** PhysicsBlockPropertyHelper.getMass: its handler gets Sable's base mass at the return. */
    public static double getMass(final ServerLevel level, final BlockPos pos, final BlockState state) throws Exception {
        // The returnable is cancellable and seeded with the unmodified mass; the handler may
        // overwrite it, and getReturnValueD reads whatever it left.
        final var cir = new CallbackInfoReturnable<>("getMass", true, PhysicsBlockPropertyHelper.getMass(level, pos, state));
        // The receiver is null because this handler is static.
        callHandler(PhysicsBlockPropertyHelperMixin.class, null, level, pos, state, cir);
        return cir.getReturnValueD();
    }

    public static void inventoryChanged(final Player player) throws Exception {
        player.getInventory().setChanged();
        // An anonymous subclass gives the handler an instance whose player field points at this
        // player.
        final InventoryMixin inventory = new InventoryMixin() {};
        inventory.player = player;
        callHandler(InventoryMixin.class, inventory, new CallbackInfo("setChanged", false));
    }

    public static void setChanged(final BlockEntity blockEntity) throws Exception {
        blockEntity.setChanged();
        // Woven, the handler's "this" is the block entity: its code becomes a static method taking it first.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        // The copy is renamed and made public with Object as superclass; it loses its constructor,
        // and each method becomes public static with a leading BlockEntity parameter. Local 0,
        // formerly this, is then the block entity, so the handler's cast holds. Frames are skipped
        // on reading and recomputed on writing, because the changed descriptors make the old ones
        // wrong.
        new ClassReader(BlockEntityMixin.class.getResourceAsStream("BlockEntityMixin.class")).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // The new name must be in this class's package, since defineHiddenClass only
                // accepts a class in the lookup's own package.
                super.visit(version, Opcodes.ACC_PUBLIC, "com/jalnebex/aeronauticscargoweight/Woven", null, "java/lang/Object", null);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return name.equals("<init>") ? null : super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name,
                        "(" + Type.getDescriptor(BlockEntity.class) + descriptor.substring(1), null, null);
            }
        }, ClassReader.SKIP_FRAMES);
        // The true argument makes the lookup initialise the hidden class at once.
        final Class<?> woven = MethodHandles.lookup().defineHiddenClass(writer.toByteArray(), true).lookupClass();
        callHandler(woven, null, blockEntity, new CallbackInfo("setChanged", false));
    }

    private static void callHandler(final Class<?> mixin, final Object receiver, final Object... args) throws Exception {
        // Takes the first declared method, so each class passed here must declare exactly one;
        // getDeclaredMethods gives no fixed order.
        final Method handler = mixin.getDeclaredMethods()[0];
        handler.setAccessible(true);
        handler.invoke(receiver, args);
    }
}
