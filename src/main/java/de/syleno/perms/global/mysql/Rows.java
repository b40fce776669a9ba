/*
 * Wraps a query's rows; first returns null on an empty result, which callers read as no row.
 */
package de.syleno.perms.global.mysql;

import java.util.List;

public class Rows {

  private List<Row> rows;

  public Rows(List<Row> rows) {
    this.rows = rows;
  }

  public Row first() {
    if (!this.rows.isEmpty()) {
      return this.rows.get(0);
    }
    return null;
  }

  public List<Row> all() {
    return this.rows;
  }
}
