/*
 * Handles the "rangerstellen" proxy command, which creates a new rank from at least six arguments.
 * After the permission check it parses the level and rejects the new rank if its name, scoreboard
 * name or level is already used. It then joins every argument from index 5 on into the scoreboard
 * prefix and passes everything to the rank manager.
 */
package de.syleno.perms.bungee.command;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.RankManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RangErstellenCommand extends Command {

    private BungeePerms bungeePerms;


    public RangErstellenCommand(BungeePerms bungeePerms) {
        super("rangerstellen");
        this.bungeePerms = bungeePerms;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            if (!(proxiedPlayer.hasPermission("system.rangerstellen") || proxiedPlayer.hasPermission("system.*"))) {
                proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Keine Rechte!");
                return;
            }
        }

        // The fifth argument is the level, and every argument from the sixth on belongs to the
        // prefix, so the prefix may contain spaces.
        if (args.length >= 6) {

            final String rank = args[0];
            final String color = args[1];
            final String chatColor = args[2];
            final String scoreboardName = args[3];
            String scoreboardPrefix = "";
            final int level;
            try {
                level = Integer.parseInt(args[4]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "Das Level muss eine Zahl sein!");
                return;
            }

            // The name check runs after the level is parsed, so a non-numeric level is reported
            // even when the name already exists.
            if (RankManager.getRank(rank, true) != null) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser Rank existiert bereits!");
                return;
            }

            // Scoreboard names must be unique, ignoring case.
            if (RankManager.getRanks().stream().anyMatch((rankSearch) -> rankSearch.getScoreboardName().equalsIgnoreCase(scoreboardName))) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser ScoreboardName existiert bereits!");
                return;
            }

            // Each access level may belong to only one rank.
            if (RankManager.getRanks().stream().anyMatch((rankSearch) -> rankSearch.getAccessLevel() == level)) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "Dieses Level existiert bereits!");
                return;
            }

            // the remaining arguments form the scoreboard prefix
            for (int i = 5; i <= args.length - 1; i++) {
                // The words are joined with single spaces: "&4Owner", "&8|", "&4" becomes "&4Owner
                // &8| &4". Extra spaces typed between them are lost, because the command arguments
                // are already split.
                if (scoreboardPrefix.isEmpty())
                    scoreboardPrefix = args[i];
                else
                    scoreboardPrefix = scoreboardPrefix + " " + args[i];
            }

            // Colors and names are passed on exactly as typed; nothing here converts "&" codes.
            this.bungeePerms.getRankManager().createRank(rank, color, chatColor, scoreboardName, scoreboardPrefix, level);
            sender.sendMessage(this.bungeePerms.getPrefix() + "Rank wurde erstellt!");
        } else {
            sender.sendMessage(this.bungeePerms.getPrefix() + "Verwendung: §e/rangerstellen Name Color ChatColor ScoreboardName Level ScoreboardPrefix");
            // The example fits the expected order: name Owner, colors &4 and &c, scoreboard name
            // A, level 100, and the rest as prefix.
            sender.sendMessage(this.bungeePerms.getPrefix() + "Beispiel: §a/rangerstellen Owner &4 &c A 100 &4Owner &8| &4");
        }
    }
}
