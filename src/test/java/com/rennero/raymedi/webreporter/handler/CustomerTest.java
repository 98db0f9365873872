/*
 * Inserts three customers once per class, then each test starts the web app in an embedded Jetty,
 * sometimes with its own base_product. It calls the /api/customers endpoints over HTTP and
 * compares their JSON bodies and headers, and @After stops that test's server.
 */
package com.rennero.raymedi.webreporter.handler;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the web app from src/main/webapp and reads the customer list over HTTP. */
public class CustomerTest {

  /**
   * H2 keeps this in-memory database alive after its last connection closes (DB_CLOSE_DELAY=-1),
   * so rows inserted once serve every test's server. It also runs the class-path script schema.sql
   * on connecting, so CUSTOMERLIST exists before the insert.
   */
  private static final String DB_URL = "jdbc:h2:mem:customers;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;"
      + "INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private Server server;

  @BeforeClass
  public static void putCustomers() throws Exception {
    // Set before any server starts, so code in this JVM that reads db.url, as DatabaseUtil does in
    // standalone mode, gets the same URL.
    System.setProperty("db.url", DB_URL);
    try (Connection connection = DriverManager.getConnection(DB_URL)) {
      // The ids run C1, C2, C3, but the names run Anand (C3), Bala (C2), Zara (C1), so ordering by
      // name reverses the default order; C2 has nulls for both figures.
      connection.createStatement().execute("INSERT INTO CUSTOMERLIST (CUST_CODE, CUST_NAME, "
          + "CUST_PLACE, OUTSTANDING, NO_OF_SALES_PURC_BILLS) VALUES ('C1', 'Zara', 'Adyar', 150.50, 4), "
          + "('C2', 'Bala', 'Adyar', NULL, NULL), ('C3', 'Anand', 'Tambaram', 10, 1)");
    }
  }

  /** Starts the web app; a base product other than web.xml's comes in an override descriptor. */
  private void start(String baseProduct) throws Exception {
    // Port 0 lets the system pick a free port; get() reads it back from the first connector.
    server = new Server(0);
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    // The Env and Plus configurations give the web app a java:comp/env naming context, which is
    // where APIServlet looks up its DataSource.
    context.setConfigurations(new Configuration[] {new WebInfConfiguration(),
        new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration()});
    context.setParentLoaderPriority(true);
    if (baseProduct != null) {
      File override = File.createTempFile("override-web", ".xml");
      override.deleteOnExit();
      try (FileWriter writer = new FileWriter(override)) {
        writer.write("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param>"
            + "<param-name>base_product</param-name><param-value>" + baseProduct
            + "</param-value></context-param></web-app>");
      }
      // This context-param replaces web.xml's base_product, which InitWebReporterServlet.init
      // stores for the handlers.
      context.addOverrideDescriptor(override.getPath());
    }
    server.setHandler(context);
    server.start();
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private HttpURLConnection get(String path) throws IOException {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + "/api/" + path).openConnection();
  }

  private JsonNode json(String path) throws IOException {
    HttpURLConnection connection = get(path);
    assertEquals(200, connection.getResponseCode());
    return MAPPER.readTree(connection.getInputStream());
  }

  private static String ids(JsonNode customers) {
    StringBuilder ids = new StringBuilder();
    for (JsonNode customer : customers) {
      ids.append(customer.get("id").asText()).append(' ');
    }
    return ids.toString().trim();
  }

  @Test
  public void pagesTheListWithSummaryAndContentRange() throws Exception {
    start(null);
    // No page parameter means page 1; limit=2 returns rows 1-2 of 3, and totalPages is 2 because 3
    // rows need two pages of 2.
    HttpURLConnection first = get("customers?limit=2");
    assertEquals("1-2/3", first.getHeaderField("Content-Range"));
    JsonNode body = MAPPER.readTree(first.getInputStream());
    assertEquals("C1 C2", ids(body.get("customer")));
    // Under web.xml's base product, C1's details are zeros even though its row holds 4 bills and
    // 150.50.
    assertEquals(MAPPER.readTree("[{\"noOfBills\":0,\"creditBalance\":0}]"),
        body.get("customer").get(0).get("details"));
    assertEquals(MAPPER.readTree("{\"count\":2,\"totalCount\":3,\"page\":1,\"limit\":2,\"totalPages\":2}"),
        body.get("summary"));

    // Page 2 starts at zero-based row (2-1)*2 = 2, the third row, so only C3 is left and the range
    // is 3-3/3.
    HttpURLConnection second = get("customers?limit=2&page=2");
    assertEquals("3-3/3", second.getHeaderField("Content-Range"));
    assertEquals("C3", ids(MAPPER.readTree(second.getInputStream()).get("customer")));
  }

  @Test
  public void readsOneCustomerByIdOrAnswersNoRecords() throws Exception {
    start(null);
    // A read by id wraps the record in "customers", while the list uses "customer".
    JsonNode customer = json("customers/C2").get("customers");
    assertEquals("Bala", customer.get("name").asText());
    assertEquals(1, customer.get("details").size());
    // An unknown id still answers 200, since json() asserts it, with the NO_RECORDS error text as
    // its body.
    assertEquals(MAPPER.readTree(APIErrorCodes.Errors.NO_RECORDS.toString()), json("customers/NONE"));
    assertEquals(404, get("nothing").getResponseCode());
  }

  @Test
  public void choosesFieldsOrderAndSearchCriteria() throws Exception {
    start(null);
    JsonNode customer = json("customers?fields=id,name").get("customer").get(0);
    assertEquals(MAPPER.readTree("{\"id\":\"C1\",\"name\":\"Zara\"}"), customer);
    assertEquals("C3 C2 C1", ids(json("customers?orderBy=name").get("customer")));
    // area is taken as a search criterion, leaving the two Adyar customers.
    assertEquals("C1 C2", ids(json("customers?area=Adyar").get("customer")));
  }

  @Test
  public void takesDetailsFromTheRowForDe() throws Exception {
    start("DE");
    // Under base product DE the details come from the row's NO_OF_SALES_PURC_BILLS and
    // OUTSTANDING.
    assertEquals(MAPPER.readTree("[{\"noOfBills\":4,\"creditBalance\":150.50}]"),
        json("customers/C1").get("customers").get("details"));
  }
}
