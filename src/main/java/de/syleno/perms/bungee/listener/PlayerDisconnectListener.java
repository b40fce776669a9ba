/*
 * On disconnect, removes the leaving player's entry from the player manager by UUID;
 * PostLoginListener asks the same manager for that player's data at join.
 */
package de.syleno.perms.bungee.listener;

import de.syleno.perms.bungee.BungeePerms;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerDisconnectListener implements Listener {

	private BungeePerms bungeePerms;

	public PlayerDisconnectListener(BungeePerms bungeePerms) {
		this.bungeePerms = bungeePerms;
	}

	@EventHandler
	public void onPlayerDisconnect(PlayerDisconnectEvent event) {
		bungeePerms.getPlayerManager().remove(event.getPlayer().getUniqueId());
	}

}
