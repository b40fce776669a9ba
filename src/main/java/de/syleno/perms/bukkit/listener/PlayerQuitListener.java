/*
 * Drops a leaving player's cached rank, permission attachment and scoreboard.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.perms.bukkit.BukkitPerms;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private BukkitPerms bukkitPerms;

    public PlayerQuitListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    /**
     * HIGHEST runs after lower priorities, so their quit handlers still find the cached data.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        bukkitPerms.getPlayerManager().remove(event.getPlayer().getUniqueId());
    }

}
