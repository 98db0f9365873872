/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.core;

import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.serializer.JsonSerializer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/** Serves GET /{resource} and /{resource}/{id} through the handler that the resource's model names. */
public class APIServlet extends HttpServlet {

  private static final Logger logger = Logger.getLogger(APIServlet.class.getName());
  private DataSource dataSource;

  @Override
  public void init() throws ServletException {
    try {
      dataSource = (DataSource) new InitialContext()
          .lookup("java:comp/env/" + getInitParameter("dataSource"));
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String[] path = String.valueOf(req.getPathInfo()).split("/");
    if (path.length < 2 || path.length > 3) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      Resource resource = Resource.load(path[1]);
      DefaultAPIRead handler = (DefaultAPIRead) Class.forName(resource.getHandler()).newInstance();
      resp.setContentType("application/json");
      JsonSerializer serializer = new JsonSerializer(resp.getWriter());
      APIRequest apiRequest = new APIRequest(req, resource, path.length == 3 ? path[2] : null);
      Connection connection = dataSource.getConnection();
      try {
        handler.read(apiRequest, new APIResponse(resp, serializer), connection);
      } finally {
        connection.close();
      }
      serializer.flush();
    } catch (ModelDefinitionException e) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    } catch (NumberFormatException e) {
      sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "page and limit must be numbers");
    } catch (DataAccessException | SQLException e) {
      logger.log(Level.SEVERE, "Read failed for " + req.getPathInfo(), e);
      sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Data access failed");
    } catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
  }

  private void sendError(HttpServletResponse resp, int status, String message) throws IOException {
    resp.reset();
    resp.setStatus(status);
    resp.setContentType("application/json");
    resp.getWriter().write("{\"error\":\"" + message + "\"}");
  }
}
