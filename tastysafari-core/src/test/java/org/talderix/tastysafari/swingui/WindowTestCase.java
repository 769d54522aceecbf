package org.talderix.tastysafari.swingui;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.talderix.tastysafari.logic.Plist;
import org.talderix.tastysafari.logic.StandIn;

import com.sun.net.httpserver.HttpServer;

/** Base of the window tests: a home folder holding the sample bookmark file, and the del.icio.us stand-in. */
public abstract class WindowTestCase {
  @TempDir
  protected Path home;
  protected File bookmarks;
  protected HttpServer server;

  @BeforeEach
  void sampleHomeAndStandIn() throws Exception {
    bookmarks = Plist.home(home);
    server = StandIn.start();
  }

  @AfterEach
  void stopStandIn() {
    server.stop(0);
  }
}
