/*
 * Gives the integration tests plain JDBC access to the local database, plus helpers for waiting on
 * work done off the test thread. Every call opens and closes its own connection. waitFor is the
 * single polling loop: it checks every 50 ms, gives up after 10 s, and then fails with all
 * captured output. awaitLine and since use mark, the current size of Output.LINES, to search only
 * lines printed after a given point.
 */
package de.syleno.perms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import standin.Output;

import static org.junit.jupiter.api.Assertions.fail;

/** The database of mysql.yml's defaults, and waiting for what runs off the test's thread. */
public final class TestSupport {

    /**
     * All statements share one connection and run in order; the first one that fails throws, and
     * the rest are skipped.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.execute(sql);
        }
    }

    /** The first column of the query's first row, or null without rows. */
    public static String value(String query) {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (SQLException e) {
            // The SQLException is wrapped as unchecked so value can be called inside
            // BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    public static void awaitValue(String query, String expected) {
        // Objects.equals lets a null expected value match a query that returns no rows.
        waitFor(query + " = " + expected, () -> Objects.equals(expected, value(query)));
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/cubeperms", "cubeperms", "cubeperms");
    }

    public static void resetDatabase() throws Exception {
        // IF EXISTS lets this run on a fresh database, and dropping all five tables hands the
        // plugin code an empty schema.
        sql("DROP TABLE IF EXISTS perms_ranks, perms_rank_permissions, perms_player_ranks, perms_player_ranks_backup, perms_player_permissions");
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Example: with the deadline 10 s ahead and 50 ms sleeps, the condition is checked about
        // 200 times before the test fails.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            // The failure message includes every captured output line, to show what the hosts
            // printed while the test waited.
            if (System.nanoTime() > end) fail("Timed out waiting for " + what + "\n" + String.join("\n", Output.LINES));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a line printed since the mark (an index into Output.LINES) that contains the text; returns it. */
    public static String awaitLine(int mark, String text) {
        // The one-element array lets the lambda hand the matching line back out, since a lambda
        // cannot assign a local variable.
        String[] found = new String[1];
        waitFor("a line with '" + text + "'", () -> {
            found[0] = since(mark).stream().filter(line -> line.contains(text)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    /** The lines printed since the mark, as a copy: the hosts go on printing. */
    public static List<String> since(int mark) {
        List<String> lines = new ArrayList<>(Output.LINES);
        return lines.subList(mark, lines.size());
    }

    public static int mark() {
        // The next line printed gets this index, so since(mark) starts with it.
        return Output.LINES.size();
    }
}
