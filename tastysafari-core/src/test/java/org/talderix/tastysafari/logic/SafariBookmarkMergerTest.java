/*
 * Tests the merger that builds a folder tree under the "del.icio.us" bookmark folder from batches
 * of posts. Before each test, the bookmark document is loaded again from a temporary home folder,
 * so tests do not share state. Each test fills batches, calls merge with the user name and link
 * flags, then reads folder titles or URLs back through the Plist helpers.
 */
package org.talderix.tastysafari.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talderix.tastysafari.data.PostEntry;
import org.w3c.dom.Document;

class SafariBookmarkMergerTest {
  @TempDir
  Path home;
  Document doc;
  SafariBookmarkMerger merger = new SafariBookmarkMerger();
  List<String> statuses = new ArrayList<>();
  /**
   * Each element is one PostEntry array, handed to the merger in insertion order; a later batch
   * can replace entries from an earlier one.
   */
  Vector batches = new Vector();

  @BeforeEach
  void sampleBookmarks() throws Exception {
    // The home folder is set up before load, so load reads the sample bookmark file placed there.
    Plist.home(home);
    doc = new SafariBookmarkEditor().load();
  }

  static PostEntry post(String user, String tags, String description, String href) {
    PostEntry post = new PostEntry();
    post.setUser(user);
    post.setTags(tags);
    post.setDescription(description);
    post.setHref(href);
    return post;
  }

  void merge(String username, PostEntry[] recent, boolean home, boolean my, boolean inbox) throws Exception {
    merger.setUsername(username);
    // statuses::add serves as the status listener; a null recent array means no recent links are
    // added.
    merger.merge(doc, batches, recent, statuses::add, home, my, inbox);
  }

  List<String> titles(String... path) throws Exception {
    // The path is prefixed with the top folder, so titles() with no arguments lists that folder's
    // own children.
    List<String> full = new ArrayList<>(List.of("del.icio.us"));
    full.addAll(List.of(path));
    return Plist.titles(Plist.folder(doc, full.toArray(new String[0])));
  }

  @Test
  void ownUserComesFirstThenTheOthersByName() throws Exception {
    batches.add(new PostEntry[] {post("bob", "xml", "XML", "http://w3.org/XML"), post("alice", "mac", "Safari", "http://apple.com/safari")});
    batches.add(new PostEntry[] {post("carol", "java build", "Ant", "http://ant.apache.org/")});
    // Carol is the own user, so her folder is listed first and the others follow by name; the
    // status list has one entry per user, then the total.
    merge("carol", null, true, true, true);
    assertEquals(Plist.linksThen("carol", "alice", "bob"), titles());
    assertEquals(List.of("build", "java"), titles("carol"));
    assertEquals(List.of("Ant"), titles("carol", "java"));
    assertEquals(List.of("carol", "alice", "bob", "Processed 3 user(s)"), statuses);
  }

  @Test
  void ownPostsAloneGiveTagFoldersWithoutAUserLevel() throws Exception {
    // A post with empty tags is filed under "Unsorted".
    batches.add(new PostEntry[] {post("alice", "mac browser", "Safari", "http://apple.com/safari"), post("alice", "", "Notes", "http://example.org/")});
    merge("alice", null, true, true, true);
    assertEquals(Plist.linksThen("Unsorted", "browser", "mac"), titles());
    assertEquals(List.of("Notes"), titles("Unsorted"));
  }

  @Test
  void linkFlagsChooseTheLinksAndAddBookmarkIsAlwaysThere() throws Exception {
    // Only the "my" flag is set, so the second URL, at index 1, is the user's own page.
    merge("alice", null, false, true, false);
    assertEquals(List.of("Add Bookmark", "My Delicious"), titles());
    assertEquals("http://del.icio.us/alice", Plist.urls(Plist.folder(doc, "del.icio.us")).get(1));
  }

  @Test
  void recentLinksAreAHeaderAndTheLastTen() throws Exception {
    PostEntry[] recent = new PostEntry[12];
    // Twelve posts are made; only posts 2 to 11 are expected, each indented by three spaces under
    // the header.
    for (int i = 0; i < recent.length; i++) recent[i] = post("bob", "x", "post " + i, "http://example.org/" + i);
    merge("alice", recent, false, false, false);
    List<String> expected = new ArrayList<>(List.of("Add Bookmark", "10 most recent"));
    for (int i = 2; i < 12; i++) expected.add("   post " + i);
    assertEquals(expected, titles());
  }

  @Test
  void laterPostWithTheSameDescriptionInATagReplacesTheEarlier() throws Exception {
    // Both batches hold "Spec" under tag xml; the later URL wins, and the replacement is stored
    // after "Other", as the URL order shows.
    batches.add(new PostEntry[] {post("bob", "xml", "Spec", "http://old.example.org/")});
    batches.add(new PostEntry[] {post("bob", "xml", "Spec", "http://new.example.org/"), post("bob", "xml", "Other", "http://other.example.org/")});
    merge("alice", null, false, false, false);
    assertEquals(List.of("Other", "Spec"), titles("bob", "xml"));
    assertEquals(List.of("http://other.example.org/", "http://new.example.org/"), Plist.urls(Plist.folder(doc, "del.icio.us", "bob", "xml")));
  }
}
