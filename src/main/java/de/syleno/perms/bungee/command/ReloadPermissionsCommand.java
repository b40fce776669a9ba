package de.syleno.perms.bungee.command;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.RankManager;

import java.util.ArrayList;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Proxy command /reloadpermissions. It reloads ranks and rank permissions, reapplies them to
 * online players, and tells the backend servers to reload.
 */
public class ReloadPermissionsCommand extends Command {

	private BungeePerms bungeePerms;


	public ReloadPermissionsCommand(BungeePerms bungeePerms) {
		super("reloadpermissions");
		this.bungeePerms = bungeePerms;
	}

	public void execute(CommandSender commandSender, String[] args) {
		if(commandSender instanceof ProxiedPlayer) {
			final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) commandSender;

			if(!proxiedPlayer.hasPermission("system.reloadpermissions") && !proxiedPlayer.hasPermission("system.*")) {
				proxiedPlayer.sendMessage(this.bungeePerms.getPrefix() + "Keine Rechte!");
				return;
			}
		}

		// Rank permissions load only in the callback after the ranks have loaded, so they are read
		// against the fresh rank list.
		this.bungeePerms.getRankManager().loadRanks((ignored) -> this.bungeePerms.getRankManager().loadRankPermissions((ignored1) -> {
			// ignore.yml is read again, so that its free rank is the reloaded rank as well.
			try {
				this.bungeePerms.getPermsConfig().reload();
			} catch (InvalidConfigurationException e) {
				e.printStackTrace();
			}
			commandSender.sendMessage(this.bungeePerms.getPrefix() + "Ranks & Permissions reloaded!");

			ProxyServer.getInstance().getPlayers().forEach((player) -> this.bungeePerms.getPlayerManager().get(player.getUniqueId(), (rankData -> {
				// The cached rank is swapped for the reloaded one, whose permissions were just loaded.
				rankData.setRank(RankManager.getRank(rankData.getRank().getRankName(), false));
				// The old permissions are unset first, so removed ones end; the player's proxy groups
				// give theirs back.
				new ArrayList<>(player.getPermissions()).forEach((permission) -> player.setPermission(permission, false));
				player.addGroups(player.getGroups().toArray(new String[0]));
				BungeePerms.getInstance().getRankManager().getRankPermissions(rankData.getRank()).forEach((permission) -> player.setPermission(permission, true));
				rankData.getPlayerPermissions().forEach((permission) -> player.setPermission(permission, true));
			})));

			// tell the backend servers to reload as well
			final ByteArrayDataOutput output = ByteStreams.newDataOutput();
			// The backend reads two UTF strings on the "BungeeCord" channel, "PERMISSIONS" and
			// then "reload", and must read them in that order.
			output.writeUTF("PERMISSIONS");
			output.writeUTF("reload");
			ProxyServer.getInstance().getServers().values().forEach((serverInfo -> serverInfo.sendData("BungeeCord", output.toByteArray())));
		}));
	}
}
