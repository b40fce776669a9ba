/*
 * Static facade for other plugins. Reads go straight to the rank manager or the player repository,
 * while every write is turned into an addrecht or removerecht console command, so it takes the
 * same path as a typed command.
 */
package de.syleno.perms.bungee.api;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.RankManager;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ProxyServer;

@SuppressWarnings("unused")
public class BungeePermissionAPI {

  public static Set<String> getRankPermissions(String rankName) {
    // The rank is first looked up by name, and whatever RankManager.getRank returns for an unknown
    // name is passed on unchanged.
    return BungeePerms.getInstance().getRankManager().getRankPermissions(RankManager.getRank(rankName, true));
  }

  /**
   * Reads from the repository and not from the online player cache, unlike
   * BungeeRankAPI.getRankSync.
   */
  public static Set<String> getPlayerPermissionsSync(UUID uniqueId) {
    return BungeePerms.getInstance().getPlayerManager().getPlayerRepository().getPermissionsSync(uniqueId);
  }

  public static void getPlayerPermissionsAsync(UUID uniqueId, Consumer<Set<String>> consumer) {
    BungeePerms.getInstance().getPlayerManager().getPlayerRepository().getPermissionsAsync(uniqueId, consumer);
  }

  /**
   * Rank and player targets can share one command because addrecht tries its first argument as a
   * rank name, then as a UUID, then as a player name.
   */
  public static void addRankPermission(String rankName, String permission) {addPermission(rankName, permission);}
  public static void removeRankPermission(String rankName, String permission) {removePermission(rankName, permission);}

  /**
   * The UUID is sent as its string form, which the command parses back with UUID.fromString.
   */
  public static void addPlayerPermission(UUID uniqueId, String permission) {addPermission(uniqueId.toString(), permission);}
  public static void addPlayerPermission(String playerName, String permission) {addPermission(playerName, permission);}

  public static void removePlayerPermission(UUID uniqueId, String permission) {removePermission(uniqueId.toString(), permission);}
  public static void removePlayerPermission(String playerName, String permission) {removePermission(playerName, permission);}

  /**
   * Arguments are joined with single spaces, so a name or permission containing a space changes
   * the argument count and addrecht answers with its usage text; running as the console skips the
   * player permission check.
   */
  private static void addPermission(String player, String permission) {
    ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), "addrecht " + player + " " + permission);
  }

  private static void removePermission(String player, String permission) {
    ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), "removerecht " + player + " " + permission);
  }
}
