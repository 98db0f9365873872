/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.util;

public class APIErrorCodes {

  public enum Errors {
    NO_RECORDS("No records found");

    private final String message;

    Errors(String message) {
      this.message = message;
    }

    /** The error as a JSON text. */
    @Override
    public String toString() {
      return "{\"error\":\"" + name() + "\",\"message\":\"" + message + "\"}";
    }
  }
}
