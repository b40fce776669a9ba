/*
 * Seeds the database with two ranks and writes an ignore.yml whose free rank runs ten more
 * minutes. It then starts ProxyStandIn with the built plugin jar on that folder and joins the
 * player ALICE. The test checks that the free rank is both announced to the player and written to
 * perms_player_ranks. All waiting is done by polling the captured output and the database through
 * TestSupport.
 */
package de.syleno.perms;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.ProxyStandIn;

import static de.syleno.perms.BungeePermsIT.ALICE;
import static de.syleno.perms.TestSupport.awaitLine;
import static de.syleno.perms.TestSupport.awaitValue;
import static de.syleno.perms.TestSupport.mark;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The proxy started again on a data folder whose ignore.yml still holds a running free rank. */
class ProxyRestartIT {

    @Test
    void aRunningFreeRankFromIgnoreYmlIsGivenAtLogin() throws Exception {
        TestSupport.resetDatabase();
        // The colours are stored as '&' codes; the message awaited below carries §6, so the rank
        // read back from the table has been converted.
        TestSupport.sql("CREATE TABLE perms_ranks (name VARCHAR(30), color CHAR(2), chat_color CHAR(2), scoreboard_name VARCHAR(100), "
                        + "scoreboard_prefix VARCHAR(100), access_level INT, PRIMARY KEY(name))",
                "INSERT INTO perms_ranks VALUES ('Spieler', '&a', '&f', 'Z', '&a', 1), ('VIP', '&6', '&e', 'V', '&6VIP', 10)");
        File work = Files.createTempDirectory("proxy").toFile();
        File dataFolder = new File(work, "plugins/CubePerms");
        assertTrue(dataFolder.mkdirs());
        Files.writeString(new File(dataFolder, "ignore.yml").toPath(),
                "freeRank: VIP\nfreeRankTime: " + (System.currentTimeMillis() + 600_000L) + "\n");
        // The mark is taken before the proxy starts, so awaitLine only searches lines printed by
        // this run.
        int mark = mark();
        ProxyStandIn proxy = ProxyStandIn.start(work, new File("target/perms-1.0.0.jar"));
        // Joining before this line appears could race the rank loading.
        awaitLine(mark, "[CubePerms] Ranks & Permissions loaded!");

        proxy.join("Alice", ALICE);
        // The "[to Alice] " prefix shows the line was sent to that player, not just logged.
        assertTrue(awaitLine(mark, "Du bist nun in der Gruppe§8: §6VIP").startsWith("[to Alice] "));
        // The rank row is written off the test thread, so the test polls until it appears.
        awaitValue("SELECT rank FROM perms_player_ranks WHERE uuid = '" + ALICE + "'", "VIP");
    }
}
