/*
 * Withdraws one permission from either a rank or a single player. The first argument is tried as a
 * rank name first. If no rank matches, the work moves to the plugin's pool, where the argument is
 * read as a UUID and, if that parse fails, as a player name. Online players are changed through
 * the player manager's cached data and then reloaded, while offline players are changed only in
 * the repository. Every path first checks that the permission is present and replies either way.
 */
package de.syleno.perms.bungee.command;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RemoveRechtCommand extends Command {

    private BungeePerms bungeePerms;

    public RemoveRechtCommand(BungeePerms bungeePerms) {
        super("removerecht");
        this.bungeePerms = bungeePerms;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only players are permission-checked; the console and other non-player senders go
        // straight to the argument check.
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;
            if (!proxiedPlayer.hasPermission("system.removerecht") &&
                    !proxiedPlayer.hasPermission("system.*")) {
                proxiedPlayer.sendMessage(bungeePerms.getPrefix() + "Keine Rechte!");
                return;
            }
        }
        // Exactly two arguments are accepted, e.g. "/removerecht Admin some.node"; anything else
        // gets the usage line.
        if (args.length != 2) {
            sender.sendMessage(bungeePerms.getPrefix() + "Verwendung: §e/removerecht <Spieler|Rank> <Permission>");
            return;
        }
        Rank rank = bungeePerms.getRankManager().getRank(args[0], true);
        final String permission = args[1];
        if (rank != null) {
            // The stored rank permissions are compared against the lower-cased input, so typing
            // "Some.Node" matches a stored "some.node".
            if (!bungeePerms.getRankManager().getRankPermissions(rank).contains(permission.toLowerCase())) {
                sender.sendMessage(bungeePerms.getPrefix() + "Diese Gruppe hat nicht die Permission!");
                return;
            }
            bungeePerms.getRankManager().manipulateRankPermission(rank, permission, false);
            sender.sendMessage(bungeePerms.getPrefix() + "Permission wurde entfernt! /reloadpermissions");
        } else {
            // Player lookups run on the pool rather than on the calling thread, since the offline
            // branches query the repository synchronously.
            bungeePerms.getPOOL().execute(() -> {
                try {
                    // fromString throws IllegalArgumentException for text not shaped like a UUID,
                    // which sends a plain player name into the catch branch below.
                    final UUID uuid = UUID.fromString(args[0]);
                    final ProxiedPlayer target = ProxyServer.getInstance().getPlayer(uuid);
                    if (target!= null) {
                        // For an online player the change goes to the repository, then to the
                        // in-memory rank data, then a reload, so the live player sees it without
                        // reconnecting.
                        bungeePerms.getPlayerManager().get(target.getUniqueId(), rankData -> {
                            if (!rankData.getPlayerPermissions().contains(permission.toLowerCase())) {
                                sender.sendMessage(bungeePerms.getPrefix() + "Dieser Spieler hat nicht die Permission!");
                                return;
                            }
                            bungeePerms.getPlayerManager().getPlayerRepository().removePermission(target.getUniqueId(), permission);
                            rankData.removePermission(permission);
                            bungeePerms.getPlayerManager().reload(target.getUniqueId());
                            sender.sendMessage(bungeePerms.getPrefix() + "§aPermission entfernt!");
                        });
                    } else {
                        // An offline player has no loaded data here, so the stored permissions are
                        // read directly and only the repository is updated.
                        if (!bungeePerms.getPlayerManager().getPlayerRepository().getPermissionsSync(uuid).contains(permission.toLowerCase())) {
                            sender.sendMessage(bungeePerms.getPrefix() + "Dieser Spieler hat nicht die Permission!");
                            return;
                        }
                        bungeePerms.getPlayerManager().getPlayerRepository().removePermission(uuid, permission);
                        sender.sendMessage(bungeePerms.getPrefix() + "§aPermission entfernt!");
                    }
                } catch (IllegalArgumentException e) {
                    try {
                        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                        if (target != null) {
                            bungeePerms.getPlayerManager().get(target.getUniqueId(), rankData -> {
                                if (!rankData.getPlayerPermissions().contains(permission.toLowerCase())) {
                                    sender.sendMessage(bungeePerms.getPrefix() + "Dieser Spieler hat nicht die Permission!");
                                    return;
                                }
                                bungeePerms.getPlayerManager().getPlayerRepository().removePermission(target.getUniqueId(), permission);
                                rankData.removePermission(permission);
                                bungeePerms.getPlayerManager().reload(target.getUniqueId());
                                sender.sendMessage(bungeePerms.getPrefix() + "§aPermission entfernt!");
                            });
                        } else {
                            // Names of players who are not online go through the resolver; any
                            // exception in this branch, including one from the lookup, ends in the
                            // "not found" reply.
                            final UUID uuid = bungeePerms.getNameToUUIDResolver().resolve(args[0]);
                            if (bungeePerms.getPlayerManager().getPlayerRepository().getPermissionsSync(uuid).contains(permission.toLowerCase())) {
                                bungeePerms.getPlayerManager().getPlayerRepository().removePermission(uuid, permission);
                                sender.sendMessage(bungeePerms.getPrefix() + "§aPermission entfernt!");
                            } else {
                                sender.sendMessage(bungeePerms.getPrefix() + "Dieser Spieler hat nicht die Permission!");
                            }
                        }
                    } catch (Exception ex) {
                        sender.sendMessage(bungeePerms.getPrefix() + "§cSpieler wurde nicht gefunden!");
                    }
                }
            });
        }
    }

}
