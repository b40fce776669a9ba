/*
 * Rebuilds a player's rank, permissions and tablist entries when the nick plugin reports a new
 * nickname.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.nick.event.PlayerNickEvent;
import de.syleno.perms.bukkit.BukkitPerms;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerNickListener implements Listener {

    private BukkitPerms bukkitPerms;

    public PlayerNickListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    @EventHandler
    public void onNick(PlayerNickEvent event){
        Player player = event.getPlayer();
        // reload reapplies team names and prefixes, so other viewers switch to the nick rank.
        bukkitPerms.getPlayerManager().reload(player.getUniqueId());
    }

}
