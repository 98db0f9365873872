/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DBUtils {

  /** Closes the result set and its statement; null is taken. */
  public static void closeResultSet(ResultSet rs) throws SQLException {
    if (rs != null) {
      rs.getStatement().close();
    }
  }
}
