/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.util;

public class APIUtils {

  /** The zero-based first row of a page. */
  public static int getStartPosition(int page, int limit) {
    return (page - 1) * limit;
  }
}
