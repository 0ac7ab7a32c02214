// Stand-in for Minecraft 1.21.1.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resourceManager;
    private int tickCount;

    public MinecraftServer(Path... dataPacks) { resourceManager = new ResourceManager(List.of(dataPacks)); }

    public void start() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(this)); }
    public void reloadResources() { NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null)); }

    /**
     * Posts only the Post tick event; NeoForge also posts a Pre event before the tick.
     */
    public void tickServer() {
        tickCount++;
        overworld.tickTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld; the game's server also has the nether and the end.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ResourceManager getResourceManager() { return resourceManager; }
    public PlayerList getPlayerList() { return playerList; }
}
