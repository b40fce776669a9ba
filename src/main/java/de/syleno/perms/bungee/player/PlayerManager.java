/*
 * Caches each player's rank, rank expiry time and personal permissions, and applies them to the
 * player on the proxy. The cache is shared state inherited from the base manager: get fills it on
 * a pool thread from PlayerRepository, reload reads it back, and run changes cached entries in
 * place. reload sets proxy permissions and the display name, then sends a plugin message that
 * tells the player's backend server to reload as well. run clears an expired free rank in the
 * config and swaps each expired player rank for the player's backup rank.
 */
package de.syleno.perms.bungee.player;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.bungee.config.PermsConfig;
import de.syleno.perms.global.mysql.Row;
import de.syleno.perms.global.mysql.repository.PlayerRepository;
import de.syleno.perms.global.player.AbstractPlayerManager;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerManager extends AbstractPlayerManager<RankData> implements Runnable {

  private BungeePerms bungeePerms;
  /**
   * Captured once at construction; run reads and clears the free-rank settings on this same
   * object.
   */
  private PermsConfig permsConfig;

  public PlayerManager(BungeePerms bungeePerms, PlayerRepository playerRepository) {
    super(playerRepository);

    this.bungeePerms = bungeePerms;
    this.permsConfig = bungeePerms.getPermsConfig();
  }

  /**
   * Answers at once from the cache when an entry exists; otherwise the action runs later on a pool
   * thread. A player without a rank row gets the default rank with time -1, which run treats as
   * never expiring.
   */
  @Override
  public void get(UUID player, Consumer<RankData> action) {
    if (this.getPlayerCache().containsKey(player)) {
      action.accept(this.getPlayerCache().get(player));
      return;
    }

    this.getPOOL().execute(() -> {
      // computeIfAbsent stores the loaded data, so later calls hit the cache; the blocking queries
      // are acceptable because this already runs off the caller's thread.
      action.accept(this.getPlayerCache().computeIfAbsent(player, (p) -> {
        Row row = this.getPlayerRepository().getRankAndTimeSync(p);
        Set<String> permissions = this.getPlayerRepository().getPermissionsSync(p);
        RankData rankData;

        if (row != null) {
          rankData = new RankData(
              RankManager.getRank(row.get("rank", String.class), false),
              row.get("rank_time", Long.class),
              permissions
          );
        } else {
          rankData = new RankData(
              RankManager.getDefaultRank(),
              -1L,
              permissions
          );
        }

        return rankData;
      }));
    });
  }

  @Override
  public void reload(UUID player) {
    ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(player);

    // Players who are not on the proxy are skipped entirely, including the backend message.
    if (proxiedPlayer == null) return;

    get(player, rankData -> {
      // The old permissions are unset first, so removed or expired ones end; the player's proxy
      // groups give theirs back.
      new ArrayList<>(proxiedPlayer.getPermissions()).forEach(permission -> proxiedPlayer.setPermission(permission, false));
      proxiedPlayer.addGroups(proxiedPlayer.getGroups().toArray(new String[0]));
      // Rank permissions are granted first and personal permissions after them at the end; both
      // are set to true, so neither set takes anything away from the other.
      bungeePerms.getRankManager().getRankPermissions(rankData.getRank()).forEach(permission -> proxiedPlayer.setPermission(permission, true));
      // The rank's color code is put in front of the plain name, so the name shows in the rank
      // color.
      proxiedPlayer.setDisplayName(rankData.getRank().getRankColor() + proxiedPlayer.getName());
      rankData.getPlayerPermissions().forEach(permission -> proxiedPlayer.setPermission(permission, true));
    });

    // tell the backend server to reload the player's permissions as well
    ProxyServer.getInstance().getScheduler().schedule(bungeePerms, () -> {
      // A player who left or is between servers has no server connection to send on.
      if (proxiedPlayer.getServer() == null) return;

      // This is scheduled on its own and does not wait for the get callback above. The payload is
      // three UTF strings: the channel tag, the action and the player name, and the backend must
      // read them in that order.
      ByteArrayDataOutput byteArrayDataOutput = ByteStreams.newDataOutput();
      byteArrayDataOutput.writeUTF("PERMISSIONS");
      byteArrayDataOutput.writeUTF("reload_player");
      byteArrayDataOutput.writeUTF(proxiedPlayer.getName());

      proxiedPlayer.getServer().sendData("BungeeCord", byteArrayDataOutput.toByteArray());
    }, 1L, TimeUnit.SECONDS);
  }

  @Override
  public void run() {
    // One timestamp in epoch milliseconds is used for every expiry comparison in this pass.
    long current = System.currentTimeMillis();

    // -1 means no free rank is set. For example, with a free-rank time of 1000 and a current time
    // of 1500, both settings are reset and saved.
    if (permsConfig.getFreeRankTime() != -1L && permsConfig.getFreeRank() != null && current > permsConfig.getFreeRankTime()) {
      permsConfig.setFreeRankTime(-1L);
      permsConfig.setFreeRank(null);

      try {
        permsConfig.save();
      } catch (InvalidConfigurationException e) {
        // A failed save is only printed, and the in-memory values stay cleared.
        e.printStackTrace();
      }
    }

    // Only entries with a real time earlier than now are handled; -1 entries are skipped. Each
    // match starts its own async lookup of the backup row.
    this.getPlayerCache().entrySet().stream().filter(e -> e.getValue().getRankTime() != -1L && current > e.getValue().getRankTime()).forEach(e -> {
      this.getPlayerRepository().getBackupRankAndTimeAsync(e.getKey(), (row) -> {
        Rank rank = RankManager.getDefaultRank();
        long time = -1L;

        // The backup rank is restored unless it has expired too. For example, with a
        // previous_rank_time of 1200 and a current time of 1500, the player falls back to the
        // default rank with time -1.
        if (row != null) {
          rank = RankManager.getRank(row.get("previous_rank", String.class), false);
          time = row.get("previous_rank_time", Long.class);

          if (time != -1L && current > time) {
            time = -1L;
            rank = RankManager.getDefaultRank();
          }
        }

        // The cached object is updated in place, so the get call inside reload finds the new rank
        // without a query.
        e.getValue().setRank(rank);
        e.getValue().setRankTime(time);

        // The database is written before reload applies the new rank to the online player.
        getPlayerRepository().manipulateRank(e.getKey(), rank, time);
        reload(e.getKey());

        ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(e.getKey());

        // Only online players are told which rank they now hold.
        if (proxiedPlayer != null) {
          proxiedPlayer.sendMessage(bungeePerms.getPrefix() + "Dein Rang ist abgelaufen. Du erhälst deinen vorherigen Rang§8: " + rank.getRankColor() + rank.getRankName());
        }
      });
    });
  }

}
