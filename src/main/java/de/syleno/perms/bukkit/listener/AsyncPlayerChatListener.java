/*
 * Replaces the server's chat output with a rank-formatted line. The async chat event is cancelled
 * and the message is color-translated if the sender may use colors. Then, on the main thread, a
 * PermissionChatEvent lets other code cancel the line or change its format, message or receivers
 * before the rank is looked up and the placeholders are filled in.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.nick.api.NickAPI;
import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.bukkit.event.PermissionChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class AsyncPlayerChatListener implements Listener {

    private BukkitPerms bukkitPerms;

    public AsyncPlayerChatListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {

        Player player = event.getPlayer();
        // Cancelled so the server's own broadcast is suppressed; every line is sent by the code
        // below instead.
        event.setCancelled(true);

        String executorChatFormat = bukkitPerms.getChatConfig().getChatFormat();
        String message;

        if(event.getPlayer().hasPermission("system.colorchat")) {
            message = ChatColor.translateAlternateColorCodes('&', event.getMessage());
        } else {
            message = event.getMessage();
        }

        // PermissionChatEvent is fired on the main thread, not on the async chat thread.
        Bukkit.getScheduler().runTask(bukkitPerms, () -> {

            PermissionChatEvent permissionChatEvent = new PermissionChatEvent(player, message, executorChatFormat);
            Bukkit.getPluginManager().callEvent(permissionChatEvent);

            if(permissionChatEvent.isCancelled()) {
                return;
            }

            // The consumer runs immediately when the rank is cached, otherwise later on the
            // manager's pool thread.
            bukkitPerms.getPlayerManager().get(player.getUniqueId(), rank -> {

                String playerName = player.getName();
                if (bukkitPerms.isNickSupport() && NickAPI.isNicked(player.getUniqueId())) {
                    rank = NickAPI.getNickRank();
                    playerName = NickAPI.getNickProfile(player.getUniqueId()).getName();
                }

                // The message is inserted last, so placeholders a player types, such as
                // %rankname%, stay as literal text.
                String chatFormat = permissionChatEvent.getChatFormat()
                        .replace("%rankcolor%", rank.getRankColor())
                        .replace("%rankname%", rank.getRankName())
                        .replace("%playername%", playerName)
                        .replace("%chatcolor%", rank.getChatColor())
                        .replace("%message%", permissionChatEvent.getMessage());

                // When the receivers are null, the line goes to everyone online.
                if(permissionChatEvent.getReceivers() != null) {
                    permissionChatEvent.getReceivers().forEach(all -> {
                        all.sendMessage(chatFormat);
                    });
                } else {
                    Bukkit.broadcastMessage(chatFormat);
                }
            });
        });
    }

}
