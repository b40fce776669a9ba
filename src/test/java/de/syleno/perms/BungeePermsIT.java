/*
 * Drives the proxy-side plugin, loaded from the jar built into target inside ProxyStandIn. Most
 * steps are console commands whose replies are read back from the output, with the database rows
 * checked through value and awaitValue. The tests run in @Order and build on one another: the
 * ranks made in test 2, and the permissions, ranks and players added later, are used by every test
 * that follows. API classes are loaded through the plugin's class loader and called reflectively,
 * since their Rank objects belong to that loader too.
 */
package de.syleno.perms;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.MojangStandIn;
import standin.ProxyStandIn;

import static de.syleno.perms.TestSupport.awaitLine;
import static de.syleno.perms.TestSupport.awaitValue;
import static de.syleno.perms.TestSupport.mark;
import static de.syleno.perms.TestSupport.value;
import static de.syleno.perms.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The proxy side through the proxy stand-in, with the plugin loaded from its jar (its classes are
 * not on this JVM's class path, so the API classes are reached through the plugin's class loader).
 * The tests build on each other in order, as an admin would type them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BungeePermsIT {

    static final UUID ALICE = UUID.fromString("11111111-1111-4111-8111-111111111111");
    static final UUID BOB = UUID.fromString("22222222-2222-4222-8222-222222222222");
    /**
     * Carol first joins in test 8; Dave joins in test 7 and quits in test 12.
     */
    static final UUID CAROL = UUID.fromString("33333333-3333-4333-8333-333333333333");
    static final UUID DAVE = UUID.fromString("44444444-4444-4444-8444-444444444444");
    /**
     * The tests expect the player who joins with this UUID to hold every permission.
     */
    static final UUID ADMIN = UUID.fromString("00000000-0000-4000-8000-000000000000");

    static ProxyStandIn proxy;
    static File dataFolder;

    @BeforeAll
    static void enable() throws Exception {
        TestSupport.resetDatabase();
        // The resolvers read this property, so names such as Bob resolve through the service
        // started from stubs/names.txt.
        System.setProperty("mojang.api.url", MojangStandIn.start(0, new File("stubs/names.txt")));
        File work = Files.createTempDirectory("proxy").toFile();
        dataFolder = new File(work, "plugins/CubePerms");
        int mark = mark();
        // The mark is taken before start, so the loaded line printed during start is found.
        proxy = ProxyStandIn.start(work, new File("target/perms-1.0.0.jar"));
        awaitLine(mark, "[CubePerms] Ranks & Permissions loaded!");
    }

    /**
     * The mark is taken before sending, so a quick reply is not missed; the first matching line
     * after it is returned.
     */
    static String console(String command, String reply) {
        int mark = mark();
        proxy.console(command);
        return awaitLine(mark, reply);
    }

    static String rankOf(UUID player) {
        // Reads a player's stored rank name straight from the database.
        return value("SELECT rank FROM perms_player_ranks WHERE uuid = '" + player + "'");
    }

    @Test
    @Order(1)
    void enableWritesConfigsAndCreatesTheDefaultRank() {
        for (String name : List.of("mysql.yml", "ignore.yml", "admins.yml", "chat.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        // On first enable the plugin creates the default rank Spieler.
        assertEquals("Spieler", value("SELECT name FROM perms_ranks"));
        console("rechte Spieler", "§aSpieler §7Rechte:");
    }

    @Test
    @Order(2)
    void rangerstellenCreatesRanksWithUniqueNameScoreboardNameAndLevel() {
        // Too few arguments print the usage; the full form is name, colour, chat colour,
        // scoreboard name, level, and then the prefix.
        console("rangerstellen VIP &6", "Verwendung: §e/rangerstellen");
        console("rangerstellen VIP &6 &f B zehn &6VIP", "Das Level muss eine Zahl sein!");
        // The prefix is every argument after the level, joined by single spaces, so &6VIP &8| is
        // stored as it was typed.
        console("rangerstellen VIP &6 &f B 10 &6VIP &8|", "Rank wurde erstellt!");
        console("rangerstellen Mod &9 &f C 50 &9Mod", "Rank wurde erstellt!");
        console("rangerstellen Owner &4 &c A 100 &4Owner", "Rank wurde erstellt!");
        // The uniqueness checks ignore case: vip clashes with VIP, and b clashes with the
        // scoreboard name B; level 10 is already taken by VIP.
        console("rangerstellen vip &6 &f X 11 x", "Dieser Rank existiert bereits!");
        console("rangerstellen Other &6 &f b 11 x", "Dieser ScoreboardName existiert bereits!");
        console("rangerstellen Other &6 &f X 10 x", "Dieses Level existiert bereits!");
        awaitValue("SELECT scoreboard_prefix FROM perms_ranks WHERE name = 'VIP'", "&6VIP &8|");
    }

    @Test
    @Order(3)
    void addrechtToARankAndRechteListsIt() throws Exception {
        console("addrecht VIP system.fly", "Permission wurde hinzugefügt!");
        // Both the rank name and the permission are compared ignoring case.
        console("addrecht vip SYSTEM.FLY", "Diese Gruppe hat bereits die Permission!");
        Files.writeString(new File(dataFolder, "vip.yml").toPath(), "chat.color\nsystem.nick\n");
        // A file name in the data folder adds every line of that file as a permission.
        console("addrecht VIP vip.yml", "Alle Permissions hinzugefügt!");
        // A path that leads outside the data folder is answered as not found.
        console("addrecht VIP ../vip.yml", "Datei nicht gefunden!");
        int mark = mark();
        proxy.console("rechte VIP");
        awaitLine(mark, "- §esystem.fly");
        awaitLine(mark, "- §esystem.nick");
        // Three rows (system.fly, chat.color and system.nick) are stored under the lower-case rank
        // name.
        awaitValue("SELECT COUNT(*) FROM perms_rank_permissions WHERE name = 'vip'", "3");
        console("removerecht VIP chat.color", "Permission wurde entfernt!");
        console("removerecht VIP chat.color", "Diese Gruppe hat nicht die Permission!");
    }

    @Test
    @Order(4)
    void addrechtAndRemoverechtForAnOfflinePlayerByNameOrUuid() {
        String permissions = "SELECT COUNT(*) FROM perms_player_permissions WHERE uuid = '" + BOB + "'";
        // Player permissions are stored in lower case: System.Build is found again as
        // system.build, by name or by UUID, and listed that way.
        console("addrecht Bob System.Build", "§aPermission hinzugefügt!");
        awaitValue(permissions, "1");
        console("addrecht " + BOB + " system.build", "Dieser Spieler hat bereits die Permission!");
        console("addrecht Nobody system.build", "§cSpieler wurde nicht gefunden!");
        console("rechte Bob", "- §esystem.build");
        console("removerecht Bob system.build", "§aPermission entfernt!");
        awaitValue(permissions, "0");
        console("removerecht " + BOB + " system.build", "Dieser Spieler hat nicht die Permission!");
        console("addrecht", "Verwendung: §e/addrecht");
    }

    @Test
    @Order(5)
    void loginAppliesRankAndPlayerPermissionsAndOnlineChangesReachTheBackend() {
        // Alice is offline here, so the rank and permission go to the database and apply at her
        // login below.
        console("giverang Alice VIP", "wurde in die Gruppe");
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + ALICE + "'", "VIP");
        console("addrecht Alice system.chat", "§aPermission hinzugefügt!");
        awaitValue("SELECT permission FROM perms_player_permissions WHERE uuid = '" + ALICE + "'", "system.chat");

        ProxiedPlayer alice = proxy.join("Alice", ALICE);
        waitFor("Alice's display name", () -> "§6Alice".equals(alice.getDisplayName()));
        assertTrue(proxy.perm("Alice", "system.fly"));
        assertTrue(proxy.perm("Alice", "system.chat"));
        assertFalse(proxy.perm("Alice", "system.home"));

        int mark = mark();
        console("addrecht Alice system.home", "§aPermission hinzugefügt!");
        // For an online player the change applies on the proxy at once, and a reload_player
        // message for Alice goes to her backend server.
        assertTrue(proxy.perm("Alice", "system.home"));
        assertTrue(awaitLine(mark, "[backend lobby] BungeeCord").contains("reload_player\\x00\\x05Alice"));
    }

    @Test
    @Order(6)
    void giverangGivesLifetimeAndTimedRanks() {
        int mark = mark();
        console("giverang Alice Mod", "Spieler §eAlice §7wurde in die Gruppe §e§9Mod §7gesetzt!");
        awaitLine(mark, "[to Alice] ");
        // -1 marks a lifetime rank.
        awaitValue("SELECT rank_time FROM perms_player_ranks WHERE uuid = '" + ALICE + "'", "-1");

        console("giverang Alice Owner 2 Tage", "wurde in die Gruppe");
        // Giving a timed rank saves the current one, Mod, as the rank to return to.
        awaitValue("SELECT previous_rank FROM perms_player_ranks_backup WHERE uuid = '" + ALICE + "'", "Mod");
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + ALICE + "'", "Owner");
        long end = Long.parseLong(value("SELECT rank_time FROM perms_player_ranks WHERE uuid = '" + ALICE + "'"));
        // Two days are 2 × 86,400,000 = 172,800,000 ms after now; a minute of slack covers the
        // time between the command and this read.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 2 * 86_400_000L) < 60_000L, "ends in two days");

        // Each line fails on one rule: a non-numeric amount, an unknown unit, a timed default
        // rank, an unknown rank, an amount without a unit, an unknown player.
        console("giverang Alice Owner zwei Tage", "Keine Zahl!");
        console("giverang Alice Owner 2 Wochen", "Ungültige Zeit!");
        console("giverang Alice Spieler 2 Tage", "Der Default-Rank kann nur Lifetime gegeben werden!");
        console("giverang Alice Nope", "Dieser Rank existiert nicht!");
        console("giverang Alice VIP 2", "Verwendung: §e/giverang");
        console("giverang Nobody VIP", "§cSpieler wurde nicht gefunden!");
    }

    @Test
    @Order(7)
    void onlyPlayersWithTheRightOrAdminsRunCommands() {
        proxy.join("Dave", DAVE);
        int mark = mark();
        proxy.as("Dave", "giverang Dave Owner");
        // Without the right, the denial goes to the player, not to the console.
        assertTrue(awaitLine(mark, "Keine Rechte!").startsWith("[to Dave] "));

        proxy.join("Admin", ADMIN);
        // The admin passes every permission check, while Dave with his rank does not.
        assertTrue(proxy.perm("Admin", "any.permission"));
        assertFalse(proxy.perm("Dave", "any.permission"));
        mark = mark();
        proxy.as("Admin", "giverang Dave VIP");
        assertTrue(awaitLine(mark, "wurde in die Gruppe").startsWith("[to Admin] "));
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + DAVE + "'", "VIP");
    }

    @Test
    @Order(8)
    void premiumallUpgradesLowerPlayersNowAndAtLogin() throws Exception {
        int mark = mark();
        // premiumall raises every online player below Mod to Mod for one day: Dave goes from VIP
        // to Mod, Alice keeps Owner, and ignore.yml records Mod as freeRank.
        console("premiumall Mod 1 Tag", "Alle Spieler haben diesen Rang erhalten!");
        awaitLine(mark, "[broadcast] ");
        assertTrue(awaitLine(mark, "Du bist nun in der Gruppe§8: §9Mod").startsWith("[to "));
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + DAVE + "'", "Mod");
        assertEquals("Owner", rankOf(ALICE));
        assertTrue(Files.readString(new File(dataFolder, "ignore.yml").toPath()).contains("freeRank: Mod"));

        mark = mark();
        proxy.join("Carol", CAROL);
        // Carol joins while the free rank lasts and is raised to Mod at login.
        assertTrue(awaitLine(mark, "Du bist nun in der Gruppe§8: §9Mod").startsWith("[to Carol] "));
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + CAROL + "'", "Mod");
    }

    @Test
    @Order(9)
    void endedTimedAndFreeRanksFallBack() throws Exception {
        console("addrecht Owner system.owner", "Permission wurde hinzugefügt!");
        int mark = mark();
        // A two-second Owner rank: Carol gets its permission at once and Mod is backed up; on
        // expiry she is told, set back to Mod and loses system.owner.
        console("giverang Carol Owner 2 Sekunden", "wurde in die Gruppe");
        assertTrue(proxy.perm("Carol", "system.owner"));
        awaitValue("SELECT previous_rank FROM perms_player_ranks_backup WHERE uuid = '" + CAROL + "'", "Mod");
        assertTrue(awaitLine(mark, "Dein Rang ist abgelaufen").startsWith("[to Carol] "));
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + CAROL + "'", "Mod");
        assertFalse(proxy.perm("Carol", "system.owner"));

        console("premiumall VIP 1 Sekunde", "Alle Spieler haben diesen Rang erhalten!");
        File ignore = new File(dataFolder, "ignore.yml");
        // Once the one-second free rank ends, ignore.yml is rewritten with freeRank null, and
        // waitFor polls read until then.
        waitFor("the free rank to end", () -> read(ignore).contains("freeRank: null"));
    }

    @Test
    @Order(10)
    void reloadpermissionsReloadsRanksAndTellsTheBackend() throws Exception {
        // A row inserted directly is seen only after reloadpermissions, which also forwards a
        // PERMISSIONS reload to the backend.
        TestSupport.sql("INSERT INTO perms_rank_permissions VALUES('mod', 'system.warp')");
        int mark = mark();
        console("reloadpermissions", "Ranks & Permissions reloaded!");
        assertTrue(awaitLine(mark, "[backend lobby] BungeeCord").endsWith("PERMISSIONS\\x00\\x06reload"));
        waitFor("Dave to get system.warp", () -> proxy.perm("Dave", "system.warp"));
        // Alice is still Owner, so she gains the system.owner permission that test 9 added.
        waitFor("Alice to get system.owner", () -> proxy.perm("Alice", "system.owner"));

        console("removerecht Owner system.owner", "Permission wurde entfernt!");
        console("reloadpermissions", "Ranks & Permissions reloaded!");
        waitFor("Alice to lose system.owner", () -> !proxy.perm("Alice", "system.owner"));
    }

    @Test
    @Order(11)
    void backendRequestsRunTheCommands() {
        String permissions = "SELECT COUNT(*) FROM perms_player_permissions WHERE uuid = '" + BOB + "'";
        // Requests that the backend sends on the PERMISSIONS channel run the same actions as the
        // console commands, and each one is checked in the database.
        proxy.backend("PERMISSIONS", "add_permission", "Bob", "system.tp");
        awaitValue(permissions, "1");
        proxy.backend("PERMISSIONS", "remove_permission", "Bob", "system.tp");
        awaitValue(permissions, "0");
        proxy.backend("PERMISSIONS", "set_rank", "Bob", "VIP");
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + BOB + "'", "VIP");
        proxy.backend("PERMISSIONS", "set_rank_timed", "Bob", "Mod", "#5", "Minuten");
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + BOB + "'", "Mod");
    }

    @Test
    @Order(12)
    void disconnectDropsTheCachedPlayer() throws Exception {
        Object playerManager = plugin().getClass().getMethod("getPlayerManager").invoke(plugin());
        // The returned map is the live cache, so the quit below shows through the same reference.
        Map<?, ?> cache = (Map<?, ?>) playerManager.getClass().getMethod("getPlayerCache").invoke(playerManager);
        assertTrue(cache.containsKey(DAVE));
        proxy.quit("Dave");
        assertFalse(cache.containsKey(DAVE));
    }

    @Test
    @Order(13)
    void apiClassesReadAndWrite() throws Exception {
        // Alice has been Owner since test 6, and Bob Mod since test 11.
        assertEquals("Owner", rankName(api("BungeeRankAPI", "getRankSync", ALICE)));
        assertEquals("Mod", rankName(api("BungeeRankAPI", "getRankSync", BOB)));
        CompletableFuture<Object> byName = new CompletableFuture<>();
        api("BungeeRankAPI", "getRankAsync", "Bob", (Consumer<Object>) byName::complete);
        assertEquals("Mod", rankName(byName.get()));
        assertTrue(((Set<?>) api("BungeePermissionAPI", "getRankPermissions", "Mod")).contains("system.warp"));
        // Alice's own permissions from test 5; rank permissions are not included.
        assertEquals(Set.of("system.chat", "system.home"), api("BungeePermissionAPI", "getPlayerPermissionsSync", ALICE));

        api("BungeePermissionAPI", "addPlayerPermission", BOB, "system.api");
        awaitValue("SELECT permission FROM perms_player_permissions WHERE uuid = '" + BOB + "'", "system.api");
        api("BungeeRankAPI", "setRank", "Bob", "Owner");
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + BOB + "'", "Owner");
    }

    static Plugin plugin() {
        return ProxyServer.getInstance().getPluginManager().getPlugin("CubePerms");
    }

    static Object api(String type, String name, Object... args) throws Exception {
        // The API classes exist only in the plugin's class loader, so they are loaded from it by
        // name.
        Class<?> api = plugin().getClass().getClassLoader().loadClass("de.syleno.perms.bungee.api." + type);
        for (Method method : api.getMethods()) {
            // A method is picked by name, parameter count and whether each argument is an instance
            // of its parameter type, and the first match is invoked as static. A primitive
            // parameter never matches, because isInstance is false for primitive types.
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && IntStream.range(0, args.length).allMatch(i -> method.getParameterTypes()[i].isInstance(args[i]))) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String rankName(Object rank) throws Exception {
        // Called reflectively because the Rank class belongs to the plugin's class loader.
        return (String) rank.getClass().getMethod("getRankName").invoke(rank);
    }

    static String read(File file) {
        // Wraps the checked IOException so that read can be used inside a waitFor lambda.
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
