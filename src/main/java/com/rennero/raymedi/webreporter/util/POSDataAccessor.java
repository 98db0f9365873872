package com.rennero.raymedi.webreporter.util;

import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Runs a resource's SQL as a derived table, filtered by its search criteria, each a String[]
 * {attribute, value}; the values go in as parameters.
 */
public class POSDataAccessor {

  /** One page of the rows, ordered by orderBy or else the id attribute; the whole set when limit is 0. */
  public static ResultSet findAll(List criteria, String orderBy, int page, int limit,
      String idAttributeName, String sql, Connection connection) throws SQLException {
    StringBuilder query = new StringBuilder("SELECT * FROM (").append(sql).append(") T")
        .append(where(criteria)).append(" ORDER BY ")
        .append(orderBy != null ? orderBy : idAttributeName);
    if (limit > 0) {
      query.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
    }
    PreparedStatement stmt = prepare(connection, query.toString(), criteria);
    if (limit > 0) {
      int index = criteria == null ? 0 : criteria.size();
      stmt.setInt(index + 1, APIUtils.getStartPosition(page, limit));
      stmt.setInt(index + 2, limit);
    }
    return stmt.executeQuery();
  }

  public static int getCount(List criteria, String sql, Connection connection)
      throws SQLException {
    PreparedStatement stmt = prepare(connection,
        "SELECT COUNT(*) FROM (" + sql + ") T" + where(criteria), criteria);
    try {
      ResultSet rs = stmt.executeQuery();
      rs.next();
      return rs.getInt(1);
    } finally {
      stmt.close();
    }
  }

  private static String where(List criteria) {
    StringBuilder where = new StringBuilder();
    for (int i = 0; criteria != null && i < criteria.size(); i++) {
      where.append(i == 0 ? " WHERE " : " AND ").append(((String[]) criteria.get(i))[0]).append(" = ?");
    }
    return where.toString();
  }

  private static PreparedStatement prepare(Connection connection, String query, List criteria)
      throws SQLException {
    PreparedStatement stmt = connection.prepareStatement(query);
    for (int i = 0; criteria != null && i < criteria.size(); i++) {
      stmt.setString(i + 1, ((String[]) criteria.get(i))[1]);
    }
    return stmt;
  }
}
