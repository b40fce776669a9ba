// Stand-in for CubeNick's PlayerNickEvent: called after a player got a nick.
package de.syleno.nick.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerNickEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerNickEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
