// Stand-in for CubeNick's PlayerUnnickEvent: called after a player's nick was removed.
package de.syleno.nick.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerUnnickEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerUnnickEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
