/*
 * Rebuilds a player's rank, permissions and tablist entries when the nick plugin reports the
 * nickname removed.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.nick.event.PlayerUnnickEvent;
import de.syleno.perms.bukkit.BukkitPerms;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerUnnickListener implements Listener {

    private BukkitPerms bukkitPerms;

    public PlayerUnnickListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    @EventHandler
    public void onUnnick(PlayerUnnickEvent event){
        Player player = event.getPlayer();
        // The teams are recomputed, so viewers see the real rank and name again.
        bukkitPerms.getPlayerManager().reload(player.getUniqueId());
    }

}
