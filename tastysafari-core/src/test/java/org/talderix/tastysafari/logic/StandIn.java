package org.talderix.tastysafari.logic;

import java.io.File;

import com.sun.net.httpserver.HttpServer;

import stubs.delicious.DeliciousServer;

/** Starts the del.icio.us stand-in on a free port and points the JVM's proxy settings at it. */
public final class StandIn {
  public static HttpServer start() throws Exception {
    HttpServer server = DeliciousServer.start(0, new File("../stubs/delicious.xml"));
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    return server;
  }
}
