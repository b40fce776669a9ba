/*
 * Round-trips config classes through YAML files in a per-test temporary folder, checking both the
 * text written and the values read back. Each test builds a config on a file, calls init, save or
 * reload, then inspects the file with Files.readString or reads the fields. SampleConfig exercises
 * the field rules in one place: @Path nesting, @Comment and @Comments, @PreserveStatic against
 * plain statics, transient fields, and the underscore path mode. The last test checks that a bad
 * converter class and a value of the wrong type each raise their own exception.
 */
package de.syleno.perms;

import de.syleno.configutil.Comment;
import de.syleno.configutil.Comments;
import de.syleno.configutil.Config;
import de.syleno.configutil.ConfigMode;
import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.configutil.InvalidConverterException;
import de.syleno.configutil.Path;
import de.syleno.configutil.PreserveStatic;
import de.syleno.configutil.converter.Converter;
import de.syleno.perms.bungee.config.PermsConfig;
import de.syleno.perms.global.config.AdminConfig;
import de.syleno.perms.global.config.MySQLConfig;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    /**
     * JUnit injects a fresh temporary directory here for each test, so files written by one test
     * are never seen by another.
     */
    @TempDir
    File folder;

    @Test
    void permsConfigKeepsFreeRankThroughRankConverter() throws Exception {
        // The rank goes into RankManager's static list before any config loads, so the rank
        // converter can turn the stored name "VIP" back into this same instance, as assertSame
        // checks.
        Rank vip = new Rank("VIP", "§6", "§f", "B", "§6VIP ", 10);
        RankManager.getRanks().add(vip);
        // The data folder does not exist yet; the assertion below expects init to create the file
        // and its parent folder.
        File file = new File(folder, "data/ignore.yml");

        PermsConfig fresh = new PermsConfig(file);
        fresh.init();
        assertTrue(file.exists());
        fresh.load();
        // A freshly created file holds no free rank and a time of -1.
        assertNull(fresh.getFreeRank());
        assertEquals(-1L, fresh.getFreeRankTime());

        fresh.setFreeRank(vip);
        fresh.setFreeRankTime(1893456000000L);
        fresh.save();
        // The rank is written by its name, not as a nested object.
        assertTrue(Files.readString(file.toPath()).contains("freeRank: VIP"));

        // A second instance on the same file reads the saved values; here init alone loads them,
        // with no load call.
        PermsConfig loaded = new PermsConfig(file);
        loaded.init();
        assertSame(vip, loaded.getFreeRank());
        assertEquals(1893456000000L, loaded.getFreeRankTime());
    }

    @Test
    void adminConfigWritesItsListAndReadsItBack() throws Exception {
        File file = new File(folder, "admins.yml");
        new AdminConfig(file).init();
        // init on a missing file writes a default list with one entry.
        assertTrue(Files.readString(file.toPath()).contains("- 00000000-0000-4000-8000-000000000000"));

        // Replacing the whole file with a two-entry YAML list checks that init reads existing
        // entries rather than rewriting the defaults.
        Files.writeString(file.toPath(), "adminUUIDs:\n- 11111111-1111-4111-8111-111111111111\n- 22222222-2222-4222-8222-222222222222\n");
        AdminConfig config = new AdminConfig(file);
        config.init();
        assertEquals(List.of("11111111-1111-4111-8111-111111111111", "22222222-2222-4222-8222-222222222222"), config.getAdminUUIDs());
    }

    static class SampleConfig extends Config {
        @PreserveStatic
        static String shared = "static";
        static String skipped = "not written";
        @Path("chat.prefix")
        @Comment("Shown before each line")
        String prefix = "&3✧ §7";
        @Comments({"first", "second"})
        int limit = 5;
        String database_host = "localhost";
        transient String session = "not written";

        SampleConfig(File file) {
            // CONFIG_FILE and CONFIG_MODE are set in the constructor, so both are in place before
            // save or reload reads them.
            this.CONFIG_FILE = file;
            this.CONFIG_MODE = ConfigMode.PATH_BY_UNDERSCORE;
        }
    }

    @Test
    void pathsCommentsStaticsAndModeShapeTheFile() throws Exception {
        File file = new File(folder, "sample.yml");
        new SampleConfig(file).save();
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(text.contains("shared: static"), text);
        // The prefix is quoted because a plain YAML scalar cannot start with '&'.
        assertTrue(text.contains("chat:\n  # Shown before each line\n  prefix: '&3✧ §7'"), text);
        assertTrue(text.contains("# first\n# second\nlimit: 5"), text);
        // In PATH_BY_UNDERSCORE mode, database_host is split at the underscore into the nested
        // keys database and host.
        assertTrue(text.contains("database:\n  host: localhost"), text);
        assertTrue(!text.contains("not written"), text);

        // Three values are edited on disk while prefix is left alone, so reload must pick up the
        // changes and keep the untouched value.
        Files.writeString(file.toPath(), text.replace("limit: 5", "limit: 7").replace("host: localhost", "host: db").replace("shared: static", "shared: changed"));
        SampleConfig config = new SampleConfig(file);
        config.reload();
        assertEquals(7, config.limit);
        assertEquals("db", config.database_host);
        assertEquals("&3✧ §7", config.prefix);
        // reload writes the static field too, so every later read of SampleConfig.shared sees
        // "changed".
        assertEquals("changed", SampleConfig.shared);
    }

    /**
     * The implicit constructor takes the class's package-level access; the test expects
     * addConverter to reject this class with InvalidConverterException.
     */
    static class NoConstructorConverter implements Converter {
        public Object toConfig(Class<?> type, Object value, ParameterizedType genericType) { return value; }
        public Object fromConfig(Class<?> type, Object value, ParameterizedType genericType) { return value; }
        public boolean supports(Class<?> type) { return true; }
    }

    @Test
    void errorsAreReported() throws Exception {
        assertThrows(InvalidConverterException.class, () -> new SampleConfig(new File(folder, "x.yml")).addConverter(NoConstructorConverter.class));

        File file = new File(folder, "mysql.yml");
        // A port that is not a number has to make init fail with InvalidConfigurationException.
        Files.writeString(file.toPath(), "port: not a number\n");
        assertThrows(InvalidConfigurationException.class, () -> new MySQLConfig(file).init());
    }
}
