// Stand-in for Minecraft 1.21.1.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;

/**
 * Holds no players and only links back to the server.
 */
public record PlayerList(MinecraftServer getServer) {}
