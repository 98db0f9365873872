/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.metamodel;

public class ModelDefinitionException extends Exception {

  public ModelDefinitionException(String message) {
    super(message);
  }
}
