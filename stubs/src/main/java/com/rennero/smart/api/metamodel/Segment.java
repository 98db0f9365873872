/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Segment {

  private final String idAttributeName;
  private final List<String> attributeNames;

  public Segment(String idAttributeName, List<String> attributeNames) {
    this.idAttributeName = idAttributeName;
    this.attributeNames = attributeNames;
  }

  public String getIdAttributeName() {
    return idAttributeName;
  }

  public boolean hasAttribute(String name) {
    return attributeNames.contains(name);
  }

  /** Every attribute when fields is null, else those of fields that are attributes. */
  public String[] getAttributeNamesToShow(String[] fields) {
    if (fields == null) {
      return attributeNames.toArray(new String[0]);
    }
    List<String> names = new ArrayList<String>(Arrays.asList(fields));
    names.retainAll(attributeNames);
    return names.toArray(new String[0]);
  }
}
