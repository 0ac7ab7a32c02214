// Stand-in for NeoForge 21.1.
package net.neoforged.neoforge.event;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
    private final PlayerList playerList;
    private final Player player;

    public OnDatapackSyncEvent(PlayerList playerList, Player player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() { return playerList; }
    public Player getPlayer() { return player; }
}
