/*
 * Stores ranks and personal permissions per player UUID in three tables: the current rank with its
 * expiry time, a backup of the previous rank, and permission rows. The Sync methods block the
 * caller, while the Async ones hand their result to a consumer. The default rank is never stored:
 * writing it deletes the row, and reading a missing row gives the default. Permissions are
 * lower-cased when written and when checked.
 */
package de.syleno.perms.global.mysql.repository;

import de.syleno.perms.global.mysql.MySQL;
import de.syleno.perms.global.mysql.Row;
import de.syleno.perms.global.mysql.Rows;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerRepository {

  private MySQL mySQL;

  public PlayerRepository(MySQL mySQL) {
    this.mySQL = mySQL;

    this.mySQL.execute(false, "CREATE TABLE IF NOT EXISTS perms_player_ranks (" +
        "uuid VARCHAR(36), " +
        "rank VARCHAR(30), " +
        "rank_time BIGINT, " +
        "PRIMARY KEY(uuid)" +
        ")");

    this.mySQL.execute(false, "CREATE TABLE IF NOT EXISTS perms_player_ranks_backup (" +
        "uuid VARCHAR(36), " +
        "previous_rank VARCHAR(30), " +
        "previous_rank_time BIGINT, " +
        "PRIMARY KEY(uuid)" +
        ")");

    // There is no key here, so a uuid can have many rows, and addPermission inserts duplicates
    // without checking.
    this.mySQL.execute(false, "CREATE TABLE IF NOT EXISTS perms_player_permissions (" +
        "uuid VARCHAR(36), " +
        "permission VARCHAR(100)" +
        ")");
  }

  /**
   * Returns null when the player has no row, which means the default rank.
   */
  public Row getRankAndTimeSync(UUID uniqueId) {
    Rows rows = mySQL.querySync("SELECT * FROM perms_player_ranks WHERE uuid = ?", uniqueId.toString());
    return rows.first();
  }

  public void getRankAndTimeAsync(UUID uniqueId, Consumer<Row> consumer) {
    this.mySQL.queryAsync("SELECT * FROM perms_player_ranks WHERE uuid = ?", (rows) -> {
      consumer.accept(rows.first());
    }, uniqueId.toString());
  }

  public void getBackupRankAndTimeAsync(UUID uniqueId, Consumer<Row> consumer) {
    this.mySQL.queryAsync("SELECT * FROM perms_player_ranks_backup WHERE uuid = ?", (rows) -> {
      consumer.accept(rows.first());
    }, uniqueId.toString());
  }

  public void manipulateRank(UUID uniqueId, Rank rank) {
    manipulateRank(uniqueId, rank, -1L);
  }

  /**
   * Reads the current row first, then writes the backup and the new rank in that order. For
   * example, a player with permanent Vip who gets Premium until T ends up with a Vip/-1 backup and
   * a Premium/T current row. With time -1, oldRank stays null, so the backup is deleted.
   */
  public void manipulateRank(UUID uniqueId, Rank rank, long time) {
    this.getRankAndTimeAsync(uniqueId, (row) -> {
      Rank oldRank = null;
      long oldTime = -1L;

      // only a temporary rank keeps the current rank as backup
      if (row != null && time != -1L) {
        oldRank = RankManager.getRank(row.get("rank", String.class), false);
        oldTime = row.get("rank_time", Long.class);
      }

      backupRankForPlayer(uniqueId, oldRank, oldTime);
      insertRank(uniqueId, rank, time);
    });
  }

  private void insertRank(UUID uniqueId, Rank rank, long time) {
    // A null rank or the default rank (names compared ignoring case) deletes the row, so a missing
    // row always means the default rank.
    if (rank == null || rank.getRankName().equalsIgnoreCase(RankManager.getDefaultRank().getRankName())) {
      this.mySQL.execute(true, "DELETE FROM perms_player_ranks WHERE uuid = ?", uniqueId.toString());
    } else {
      this.mySQL.execute(true, "REPLACE INTO perms_player_ranks VALUES(?,?,?)", uniqueId.toString(), rank.getRankName(), time);
    }
  }

  private void backupRankForPlayer(UUID uniqueId, Rank rank, long time) {
    if (rank == null || rank.getRankName().equalsIgnoreCase(RankManager.getDefaultRank().getRankName())) {
      this.mySQL.execute(true, "DELETE FROM perms_player_ranks_backup WHERE uuid = ?", uniqueId.toString());
    } else {
      this.mySQL.execute(true, "REPLACE INTO perms_player_ranks_backup VALUES(?,?,?)", uniqueId.toString(), rank.getRankName(), time);
    }
  }

  /**
   * Falls back to the default rank when no row exists, like getRankAsync below.
   */
  public Rank getRankSync(UUID uniqueId) {
    Rows rows = mySQL.querySync("SELECT rank FROM perms_player_ranks WHERE uuid = ?", uniqueId.toString());
    Row row = rows.first();

    if (row != null) {
      return RankManager.getRank(row.get("rank", String.class), false);
    }

    return RankManager.getDefaultRank();
  }

  public void getRankAsync(UUID uniqueId, Consumer<Rank> consumer) {
    this.mySQL.queryAsync("SELECT rank FROM perms_player_ranks WHERE uuid = ?", (rows) -> {
      Row row = rows.first();

      if (row != null) {
        consumer.accept(RankManager.getRank(row.get("rank", String.class), false));
        return;
      }
      consumer.accept(RankManager.getDefaultRank());
    }, uniqueId.toString());
  }

  public void getPermissionsAsync(UUID uniqueId, Consumer<Set<String>> consumer) {
    this.mySQL.queryAsync("SELECT permission FROM perms_player_permissions WHERE uuid = ?", (rows) -> {
      Set<String> permissions = new HashSet<>();
      rows.all().forEach(row -> permissions.add(row.get("permission", String.class)));
      consumer.accept(permissions);
    }, uniqueId.toString());
  }

  public Set<String> getPermissionsSync(UUID uniqueId) {
    Set<String> permissions = new HashSet<>();
    this.mySQL.querySync("SELECT permission FROM perms_player_permissions WHERE uuid = ?", uniqueId.toString()).all().forEach(row -> permissions.add(row.get("permission", String.class)));
    return permissions;
  }

  public void hasPermission(UUID uniqueId, String permission, Consumer<Boolean> consumer) {
    // The permission is lower-cased to match what addPermission stores.
    this.mySQL.queryAsync("SELECT * FROM perms_player_permissions WHERE uuid = ? AND permission = ?", (rows) -> {
      consumer.accept(rows.first() != null);
    }, uniqueId.toString(), permission.toLowerCase());
  }

  public void addPermission(UUID uniqueId, String permission) {
    this.mySQL.execute(true, "INSERT INTO perms_player_permissions VALUES(?, ?)", uniqueId.toString(), permission.toLowerCase());
  }

  public void removePermission(UUID uniqueId, String permission) {
    this.mySQL.execute(true, "DELETE FROM perms_player_permissions WHERE uuid = ? AND permission = ?", uniqueId.toString(), permission.toLowerCase());
  }
}
