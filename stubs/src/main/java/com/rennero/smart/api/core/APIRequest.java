/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.Resource;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIRequest extends HttpServletRequestWrapper {

  private final Resource resource;
  private final String id;

  public APIRequest(HttpServletRequest request, Resource resource, String id) {
    super(request);
    this.resource = resource;
    this.id = id;
  }

  public Resource getResource() {
    return resource;
  }

  public String getId() {
    return id;
  }

  /** The fields parameter split on commas, null when absent. */
  public String[] getFields() {
    String fields = getParameter("fields");
    return fields == null ? null : fields.split(",");
  }

  /** The orderBy parameter only when it names an attribute of the resource. */
  public String getOrderBy() {
    String orderBy = getParameter("orderBy");
    return resource.getRootSegment().hasAttribute(orderBy) ? orderBy : null;
  }

  public int getPage() {
    return getIntParameter("page", 1);
  }

  public int getLimit() {
    return getIntParameter("limit", 20);
  }

  public boolean isSearchById() {
    return id != null;
  }

  public String getTenantTimeZoneId() {
    return TimeZone.getDefault().getID();
  }

  /** Throws NumberFormatException when the parameter is not a number. */
  private int getIntParameter(String name, int defaultValue) {
    String value = getParameter(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
