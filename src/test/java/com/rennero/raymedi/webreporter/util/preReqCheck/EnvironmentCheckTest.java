/*
 * Each test builds a fresh file-based H2 database whose two project_properties rows hold old. It
 * runs EnvironmentCheck's main in a child JVM whose working folder is a/b/c, sometimes after
 * writing a GFTSERVER line to localdata.ini at the temporary root. It then checks the child's exit
 * code and the values it wrote.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the command in a child JVM, three levels below a temporary localdata.ini. */
public class EnvironmentCheckTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private String dbUrl;
  private File workDir;

  @Before
  public void createDatabase() throws Exception {
    // A file database is used, not an in-memory one, because the child JVM has its own memory and
    // must open the same data through db.url.
    dbUrl = "jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath() + ";MODE=MSSQLServer";
    workDir = new File(folder.getRoot(), "a/b/c");
    workDir.mkdirs();
    try (Connection connection = DriverManager.getConnection(dbUrl)) {
      connection.createStatement().execute("CREATE TABLE project_properties (prop_name VARCHAR, "
          + "prop_value VARCHAR); INSERT INTO project_properties VALUES ('SAM_URL', 'old'), "
          + "('GOSECURE_URL', 'old')");
    }
  }

  /**
   * A null gftServer writes no localdata.ini, and withDbUrl false starts the child without a
   * db.url property; the child's exit code is returned.
   */
  private int run(String gftServer, boolean withDbUrl) throws Exception {
    if (gftServer != null) {
      try (FileWriter writer = new FileWriter(new File(folder.getRoot(), "localdata.ini"))) {
        writer.write("GFTSERVER=" + gftServer + "\n");
      }
    }
    List<String> command = new ArrayList<String>();
    // The child uses the same Java installation and class path as the test, so it finds
    // EnvironmentCheck and the H2 driver.
    command.add(System.getProperty("java.home") + "/bin/java");
    if (withDbUrl) {
      command.add("-Ddb.url=" + dbUrl);
    }
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(EnvironmentCheck.class.getName());
    return new ProcessBuilder(command).directory(workDir).inheritIO().start().waitFor();
  }

  private String value(String name) throws Exception {
    try (Connection connection = DriverManager.getConnection(dbUrl)) {
      PreparedStatement stmt =
          connection.prepareStatement("SELECT prop_value FROM project_properties WHERE prop_name = ?");
      stmt.setString(1, name);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      return rs.getString(1);
    }
  }

  @Test
  public void writesTheDevUrls() throws Exception {
    assertEquals(0, run("labtest-01", true));
    assertEquals("http://labtest.vendor.example", value("SAM_URL"));
    assertEquals(" http://gosecure-statistics.qa.vendor.example", value("GOSECURE_URL"));
  }

  @Test
  public void writesThePreprodUrls() throws Exception {
    assertEquals(0, run("preprod-01", true));
    assertEquals(" http://gosecure-statistics.retail.vendor.example", value("GOSECURE_URL"));
  }

  @Test
  public void leavesProductionAndReportsFailuresInTheExitCode() throws Exception {
    // With no localdata.ini the exit code is 1; store-01 gives 11 and leaves SAM_URL at old;
    // without db.url the code is 4, even though the ini names labtest-01.
    assertEquals(1, run(null, true));
    assertEquals(11, run("store-01", true));
    assertEquals("old", value("SAM_URL"));
    assertEquals(4, run("labtest-01", false));
  }
}
