package com.rennero.raymedi.common.util;

public class SetupConfig {

  /** Set by a command that runs outside the web app, before it opens a connection. */
  public static boolean connection_standalone = false;
}
