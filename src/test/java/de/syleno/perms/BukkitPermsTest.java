/*
 * Runs the server-side plugin inside the server that ServerStandIn starts and checks joins,
 * permissions, chat, tab list teams, proxy messages and the APIs. Setup points the Mojang lookups
 * at a local service, seeds one VIP rank with Alice in it, and asks the plugin to reload. Each
 * test then reads the server output after a mark() position through awaitLine. The tests run in
 * @Order and share state: alice and bob stay online from test 2 to test 10, and later tests rely
 * on ranks and permissions added earlier.
 */
package de.syleno.perms;

import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.bukkit.api.BukkitPermissionAPI;
import de.syleno.perms.bukkit.api.BukkitRankAPI;
import de.syleno.perms.bukkit.api.ScoreboardAPI;
import de.syleno.perms.bukkit.api.tablist.TablistInterface;
import de.syleno.perms.bukkit.event.PermissionChatEvent;
import de.syleno.perms.global.rank.Rank;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.MojangStandIn;
import standin.ServerStandIn;

import static de.syleno.perms.TestSupport.awaitLine;
import static de.syleno.perms.TestSupport.mark;
import static de.syleno.perms.TestSupport.sql;
import static de.syleno.perms.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server side through the server stand-in with the nick plugin stand-in, the plugin enabled as
 * plugin.yml names it. The ranks are put into the database as the proxy would. The tests build on
 * each other in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BukkitPermsTest {

    /**
     * Alice's UUID appears in the seeded rows; BOB has no rank row, so Bob shows the default rank.
     */
    static final UUID ALICE = UUID.fromString("11111111-1111-4111-8111-111111111111");
    static final UUID BOB = UUID.fromString("22222222-2222-4222-8222-222222222222");
    /**
     * The tests expect the player who joins with this UUID to be op and to hold every permission.
     */
    static final UUID ADMIN = UUID.fromString("00000000-0000-4000-8000-000000000000");

    static ServerStandIn server;
    /**
     * The plugin's data folder inside the temporary server directory, where its YAML configs are
     * written.
     */
    static File dataFolder;
    static Player alice;
    static Player bob;

    @BeforeAll
    static void enable() throws Exception {
        TestSupport.resetDatabase();
        // Both resolvers read this property, so name and UUID lookups go to the service started
        // here.
        System.setProperty("mojang.api.url", MojangStandIn.start(0, new File("stubs/names.txt")));
        File work = Files.createTempDirectory("server").toFile();
        dataFolder = new File(work, "plugins/CubePerms");
        server = ServerStandIn.start(work, true);
        // Mark 0 searches all output since start, so a line printed before this call still counts.
        awaitLine(0, "[CubePerms] Ranks & Permissions loaded!");
        // The rows go straight into the database in the proxy's layout: rank name, colour, chat
        // colour, scoreboard name, prefix and level; rank permissions are keyed by the lower-case
        // name, the denied node has a leading -, and -1 makes the rank lifetime.
        sql("INSERT INTO perms_ranks VALUES('VIP', '&6', '&f', 'B', '&6VIP &8| ', 10)",
                "INSERT INTO perms_rank_permissions VALUES('vip', 'system.*'), ('vip', '-system.fly')",
                "INSERT INTO perms_player_ranks VALUES('" + ALICE + "', 'VIP', -1)",
                "INSERT INTO perms_player_permissions VALUES('" + ALICE + "', 'chat.extra')");
        int mark = mark();
        // The seeded rows take effect only after this reload message, and the next line waits for
        // its confirmation.
        server.proxy("PERMISSIONS", "reload");
        awaitLine(mark, "[CubePerms] Ranks & Permissions reloaded!");
    }

    static Team team(Player viewer, String name) {
        return viewer.getScoreboard().getTeam(name);
    }

    static String prefix(Player viewer, String team) {
        // Null when the viewer's scoreboard has no such team, which the waitFor conditions use to
        // poll until the team appears.
        return team(viewer, team) == null ? null : team(viewer, team).getPrefix();
    }

    static String chat(String name, String message) {
        int mark = mark();
        server.chat(name, message);
        // Returns the first broadcast line after the mark, i.e. the formatted chat line.
        return awaitLine(mark, "[broadcast] ");
    }

    @Test
    @Order(1)
    void enableWritesConfigsAndFindsTheNickPlugin() {
        for (String name : List.of("mysql.yml", "chat.yml", "admins.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        awaitLine(0, "[CubePerms] Enabled nick support!");
        waitFor("nick support", () -> BukkitPerms.getInstance().isNickSupport());
    }

    @Test
    @Order(2)
    void joinAppliesPermissionsDisplayNameAndTablistBothWays() {
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        // Registered before the join, so the callback fires when loading finishes, and join()
        // below blocks until then.
        BukkitPermissionAPI.whenPermissionsLoaded(ALICE, loaded::complete);
        alice = server.join("Alice", ALICE);
        loaded.join();
        assertEquals("§6Alice", alice.getDisplayName());
        // system.colorchat is not set itself and is granted through VIP's system.*, while
        // -system.fly in the same rank denies system.fly.
        assertTrue(server.perm("Alice", "system.colorchat"));
        assertFalse(server.perm("Alice", "system.fly"));
        assertTrue(server.perm("Alice", "chat.extra"));
        // Nothing grants build.place or a wildcard above it, so it stays false.
        assertFalse(server.perm("Alice", "build.place"));
        // A team name is the scoreboard name plus the player name, here B + Alice. The seeded
        // prefix &6VIP &8| shows as §6VIP §8▏ , so & codes are translated and the | is replaced.
        assertEquals("§6VIP §8▏ ", prefix(alice, "BAlice"));

        bob = server.join("Bob", BOB);
        // Each player has a scoreboard of their own, so both directions are awaited: Bob must see
        // Alice's team, and Alice must see Bob's team of the default rank (Z, prefix §a).
        waitFor("the teams both ways", () -> team(bob, "BAlice") != null && team(alice, "ZBob") != null);
        assertTrue(team(alice, "ZBob").hasEntry("Bob"));
        assertEquals("§a", prefix(bob, "ZBob"));
        CompletableFuture<Void> now = new CompletableFuture<>();
        BukkitPermissionAPI.whenPermissionsLoaded(BOB, now::complete);
        // For a player whose permissions have already loaded, the callback runs at once.
        assertTrue(now.isDone());
    }

    @Test
    @Order(3)
    void adminsGetOpAndEverything() {
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        BukkitPermissionAPI.whenPermissionsLoaded(ADMIN, loaded::complete);
        Player admin = server.join("Admin", ADMIN);
        loaded.join();
        assertTrue(admin.isOp());
        assertTrue(server.perm("Admin", "any.thing"));

        server.quit("Admin");
        // Quitting drops the player's permission attachment and gives the player the main
        // scoreboard again.
        assertFalse(BukkitPerms.getInstance().getPlayerManager().getPermissionAttachments().containsKey(ADMIN));
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), admin.getScoreboard());
    }

    /**
     * Registered in test 4: it cancels lines containing secret and sends lines containing whisper
     * only to Alice, with a format of its own.
     */
    public static class ChatListener implements Listener {
        @EventHandler
        public void onChat(PermissionChatEvent event) {
            if (event.getMessage().contains("secret")) event.setCancelled(true);
            if (event.getMessage().contains("whisper")) {
                event.setReceivers(Set.of(alice));
                event.setChatFormat("%playername% whispers %message%");
            }
        }
    }

    @Test
    @Order(4)
    void chatIsFormattedFromChatYmlAndOtherPluginsCanChangeIt() {
        // Bob's line follows chat.yml's format with the default rank's values: %rankcolor% §a,
        // %rankname% Spieler, %chatcolor% §f. His &c stays literal while Alice's becomes §c, as
        // only she holds system.colorchat, through system.*.
        assertEquals("[broadcast] §aSpieler §8| §aBob §8» §fhi &cred", chat("Bob", "hi &cred"));
        assertEquals("[broadcast] §6VIP §8| §6Alice §8» §fhi §cred", chat("Alice", "hi &cred"));

        Bukkit.getPluginManager().registerEvents(new ChatListener(), BukkitPerms.getInstance());
        int mark = mark();
        // Bob sends both lines: the secret one is cancelled, and the whisper one goes only to
        // Alice.
        server.chat("Bob", "a secret");
        server.chat("Bob", "a whisper");
        assertEquals("[to Alice] Bob whispers a whisper", awaitLine(mark, "whispers"));
        // Waiting for a later line makes sure the cancelled line would already be in the output if
        // it had been sent.
        assertEquals("[broadcast] §aSpieler §8| §aBob §8» §fafter", chat("Bob", "after"));
        assertTrue(TestSupport.since(mark).stream().noneMatch(line -> line.contains("secret")));
    }

    @Test
    @Order(5)
    void proxyMessagesReloadOnePlayerOrAll() throws Exception {
        // The new row reaches the online Bob only through reload_player, and waitFor polls until
        // it applies.
        sql("INSERT INTO perms_player_permissions VALUES('" + BOB + "', 'build.place')");
        server.proxy("PERMISSIONS", "reload_player", "Bob");
        waitFor("Bob's new permission", () -> server.perm("Bob", "build.place"));

        // Rank permissions are keyed by the lower-case rank name, here Bob's default rank.
        sql("INSERT INTO perms_rank_permissions VALUES('spieler', 'home.set')");
        server.proxy("PERMISSIONS", "reload");
        waitFor("the rank's new permission", () -> server.perm("Bob", "home.set"));
    }

    @Test
    @Order(6)
    void nickedPlayersShowTheNickRankAndNameToOthers() {
        // Others see the nicked Alice under the default rank (team ZShadow, prefix §a), while her
        // own view keeps her real rank and team; her chat line shows the nick with the default
        // rank.
        server.nick("Alice", "Shadow");
        waitFor("the nick team on Bob's tab list", () -> "§a".equals(prefix(bob, "ZShadow")));
        assertTrue(team(bob, "ZShadow").hasEntry("Shadow"));
        assertEquals("§6VIP §8▏ ", prefix(alice, "BAlice"));
        assertNull(team(alice, "ZShadow"));
        assertEquals("[broadcast] §aSpieler §8| §aShadow §8» §fboo", chat("Alice", "boo"));

        server.unnick("Alice");
        // Unnicking restores her rank and name in chat without any wait.
        assertEquals("[broadcast] §6VIP §8| §6Alice §8» §fhello", chat("Alice", "hello"));
    }

    @Test
    @Order(7)
    void permissionApiReadsAndSendsChangesToTheProxy() {
        assertTrue(BukkitPermissionAPI.getRankPermissions("vip").contains("system.*"));
        // Returns only the player's own rows; the rank's permissions are not included.
        assertEquals(Set.of("chat.extra"), BukkitPermissionAPI.getPlayerPermissionsSync(ALICE));
        int mark = mark();
        // The change is not written here but sent to the proxy as a plugin message through an
        // online player, Alice; the check matches the escaped bytes at the end of the logged
        // message.
        BukkitPermissionAPI.addPlayerPermission(BOB, "fly.use");
        assertTrue(awaitLine(mark, "[plugin message] Alice BungeeCord: ")
                .endsWith("add_permission\\x00$" + BOB + "\\x00\\x07fly.use"));
        BukkitPermissionAPI.removeRankPermission("VIP", "fly.use");
        assertTrue(awaitLine(mark, "remove_permission").endsWith("remove_permission\\x00\\x03VIP\\x00\\x07fly.use"));
    }

    @Test
    @Order(8)
    void rankApiReadsAndSetsRanksThroughTheProxy() {
        assertEquals("VIP", BukkitRankAPI.getRankSync(ALICE).getRankName());
        CompletableFuture<Rank> offline = new CompletableFuture<>();
        // Carol is not online and has no rank row, so the default rank comes back.
        BukkitRankAPI.getRankAsync("Carol", offline::complete);
        assertEquals("Spieler", offline.join().getRankName());
        CompletableFuture<Rank> unknown = new CompletableFuture<>();
        BukkitRankAPI.getRankAsync("Nobody", unknown::complete);
        // An unknown name completes with null, not with an exception.
        assertNull(unknown.join());
        CompletableFuture<Rank> prefixOfAlice = new CompletableFuture<>();
        BukkitRankAPI.getRankAsync("Ali", prefixOfAlice::complete);
        // Names are matched in full, not as prefixes, so Ali does not find the online Alice.
        assertNull(prefixOfAlice.join(), "not the rank of the online Alice");

        int mark = mark();
        // The rank is given as vip but sent as VIP, so the name is normalised before it is sent.
        BukkitRankAPI.setRank(BOB, "vip", 30, "Minuten");
        assertTrue(awaitLine(mark, "set_rank_timed").endsWith("VIP\\x00\\x00\\x00\\x1e\\x00\\x07Minuten"));
        BukkitRankAPI.setRank("Bob", "VIP");
        assertTrue(awaitLine(mark, "set_rank\\x00").endsWith("set_rank\\x00\\x03Bob\\x00\\x03VIP"));
    }

    @Test
    @Order(9)
    void customTablistHandlerChangesThePrefixes() {
        ScoreboardAPI.setTablistInterface(new TablistInterface() {
            @Override
            public String getTablistPrefix(Player player, Player target, Rank rank) {
                return "[" + rank.getRankName() + "] ";
            }
        });
        ScoreboardAPI.updateTablistForAll();
        waitFor("the custom prefix", () -> "[VIP] ".equals(prefix(bob, "BAlice")));
        // ScoreboardAPI returns the same scoreboard object that the player has.
        assertSame(bob.getScoreboard(), ScoreboardAPI.getScoreboard(BOB));

        ScoreboardAPI.resetCustomTablistInterface();
        ScoreboardAPI.updateTablist(alice);
        // Objects.equals tolerates a null prefix while the team is being rebuilt.
        waitFor("the rank's prefix", () -> Objects.equals("§6VIP §8▏ ", prefix(bob, "BAlice")));
    }

    @Test
    @Order(10)
    void withNobodyOnlineNothingCanBeSent() {
        server.quit("Alice");
        server.quit("Bob");
        int mark = mark();
        // Plugin messages need an online player to carry them, so with nobody online the send
        // fails and is logged.
        BukkitRankAPI.setRank(BOB, "VIP");
        awaitLine(mark, "[Permissions] Can't send message!");
    }
}
