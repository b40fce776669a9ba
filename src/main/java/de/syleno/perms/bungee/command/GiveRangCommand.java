/*
 * Handles the "giverang" proxy command, which gives a player a rank either for life or until an
 * end time built from an amount and a unit. execute checks permission, argument count and the
 * rank, then hands off to setRank, which runs on the plugin's pool. setRank accepts either a UUID
 * string or a player name. For an online player it updates the cached rank data, writes the
 * repository and reloads; for an offline player it only writes the repository. The value -1 is
 * both the lifetime marker passed to setRank and the error result of getTime, which premiumall
 * also uses.
 */
package de.syleno.perms.bungee.command;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class GiveRangCommand extends Command {
	
	private BungeePerms bungeePerms;

	
	public GiveRangCommand(BungeePerms bungeePerms) {
		super("giverang");
		this.bungeePerms = bungeePerms;
		}

	@Override
	public void execute(CommandSender sender, String[] args) {

		// Only players are checked for permission; console and other non-player senders always get
		// past this block.
		if(sender instanceof ProxiedPlayer) {
			final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

			if(!proxiedPlayer.hasPermission("system.giverang") && !proxiedPlayer.hasPermission("system.*")) {
				proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Keine Rechte!");
				return;
			}
		}

		// Two arguments give a lifetime rank and four give a timed one; three or five are
		// rejected.
		if(!(args.length == 2 || args.length == 4)) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Verwendung: §e/giverang <Spieler> <Rank> (<Time> <Format>)");
			return;
		}

		final Rank rank = RankManager.getRank(args[1], true);
		if(rank == null) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "§cDieser Rank existiert nicht!");
			return;
		}

		if(args.length == 2) {
			// -1 stands for a lifetime rank here, the same value getTime returns for an unknown
			// unit.
			this.setRank(sender, args[0], rank, -1);
			return;
		}

		// Ranks are compared by name, ignoring case, so the default rank can only be given through
		// the two-argument form.
		if(rank.getRankName().equalsIgnoreCase(RankManager.getDefaultRank().getRankName())) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "§cDer Default-Rank kann nur Lifetime gegeben werden!");
			return;
		}

		int time;
		try {
			time = Integer.parseInt(args[2]);
		} catch(NumberFormatException ignored) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Keine Zahl!");
			return;
		}

		final String format = args[3];
		final long rangEndTime = getTime(time, format);

		// -1 here means getTime did not recognise the unit in args[3].
		if(rangEndTime == -1) {
			sender.sendMessage(this.bungeePerms.getPrefix() + "Ungültige Zeit!");
			return;
		}

		this.setRank(sender, args[0], rank, rangEndTime);
	}

	private void setRank(CommandSender sender, String player, Rank rank, long time) {
		this.bungeePerms.getPOOL().execute(() -> {
			try {
				// UUID.fromString throws IllegalArgumentException for text that is not a UUID,
				// which sends control to the name branch in the catch below.
				final UUID uuid = UUID.fromString(player);

				final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(uuid);
				// An online player's cached data is changed inside the callback, so the repository
				// write, reload and both messages run only once that data is handed over.
				if(proxiedPlayer != null) {
					this.bungeePerms.getPlayerManager().get(proxiedPlayer.getUniqueId(), (rankData -> {
						rankData.setRank(rank);
						rankData.setRankTime(time);

						// The repository is written before reload is called for the same UUID.
						this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(proxiedPlayer.getUniqueId(), rank, time);
						this.bungeePerms.getPlayerManager().reload(proxiedPlayer.getUniqueId());

						sender.sendMessage(this.bungeePerms.getPrefix() + "Spieler §e" + proxiedPlayer.getName() + " §7wurde in die Gruppe §e" + rank.getRankColor() + rank.getRankName() + " §7gesetzt!");
						proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Du bist nun in der Gruppe§8: " + rank.getRankColor() + rank.getRankName());
					}));

					return;
				}

				// For an offline UUID only the repository is written, and the confirmation shows
				// the raw UUID because no name is known.
				this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(uuid, rank, time);
				sender.sendMessage(this.bungeePerms.getPrefix() + "Spieler §e" + uuid + " §7wurde in die Gruppe §e" + rank.getRankColor() + rank.getRankName() + " §7gesetzt!");
			} catch(IllegalArgumentException ex) {
				// not a UUID, treat the argument as a player name
				try {
					final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(player);
					if(proxiedPlayer == null) {
						// Offline names go through the resolver; any exception it throws, or that
						// the repository write throws, ends in the catch below and reports the
						// player as not found.
						final UUID uuid = this.bungeePerms.getNameToUUIDResolver().resolve(player);

						this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(uuid, rank, time);
						sender.sendMessage(this.bungeePerms.getPrefix() + "Spieler §e" + player + " §7wurde in die Gruppe §e" + rank.getRankColor() + rank.getRankName() + " §7gesetzt!");

						return;
					}

					this.bungeePerms.getPlayerManager().get(proxiedPlayer.getUniqueId(), (rankData) -> {
						rankData.setRank(rank);
						rankData.setRankTime(time);

						this.bungeePerms.getPlayerManager().getPlayerRepository().manipulateRank(proxiedPlayer.getUniqueId(), rank, time);
						this.bungeePerms.getPlayerManager().reload(proxiedPlayer.getUniqueId());

						sender.sendMessage(this.bungeePerms.getPrefix() + "Spieler §e" + proxiedPlayer.getName() + " §7wurde in die Gruppe §e" + rank.getRankColor() + rank.getRankName() + " §7gesetzt!");
						proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Du bist nun in der Gruppe§8: " + rank.getRankColor() + rank.getRankName());
					});
				} catch(Exception ignored) {
					// Every failure in the name branch gives this one message, whatever its cause.
					sender.sendMessage(this.bungeePerms.getPrefix() + "§cSpieler wurde nicht gefunden!");
				}
			}
		});
	}

	// Returns the end time in millis (CET) after adding the given amount, or -1 for an unknown format
	public static long getTime(int time, String format) {
		// The calendar starts at the current instant and is then switched to CET, so the fields
		// read below are CET wall-clock values.
		final Calendar to = Calendar.getInstance();
		to.setTimeZone(TimeZone.getTimeZone("CET"));

		final int year = to.get(Calendar.YEAR);
		final int month = to.get(Calendar.MONTH);
		final int day = to.get(Calendar.DATE);

		final int hour = to.get(Calendar.HOUR_OF_DAY);
		final int minute = to.get(Calendar.MINUTE);
		final int second = to.get(Calendar.SECOND);

		// Units are matched ignoring case, in German or English; "m" means minutes, and there is
		// no unit for months or years.
		if(format.equalsIgnoreCase("Tag") || format.equalsIgnoreCase("Tage") || format.equalsIgnoreCase("Day") || format.equalsIgnoreCase("Days") || format.equalsIgnoreCase("d")) {
			// Calendar is lenient by default, so an overflowing field rolls over: 30 January plus
			// 5 days sets day 35, which becomes 4 February. Milliseconds keep their current value,
			// because set does not clear them.
			to.set(year, month, day + time, hour, minute, second);
			return to.getTimeInMillis();
		} else if(format.equalsIgnoreCase("Stunde") || format.equalsIgnoreCase("Stunden") || format.equalsIgnoreCase("hour") || format.equalsIgnoreCase("hours") || format.equalsIgnoreCase("h")) {
			to.set(year, month, day, hour + time, minute, second);
			return to.getTimeInMillis();
		} else if(format.equalsIgnoreCase("Minute") || format.equalsIgnoreCase("Minuten") || format.equalsIgnoreCase("Minutes") || format.equalsIgnoreCase("m")) {
			to.set(year, month, day, hour, minute + time, second);
			return to.getTimeInMillis();
		} else if(format.equalsIgnoreCase("Sekunde") || format.equalsIgnoreCase("Sekunden") || format.equalsIgnoreCase("Second") || format.equalsIgnoreCase("Seconds") || format.equalsIgnoreCase("s")) {
			to.set(year, month, day, hour, minute, second + time);
			return to.getTimeInMillis();
		}
		
		// Any other unit falls through to -1.
		return -1;
	}
}
