/*
 * Wraps one lazily opened JDBC connection built from MySQLConfig. Every statement goes through the
 * synchronized run, so synchronous calls on the caller's thread and async calls on the executor
 * never use the connection at the same time. execute and querySync print SQL errors instead of
 * throwing them, and close queues the closing behind the async work still pending.
 */
package de.syleno.perms.global.mysql;

import de.syleno.perms.global.config.MySQLConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One connection to the database. Async statements and queries run one after another on a single
 * thread, in the order they were issued; a query's consumer runs right after it.
 */
public class MySQL {

  /**
   * A daemon thread does not keep the JVM running; the name identifies it in thread dumps.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "CubePerms MySQL");
    thread.setDaemon(true);
    return thread;
  });
  private final MySQLConfig config;
  private Connection connection;

  public MySQL(MySQLConfig config) {
    this.config = config;
  }

  public void execute(boolean async, String sql, Object... params) {
    Runnable runnable = () -> {
      try {
        // With query false, run returns null and the result is dropped.
        run(sql, params, false);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    };
    if (async) {
      // Async statements run in the order they were issued on the one thread, so an async insert
      // followed by queryAsync sees the insert.
      executor.execute(runnable);
    } else {
      runnable.run();
    }
  }

  public void queryAsync(String sql, Consumer<Rows> consumer, Object... params) {
    // The consumer runs on the database thread, not on the caller's, and it gets empty rows after
    // an error.
    executor.execute(() -> consumer.accept(querySync(sql, params)));
  }

  /**
   * A failed query prints its error and gives no rows.
   */
  public Rows querySync(String sql, Object... params) {
    try {
      return run(sql, params, true);
    } catch (SQLException e) {
      e.printStackTrace();
      return new Rows(new ArrayList<>());
    }
  }

  /**
   * Closes the connection once the async statements already issued have run, and ends their thread.
   */
  public void close() {
    executor.execute(() -> {
      // Taking the lock waits for a synchronous run that is still using the connection on another
      // thread.
      synchronized (this) {
        try {
          if (connection != null) connection.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    });
    // shutdown lets the queued tasks, including the close above, finish; async calls made after it
    // are rejected by the executor.
    executor.shutdown();
  }

  private synchronized Rows run(String sql, Object[] params, boolean query) throws SQLException {
    // a connection that was closed or lost is opened again
    if (connection == null || !connection.isValid(2)) {
      connection = DriverManager.getConnection("jdbc:mysql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase(), config.getUser(), config.getPassword());
    }
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        // JDBC parameters count from 1, so params[0] fills the first placeholder.
        statement.setObject(i + 1, params[i]);
      }
      if (!query) {
        statement.execute();
        return null;
      }
      List<Row> rows = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery()) {
        ResultSetMetaData metaData = resultSet.getMetaData();
        while (resultSet.next()) {
          Map<String, Object> results = new HashMap<>();
          for (int column = 1; column <= metaData.getColumnCount(); column++) {
            // Column labels are lowercased, so a column selected AS Rank is read under rank; two
            // labels that differ only in case overwrite each other.
            results.put(metaData.getColumnLabel(column).toLowerCase(), resultSet.getObject(column));
          }
          rows.add(new Row(results));
        }
      }
      return new Rows(rows);
    }
  }
}
