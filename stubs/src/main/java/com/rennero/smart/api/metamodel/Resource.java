/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.metamodel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class Resource {

  private final String id;
  private final String handler;
  private final Segment rootSegment;

  private Resource(String id, String handler, Segment rootSegment) {
    this.id = id;
    this.handler = handler;
    this.rootSegment = rootSegment;
  }

  /** Reads models/{name}.properties from the class path: handler, idAttribute and attributes. */
  public static Resource load(String name) throws ModelDefinitionException, IOException {
    InputStream in = Resource.class.getClassLoader().getResourceAsStream("models/" + name + ".properties");
    if (in == null) {
      throw new ModelDefinitionException("No model for " + name);
    }
    Properties model = new Properties();
    try {
      model.load(in);
    } finally {
      in.close();
    }
    ArrayList<String> attributes = new ArrayList<String>();
    for (String attribute : model.getProperty("attributes", "").split(",")) {
      attributes.add(attribute.trim());
    }
    return new Resource(name, model.getProperty("handler"),
        new Segment(model.getProperty("idAttribute"), attributes));
  }

  public String getId() {
    return id;
  }

  public String getHandler() {
    return handler;
  }

  public Segment getRootSegment() {
    return rootSegment;
  }
}
