/*
 * Wraps one result row as a map from column to value. get lower-cases the column name and returns
 * null when the column is missing or holds another type.
 */
package de.syleno.perms.global.mysql;

import java.util.Map;

public class Row {

  private Map<String, Object> results;

  public Row(Map<String, Object> results) {
    this.results = results;
  }

  public <T> T get(String columnName, Class<T> type) {
    columnName = columnName.toLowerCase();

    if (!this.results.containsKey(columnName)) {
      return null;
    }

    Object object = this.results.get(columnName);

    if (type.isInstance(object)) {
      return type.cast(object);
    }

    return null;
  }
}
