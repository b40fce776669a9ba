/*
 * Rank queries and rank assignment for other plugins. Queries look in the player manager's cache
 * of online players first and fall back to the player repository; the name-based query goes
 * through the online player list and then the name-to-UUID resolver. Assignments check that the
 * rank exists, then run giverang as the console.
 */
package de.syleno.perms.bungee.api;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

@SuppressWarnings("unused")
public class BungeeRankAPI {

  public static Rank getRankSync(UUID uniqueId) {
    // A cache hit answers from memory; a miss uses the repository's synchronous lookup.
    if (BungeePerms.getInstance().getPlayerManager().getPlayerCache().containsKey(uniqueId)) return BungeePerms.getInstance().getPlayerManager().getPlayerCache().get(uniqueId).getRank();
    return BungeePerms.getInstance().getPlayerManager().getPlayerRepository().getRankSync(uniqueId);
  }

  public static void getRankAsync(UUID uniqueId, Consumer<Rank> consumer) {
    // On a cache hit the consumer runs at once on the caller's thread; otherwise the repository
    // decides when it is called.
    if (BungeePerms.getInstance().getPlayerManager().getPlayerCache().containsKey(uniqueId)) {
      consumer.accept(BungeePerms.getInstance().getPlayerManager().getPlayerCache().get(uniqueId).getRank());
      return;
    }
    BungeePerms.getInstance().getPlayerManager().getPlayerRepository().getRankAsync(uniqueId, consumer);
  }

  public static void getRankAsync(String name, Consumer<Rank> consumer) {
    ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(name);
    if (proxiedPlayer != null) {
      if (BungeePerms.getInstance().getPlayerManager().getPlayerCache().containsKey(proxiedPlayer.getUniqueId())) {
        consumer.accept(BungeePerms.getInstance().getPlayerManager().getPlayerCache().get(proxiedPlayer.getUniqueId()).getRank());
        return;
      }
      // Online but not cached: the rank comes from the player manager's get instead of the
      // repository.
      BungeePerms.getInstance().getPlayerManager().get(proxiedPlayer.getUniqueId(), rankData -> consumer.accept(rankData.getRank()));
      return;
    }
    // An offline name is resolved to a UUID first; any exception thrown here is printed and the
    // consumer receives null, so callers must handle a null rank.
    try {
      BungeePerms.getInstance().getPlayerManager().getPlayerRepository().getRankAsync(BungeePerms.getInstance().getNameToUUIDResolver().resolve(name), consumer);
    } catch (Exception e) {
      e.printStackTrace();
      consumer.accept(null);
    }
  }

  /**
   * A time of -1 with a null format means no duration, so giverang is sent without the last two
   * arguments.
   */
  public static void setRank(UUID uniqueId, String rankName) {runSetRankCommand(uniqueId.toString(), rankName, -1, null);}
  public static void setRank(UUID uniqueId, String rankName, int time, String format) {runSetRankCommand(uniqueId.toString(), rankName, time, format);}

  public static void setRank(String playerName, String rankName) {runSetRankCommand(playerName, rankName, -1, null);}
  public static void setRank(String playerName, String rankName, int time, String format) {runSetRankCommand(playerName, rankName, time, format);}

  /**
   * Either amount -1 or a null format alone drops the duration; for example setRank(uuid, "vip",
   * 30, null) sends a plain giverang.
   */
  private static void runSetRankCommand(String player, String rankName, int amount, String format) {
    // Checking here logs an error instead of sending an unknown rank to giverang, and the command
    // then receives rank.getRankName() rather than the caller's input.
    Rank rank = RankManager.getRank(rankName, true);
    if (rank == null) {
      System.out.println("[Permissions] ERROR: Rank '" + rankName + "' for the player '" + player + "' not exists!");
      return;
    }
    if (amount == -1 || format == null) {
      ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), "giverang " + player + " " + rank.getRankName());
      return;
    }
    // For example, amount 30 appends " 30 " followed by the format string after the rank name.
    ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), "giverang " + player + " " + rank.getRankName() + " " + amount + " " + format);
  }
}
