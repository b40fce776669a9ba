/*
 * Handles the "premiumall" proxy command, which gives a rank for a limited time to every player.
 * The rank and its end time, computed by GiveRangCommand.getTime, are stored in the plugin config
 * as the free rank and saved. Then each online player whose current rank is lower gets cached
 * data, repository and reload updated, and the whole proxy gets a broadcast.
 */
package de.syleno.perms.bungee.command;

import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PremiumAllCommand extends Command {
	
	private BungeePerms bungeePerms;

	
	public PremiumAllCommand(BungeePerms bungeePerms) {
		super("premiumall");
		this.bungeePerms = bungeePerms;
		}

	@Override
	public void execute(CommandSender sender, String[] args) {

		if(sender instanceof ProxiedPlayer) {
			final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

			if(!proxiedPlayer.hasPermission("system.premiumall") && !proxiedPlayer.hasPermission("system.*")) {
				proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Keine Rechte!");
				return;
			}
		}

		// Exactly three arguments are accepted; unlike giverang there is no lifetime form.
		if(args.length != 3) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Verwendung: §e/premiumall <Rank> <Time> <Format>");
			return;
		}

		final Rank rank = RankManager.getRank(args[0], true);
		if(rank == null) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "§cDieser Rank existiert nicht!");
			return;
		}

		final int time;
		try {
			time = Integer.parseInt(args[1]);
		} catch(NumberFormatException ex) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Keine Zahl!");
			return;
		}

		final String format = args[2];
		final long rangEndTime = GiveRangCommand.getTime(time, format);

		if(rangEndTime == -1) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Ungültige Zeit!");
			return;
		}

		// Both config values are set before save; if save throws, only the stack trace is printed,
		// no player is updated and the sender gets no reply.
		this.bungeePerms.getPermsConfig().setFreeRank(rank);
		this.bungeePerms.getPermsConfig().setFreeRankTime(rangEndTime);

		try {
			this.bungeePerms.getPermsConfig().save();

			sender.sendMessage(this.bungeePerms.getPrefix() + "Alle Spieler haben diesen Rang erhalten!");

			ProxyServer.getInstance().getPlayers().forEach((player) ->
					this.bungeePerms.getPlayerManager().get(player.getUniqueId(), (rankData -> {
						// Only players whose current rank is lower than the given one are changed;
						// the rest keep their rank and get no message.
						if(rankData.getRank().isLowerLevel(rank)) {
							rankData.setRank(rank);
							rankData.setRankTime(rangEndTime);

							this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(player.getUniqueId(), rank, rangEndTime);
							this.bungeePerms.getPlayerManager().reload(player.getUniqueId());

							player.sendMessage(this.bungeePerms.getPrefix() + "Du bist nun in der Gruppe§8: " + rank.getRankColor() + rank.getRankName());
						}
					})));

			ProxyServer.getInstance().broadcast(" ");
			// The broadcast repeats the amount and unit as typed, for example "7 d", not the
			// computed end time.
			ProxyServer.getInstance().broadcast(this.bungeePerms.getPrefix() + "Alle Spieler haben den Rang " + rank.getRankColor() + rank.getRankName() + " §7für §e" + time + " " + format + " §7erhalten!");
			ProxyServer.getInstance().broadcast(" ");
		} catch(InvalidConfigurationException ex) {
			ex.printStackTrace();
		}
	}
}
