package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatabaseUtil {

  /**
   * Standalone, a connection to the system properties db.url, db.user and db.password; otherwise
   * one from the web app's DataSource.
   */
  public static Connection getConnection() throws SQLException {
    if (SetupConfig.connection_standalone) {
      return DriverManager.getConnection(System.getProperty("db.url"),
          System.getProperty("db.user"), System.getProperty("db.password"));
    }
    try {
      return ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/raymedi")).getConnection();
    } catch (NamingException e) {
      throw new SQLException(e);
    }
  }
}
