/*
 * Stores rank definitions and rank permissions in two tables, with permissions keyed by the
 * lower-cased rank name. getRanks loads every rank asynchronously and turns stored & color codes
 * into §. If no rank exists yet, it also creates the default rank, both in the returned list and
 * in the database. Permission methods lower-case both the rank name and the permission.
 */
package de.syleno.perms.global.mysql.repository;

import de.syleno.perms.global.mysql.MySQL;
import de.syleno.perms.global.rank.Rank;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RankRepository {

  private MySQL mySQL;

  public RankRepository(MySQL mySQL) {
    this.mySQL = mySQL;

    this.mySQL.execute(false, "CREATE TABLE IF NOT EXISTS perms_ranks (" +
        "name VARCHAR(30), " +
        "color CHAR(2), " +
        "chat_color CHAR(2), " +
        "scoreboard_name VARCHAR(100), " +
        "scoreboard_prefix VARCHAR(100), " +
        "access_level INT, " +
        "PRIMARY KEY(name)" +
        ")");

    this.mySQL.execute(false, "CREATE TABLE IF NOT EXISTS perms_rank_permissions (" +
        "name VARCHAR(100), " +
        "permission VARCHAR(100)" +
        ")");
  }

  public void getRanks(Consumer<List<Rank>> consumer) {
    this.mySQL.queryAsync("SELECT * FROM perms_ranks", (rows) -> {
      // This list type allows it to be iterated while another thread changes it.
      List<Rank> ranks = new CopyOnWriteArrayList<>();

      rows.all().forEach(row -> {
        // Colors are stored with &, so "&a" becomes "§a". In the scoreboard prefix, "|" also
        // becomes "▏", so "&7|" turns into "§7▏".
        ranks.add(new Rank(
            row.get("name", String.class),
            row.get("color", String.class).replace("&", "§"),
            row.get("chat_color", String.class).replace("&", "§"),
            row.get("scoreboard_name", String.class),
            row.get("scoreboard_prefix", String.class).replace("&", "§").replaceAll("[|]", "▏"),
            row.get("access_level", Integer.class)
        ));
      });

      // no ranks stored yet: create the default rank
      if (ranks.isEmpty()) {
        ranks.add(new Rank("Spieler", "§a", "§f", "Z", "§a", 1));
        // Saved with & codes, matching the conversion on load, while the in-memory copy above
        // already uses §.
        insertRank("Spieler", "&a", "&f", "Z", "&a", 1);
      }

      consumer.accept(ranks);
    });
  }

  public void getPermissions(String rankName, Consumer<Set<String>> consumer) {
    // Rank names are lower-cased for every permission query, so "Vip" and "vip" share their
    // permission rows.
    this.mySQL.queryAsync("SELECT permission FROM perms_rank_permissions WHERE name = ?", (rows) -> {
      Set<String> permissions = new HashSet<>();
      rows.all().forEach(row -> permissions.add(row.get("permission", String.class)));
      consumer.accept(permissions);
    }, rankName.toLowerCase());
  }

  public void hasPermission(String rankName, String permission, Consumer<Boolean> consumer) {
    this.mySQL.queryAsync("SELECT * FROM perms_rank_permissions WHERE name = ? AND permission = ?", (rows) -> {
      consumer.accept(rows.first() != null);
    }, rankName.toLowerCase(), permission.toLowerCase());
  }

  public void addPermission(String rankName, String permission) {
    this.mySQL.execute(true, "INSERT INTO perms_rank_permissions VALUES(?, ?)", rankName.toLowerCase(), permission.toLowerCase());
  }

  public void removePermission(String rankName, String permission) {
    this.mySQL.execute(true, "DELETE FROM perms_rank_permissions WHERE name = ? AND permission = ?", rankName.toLowerCase(), permission.toLowerCase());
  }

  /**
   * The name is stored as given here, not lower-cased like the names in the permission table.
   */
  public void insertRank(String name, String color, String chatColor, String scoreboardName, String scoreboardPrefix, int level) {
    this.mySQL.execute(true, "INSERT INTO perms_ranks VALUES(?,?,?,?,?,?)", name, color, chatColor, scoreboardName, scoreboardPrefix, level);
  }
}
