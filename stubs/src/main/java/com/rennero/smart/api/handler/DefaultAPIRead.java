/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DefaultAPIRead {

  private APIRequest request;
  private Connection connection;

  protected abstract void processRead(APIRequest apiRequest, APIResponse apiResponse)
      throws IOException, SQLException, DataAccessException, ModelDefinitionException;

  /** Runs one read on the connection that the servlet opened for this request. */
  public void read(APIRequest apiRequest, APIResponse apiResponse, Connection connection)
      throws IOException, SQLException, DataAccessException, ModelDefinitionException {
    this.request = apiRequest;
    this.connection = connection;
    processRead(apiRequest, apiResponse);
  }

  protected Resource getFilteredResource() {
    return request.getResource();
  }

  protected Connection getConnection() {
    return connection;
  }

  /** Pairs of {attribute, value}: the id when searching by id, and each parameter naming an attribute. */
  protected List<String[]> getSearchCriteriaList() {
    Segment segment = request.getResource().getRootSegment();
    List<String[]> criteria = new ArrayList<String[]>();
    if (request.isSearchById()) {
      criteria.add(new String[] {segment.getIdAttributeName(), request.getId()});
    }
    for (String name : Collections.list(request.getParameterNames())) {
      if (segment.hasAttribute(name)) {
        criteria.add(new String[] {name, request.getParameter(name)});
      }
    }
    return criteria;
  }
}
