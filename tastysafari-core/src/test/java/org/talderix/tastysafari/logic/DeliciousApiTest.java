/*
 * Runs DeliciousApi against a local HTTP server that is started once for the class and shared by
 * every test. The tests cover a rejected login, the command-line printout, reading subscriptions,
 * the user's dates and posts, and the inbox. A last test adds a handler whose post holds non-ASCII
 * text. The fixed test order lets the earlier tests see the server's normal responses.
 */
package org.talderix.tastysafari.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.data.Subscription;

import com.sun.net.httpserver.HttpServer;

// The JDK reuses accepted credentials within a process, so the wrong password goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeliciousApiTest {
  /**
   * Shared by all tests, and also used by the last test to add a handler.
   */
  static HttpServer server;

  @BeforeAll
  static void startStandIn() throws Exception {
    server = StandIn.start();
  }

  @AfterAll
  static void stopStandIn() {
    // Zero means the server stops at once, without waiting for exchanges still open.
    server.stop(0);
  }

  @Test
  @Order(1)
  void wrongPasswordIsABadHttpResponse() {
    // A refused login comes back as a BadHttpResponse on the first call, not as an empty result.
    DeliciousApi api = new DeliciousApi("alice", "wrong");
    assertThrows(DeliciousApi.BadHttpResponse.class, api::getInboxDates);
  }

  @Test
  @Order(2)
  void commandLinePrintsTheInboxDatesAndPosts() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Output is sent to a buffer, with autoflush on so every println reaches it. The finally block
    // puts the console back even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      DeliciousApi.main(new String[] {"alice", "alice-pw"});
    } finally {
      System.setOut(console);
    }
    String printed = out.toString();
    // For each inbox date, main prints a "##### on date" header and a post count. It then prints
    // each post's URL and an indented "user :: description" line.
    assertTrue(printed.startsWith("Found 5 date(s)\n##### on date 2005-03-01:\nFound 2 post(s)\nhttp://www.w3.org/XML/\n    bob :: XML"), printed);
    assertTrue(printed.contains("##### on date 2005-03-05:\nFound 1 post(s)\nhttp://maven.apache.org/\n    carol :: Maven"), printed);
  }

  @Test
  @Order(3)
  void publicCallsReadTheUsersPostsInboxAndSubscriptions() throws Exception {
    DeliciousApi api = new DeliciousApi("alice", "alice-pw");

    Subscription[] subs = api.getSubs();
    // Subscriptions print as their user names: bob with no tags, and carol limited to the tag
    // java.
    assertEquals("[bob, carol]", Arrays.toString(subs));
    assertArrayEquals(new String[0], subs[0].getTags());
    assertArrayEquals(new String[] {"java"}, subs[1].getTags());

    // getDates lists only the user's own posting dates, not the inbox dates.
    assertArrayEquals(new String[] {"2005-03-01", "2005-03-04"}, api.getDates());
    PostEntry[] own = api.getPosts("2005-03-01");
    assertEquals(2, own.length);
    assertEquals("http://www.apple.com/safari/", own[0].getHref());
    assertEquals("Safari", own[0].getDescription());
    assertEquals("Apple's browser", own[0].getExtended());
    assertEquals("2005-03-01T09:00:00Z", own[0].getTime());
    assertEquals("alice", own[0].getUser());
    assertArrayEquals(new String[] {"mac", "browser"}, own[0].getTags());
    // The post of 2005-03-04 reads back with the single tag "Unsorted".
    assertArrayEquals(new String[] {"Unsorted"}, api.getPosts("2005-03-04")[0].getTags());

    assertEquals(5, api.getInboxDates().length);
    // carol's "Gardening" of that date lacks the subscribed tag
    assertEquals("[Mozilla, Opera, Ant]", Arrays.toString(descriptions(api.getInbox("2005-03-03"))));
    // A null date fetches the whole inbox: 12 posts, from the first date's XML to the last date's
    // Maven.
    PostEntry[] all = api.getInbox(null);
    assertEquals(12, all.length);
    assertEquals("XML", all[0].getDescription());
    assertEquals("Maven", all[11].getDescription());
  }

  @Test
  @Order(4)
  void accentedTitlesAndTagsComeThroughWhole() throws Exception {
    // Adds a handler that answers post requests with one post whose description and tag hold
    // accented characters, encoded as UTF-8. It runs last so the earlier tests still get the
    // server's usual posts.
    server.createContext("/api/posts/get", exchange -> {
      byte[] body = "<posts><post href=\"http://example.org/\" description=\"Caf\u00e9 \u00e0 la carte\" tags=\"r\u00e9sum\u00e9\"/></posts>"
          .getBytes(StandardCharsets.UTF_8);
      // The length given is the count of UTF-8 bytes, which is larger than the count of characters
      // because of the accents.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    PostEntry post = new DeliciousApi("alice", "alice-pw").getPosts("2005-03-01")[0];
    assertEquals("Caf\u00e9 \u00e0 la carte", post.getDescription());
    // The tags attribute is split on spaces, and a single accented tag must come through as one
    // whole tag.
    assertArrayEquals(new String[] {"r\u00e9sum\u00e9"}, post.getTags());
  }

  /**
   * Turns posts into their descriptions, so a whole inbox day can be compared with one array
   * string.
   */
  static String[] descriptions(PostEntry[] posts) {
    return Arrays.stream(posts).map(PostEntry::getDescription).toArray(String[]::new);
  }
}
