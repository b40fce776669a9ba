/*
 * Preloads the joining player's rank into the manager's cache during the asynchronous pre-login
 * phase.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.perms.bukkit.BukkitPerms;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AsyncPlayerPreLoginListener implements Listener {

    private BukkitPerms bukkitPerms;

    public AsyncPlayerPreLoginListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event){
        // HIGH priority runs after lower priorities, so logins those listeners already denied are
        // skipped.
        if(!event.getLoginResult().equals(AsyncPlayerPreLoginEvent.Result.ALLOWED)) return;

        // A blocking fetch is acceptable on this async thread and lets later get calls hit the
        // cache.
        bukkitPerms.getPlayerManager().updateRank(event.getUniqueId(), bukkitPerms.getPlayerManager().getPlayerRepository().getRankSync(event.getUniqueId()));
    }

}
