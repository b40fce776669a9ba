/*
 * On login, loads the player's data through the player manager and does the rest in its callback.
 * If the player's rank is lower than the configured free rank, the player is moved to it. The
 * player then gets a rank-coloured display name, and the rank's permissions and the player's own
 * permissions are granted on the proxy.
 */
package de.syleno.perms.bungee.listener;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PostLoginListener implements Listener {

    private BungeePerms bungeePerms;

    public PostLoginListener(BungeePerms bungeePerms) {
        this.bungeePerms = bungeePerms;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        final ProxiedPlayer player = event.getPlayer();
        this.bungeePerms.getPlayerManager().get(player.getUniqueId(), rankData -> {
            //Check if the player is in a lower rank than the freeRank and set the freeRank for it
            if (this.bungeePerms.getPermsConfig().getFreeRankTime() != -1 && this.bungeePerms.getPermsConfig().getFreeRank() != null) {
                final Rank freeRank = this.bungeePerms.getPermsConfig().getFreeRank();
                final long time = this.bungeePerms.getPermsConfig().getFreeRankTime();
                // Only players whose current rank reports a lower level than the free rank are
                // moved up. The new rank and time are set in memory, stored in the repository,
                // then reloaded.
                if (rankData.getRank().isLowerLevel(freeRank)) {
                    rankData.setRank(freeRank);
                    rankData.setRankTime(time);
                    this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(player.getUniqueId(), freeRank, time);
                    this.bungeePerms.getPlayerManager().reload(player.getUniqueId());
                    player.sendMessage(this.bungeePerms.getPrefix() + "Du bist nun in der Gruppe§8: " + freeRank.getRankColor() + freeRank.getRankName());
                }
            }
            //Set the display name for the player
            player.setDisplayName(rankData.getRank().getRankColor() + player.getName());
            //Add all the permissions that the user has per rank or per self to the player
            bungeePerms.getRankManager().getRankPermissions(rankData.getRank()).forEach(permission -> player.setPermission(permission, true));
            rankData.getPlayerPermissions().forEach(permission -> player.setPermission(permission, true));
        });
    }

}
