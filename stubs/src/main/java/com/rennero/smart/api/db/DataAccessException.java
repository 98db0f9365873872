/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.db;

public class DataAccessException extends Exception {

  public DataAccessException(String message) {
    super(message);
  }

  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
