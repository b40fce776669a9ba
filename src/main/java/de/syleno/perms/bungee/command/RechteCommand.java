/*
 * Handles the "rechte" proxy command, which lists the permissions of a rank or, when no rank
 * matches, of a player. Rank permissions are read right away on the command thread. The player
 * lookup runs on the plugin's pool: an online player is answered from cached rank data. An offline
 * name is resolved to a UUID, and its permissions are read synchronously from the repository.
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

public class RechteCommand extends Command {

    private BungeePerms bungeePerms;


    public RechteCommand(BungeePerms bungeePerms) {
        super("rechte");
        this.bungeePerms = bungeePerms;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            if (!proxiedPlayer.hasPermission("system.rechte") && !proxiedPlayer.hasPermission("system.*")) {
                proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Keine Rechte!");
                return;
            }
        }

        // Exactly one argument is accepted; it can be either a rank name or a player name.
        if (args.length != 1) {
            sender.sendMessage(this.bungeePerms.getPrefix() + "Verwendung: §e/rechte <Rank>");
            return;
        }

        final String group = args[0];

        // The rank lookup comes first, so a player whose name matches a rank name always gets that
        // rank's permissions listed instead.
        final Rank rank = RankManager.getRank(group, true);

        if (rank != null) {
            sender.sendMessage(this.bungeePerms.getPrefix() + rank.getRankColor() + rank.getRankName() + " §7Rechte:");

            this.bungeePerms.getRankManager().getRankPermissions(rank).forEach((permission) ->
                    sender.sendMessage(this.bungeePerms.getPrefix() + "§7- §e" + permission));

            return;
        }

        // no rank with that name, look it up as a player
        this.bungeePerms.getPOOL().execute(() -> {

            try {
                // Players are found by name only; unlike giverang, a UUID string is not parsed
                // here.
                final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(group);
                if (proxiedPlayer != null) {

                    this.bungeePerms.getPlayerManager().get(proxiedPlayer.getUniqueId(), (rankData -> {
                        sender.sendMessage(this.bungeePerms.getPrefix() + "§e" + proxiedPlayer.getName() + " §7Rechte:");

                        rankData.getPlayerPermissions().forEach((permission) ->
                                sender.sendMessage(this.bungeePerms.getPrefix() + "§7- §e" + permission));
                    }));

                    return;
                }

                // Any exception from the resolver or the repository read is caught below and
                // reported as player not found.
                final UUID uuid = this.bungeePerms.getNameToUUIDResolver().resolve(group);
                // The header is sent before the repository read, so a failed read shows the header
                // followed by the not-found message.
                sender.sendMessage(this.bungeePerms.getPrefix() + "§e" + group + " §7Rechte:");

                this.bungeePerms.getPlayerManager().getPlayerRepository().getPermissionsSync(uuid).forEach((permission) ->
                        sender.sendMessage(this.bungeePerms.getPrefix() + "§7- §e" + permission));
            } catch (final Exception ignored) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "§cSpieler wurde nicht gefunden!");
            }
        });
    }
}
