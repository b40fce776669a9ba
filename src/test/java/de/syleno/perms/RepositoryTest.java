/*
 * Runs the rank and player repositories and RankManager against the local database, wired together
 * as the plugins wire them. One shared set of objects is built after the tables are dropped, and
 * RankManager then fills in its default rank asynchronously. Repository writes are queued on
 * MySQL, so tests call flush before reading back. Each test uses its own rank names and random
 * player UUIDs.
 */
package de.syleno.perms;

import de.syleno.perms.global.config.MySQLConfig;
import de.syleno.perms.global.mysql.MySQL;
import de.syleno.perms.global.mysql.Row;
import de.syleno.perms.global.mysql.repository.PlayerRepository;
import de.syleno.perms.global.mysql.repository.RankRepository;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static de.syleno.perms.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The repositories and RankManager against the database, joined as the plugins join them. */
class RepositoryTest {

    static MySQL mySQL;
    static RankManager rankManager;
    static RankRepository rankRepository;
    static PlayerRepository playerRepository;

    @BeforeAll
    static void connect() throws Exception {
        TestSupport.resetDatabase();
        // MySQLConfig is never init'ed, so its built-in defaults are used: the same database
        // TestSupport connects to.
        mySQL = new MySQL(new MySQLConfig(new File("unused.yml")));
        rankRepository = new RankRepository(mySQL);
        playerRepository = new PlayerRepository(mySQL);
        rankManager = new RankManager(rankRepository, unused -> {});
        // RankManager loads or creates ranks off the test thread; polling until a default rank
        // exists keeps tests from running too early.
        waitFor("ranks", () -> RankManager.getDefaultRank() != null);
    }

    @Test
    void defaultRankIsCreatedOnAnEmptyDatabase() {
        // On an empty database the default rank "Spieler" is created, and its '&a' colour is read
        // back as "§a".
        assertEquals("Spieler", RankManager.getDefaultRank().getRankName());
        assertEquals("§a", RankManager.getDefaultRank().getRankColor());
        CompletableFuture<Integer> stored = new CompletableFuture<>();
        rankRepository.getRanks(ranks -> stored.complete(ranks.size()));
        assertEquals(1, stored.join());
    }

    @Test
    void rankPermissionsAreAddedReadAndRemoved() {
        rankManager.createRank("Mod", "&9", "&f", "C", "&9Mod &8| &9", 50);
        // Looking up "mod" in lower case finds the rank created as "Mod".
        Rank mod = RankManager.getRank("mod", false);
        assertEquals("§9Mod §8| §9", mod.getScoreboardPrefix());
        rankManager.manipulateRankPermission(mod, "System.Kick", true);
        rankManager.manipulateRankPermission(mod, "system.ban", true);
        rankManager.manipulateRankPermission(mod, "system.ban", false);
        // Permissions are stored in lower case, so "System.Kick" becomes "system.kick". The
        // add-then-remove of "system.ban" leaves only the first.
        assertEquals(Set.of("system.kick"), rankManager.getRankPermissions(mod));

        CompletableFuture<Set<String>> stored = new CompletableFuture<>();
        // The database check uses the rank's stored name "Mod" and must agree with the in-memory
        // set.
        rankRepository.getPermissions("Mod", stored::complete);
        assertEquals(Set.of("system.kick"), stored.join());
    }

    @Test
    void timedRankKeepsTheOldOneAsBackupAndLifetimeClearsIt() {
        rankManager.createRank("VIP", "&6", "&f", "B", "&6VIP ", 10);
        rankManager.createRank("Admin", "&4", "&c", "A", "&4Admin ", 100);
        UUID player = UUID.randomUUID();
        playerRepository.manipulateRank(player, RankManager.getRank("VIP", false));
        flush();
        // Giving a timed rank over a permanent one moves the old rank into the backup table, with
        // -1 as its time, meaning permanent.
        playerRepository.manipulateRank(player, RankManager.getRank("Admin", false), 4102444800000L);
        flush();

        Row backup = backup(player);
        assertEquals("VIP", backup.get("previous_rank", String.class));
        assertEquals(-1L, backup.get("previous_rank_time", Long.class));
        assertEquals(4102444800000L, playerRepository.getRankAndTimeSync(player).get("rank_time", Long.class));

        // Setting a permanent rank again removes the backup row, so the callback receives null.
        playerRepository.manipulateRank(player, RankManager.getRank("VIP", false));
        flush();
        assertNull(backup(player));
        assertEquals("VIP", playerRepository.getRankSync(player).getRankName());
    }

    @Test
    void defaultRankIsNeverStoredForAPlayer() {
        rankManager.createRank("Helper", "&e", "&f", "D", "&eHelper ", 20);
        UUID player = UUID.randomUUID();
        playerRepository.manipulateRank(player, RankManager.getRank("Helper", false));
        flush();
        // Assigning the default rank deletes the player's row and backup; getRankSync then falls
        // back to the default rank.
        playerRepository.manipulateRank(player, RankManager.getDefaultRank());
        flush();
        assertNull(backup(player));
        assertNull(playerRepository.getRankAndTimeSync(player));
        assertEquals(RankManager.getDefaultRank(), playerRepository.getRankSync(player));
    }

    /** Waits until the writes queued so far, and those their queries queue, have run. */
    private static void flush() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The second SELECT is queued from the first one's callback, so it also runs after
        // anything that callbacks of earlier writes queued in the meantime.
        mySQL.queryAsync("SELECT 1", rows -> mySQL.queryAsync("SELECT 1", more -> done.complete(null)));
        done.join();
    }

    private static Row backup(UUID player) {
        CompletableFuture<Row> row = new CompletableFuture<>();
        // The callback gets null when the player has no backup row, which the assertNull checks
        // rely on.
        playerRepository.getBackupRankAndTimeAsync(player, row::complete);
        return row.join();
    }
}
