/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.core;

import com.rennero.smart.api.serializer.SerializerInterface;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class APIResponse extends HttpServletResponseWrapper {

  private final SerializerInterface serializer;

  public APIResponse(HttpServletResponse response, SerializerInterface serializer) {
    super(response);
    this.serializer = serializer;
  }

  public SerializerInterface getSerializer() {
    return serializer;
  }
}
