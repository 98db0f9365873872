package com.rennero.raymedi.webreporter.servlet;

import javax.servlet.http.HttpServlet;

/** Loaded on start-up: keeps the web app's settings where the handlers read them. */
public class InitWebReporterServlet extends HttpServlet {

  public static String base_product;

  @Override
  public void init() {
    base_product = getServletContext().getInitParameter("base_product");
  }
}
