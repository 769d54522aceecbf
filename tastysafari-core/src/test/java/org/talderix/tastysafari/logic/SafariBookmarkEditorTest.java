/*
 * Tests SafariBookmarkEditor against a fresh copy of the sample Bookmarks.plist in a new temporary
 * home for each test. Each test loads the document from that copy. The tests cover finding and
 * creating folders, clearing a folder's children and adding links, grafting posts into user and
 * tag folders, rotating backups, saving and loading, and the command-line entry point. Results are
 * checked by reading titles back through Plist.
 */
package org.talderix.tastysafari.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.data.UnexpectedXmlFileFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SafariBookmarkEditorTest {
  /**
   * JUnit makes a new empty folder for each test, so changes to the bookmarks never carry over
   * between tests.
   */
  @TempDir
  Path home;
  File bookmarks;
  SafariBookmarkEditor editor;
  Document doc;

  @BeforeEach
  void sampleHome() throws Exception {
    // Plist.home copies the sample file and points user.home at the temp folder, so the editor
    // built next reads and writes there.
    bookmarks = Plist.home(home);
    editor = new SafariBookmarkEditor();
    doc = editor.load();
  }

  /**
   * Gives each post a URL built from its description, so posts with different descriptions never
   * share a URL.
   */
  static PostEntry post(String description) {
    PostEntry post = new PostEntry();
    post.setHref("http://example.org/" + description);
    post.setDescription(description);
    return post;
  }

  @Test
  void commandLineGraftsATestBookmarkIntoTmp() throws Exception {
    // With no arguments, main writes its result to /tmp/Bookmarks.plist. That file holds the
    // sample bar plus a del.icio.us folder, with a test bookmark two folders deeper.
    SafariBookmarkEditor.main(new String[0]);
    Document written = Plist.parse(new File("/tmp/Bookmarks.plist"));
    assertEquals(List.of("Apple", "del.icio.us"), Plist.titles(Plist.folder(written)));
    assertEquals(List.of("test bookmark"), Plist.titles(Plist.folder(written, "del.icio.us", "TestName", "TestCategory")));
  }

  @Test
  void aFileWithoutBookmarksBarIsRejected() throws Exception {
    // Replaces the sample with a plist whose only folder is not the bookmarks bar, so the search
    // for the bar must fail.
    Files.writeString(bookmarks.toPath(), "<plist><dict><key>Title</key><string>BookmarksMenu</string></dict></plist>");
    assertThrows(UnexpectedXmlFileFormatException.class, () -> SafariBookmarkEditor.locateBookmarkBarNode(editor.load()));
  }

  @Test
  void subFolderIsMadeOnceThenFound() throws Exception {
    Element bar = SafariBookmarkEditor.locateBookmarkBarNode(doc);
    Element made = SafariBookmarkEditor.locateCreateSubFolder(bar, "del.icio.us");
    // A second call finds the folder made by the first, and the bar keeps a single del.icio.us
    // entry.
    assertSame(made, SafariBookmarkEditor.locateCreateSubFolder(bar, "del.icio.us"));
    assertEquals(List.of("Apple", "del.icio.us"), Plist.titles(bar));
  }

  @Test
  void deleteChildrenLeavesOneEmptyChildrenArray() throws Exception {
    Element bar = SafariBookmarkEditor.locateBookmarkBarNode(doc);
    SafariBookmarkEditor.deleteChildren(bar);
    assertEquals(List.of(), Plist.titles(bar));
    // Clearing the folder leaves exactly one Children key and one array, so the addLink below has
    // a place to put its link.
    assertEquals(1, XPathAPI.selectNodeList(bar, "key[.='Children']").getLength());
    assertEquals(1, XPathAPI.selectNodeList(bar, "array").getLength());
    SafariBookmarkEditor.addLink(bar, "Again", "http://example.org/");
    assertEquals(List.of("Again"), Plist.titles(bar));
  }

  @Test
  void graftingPutsTagFoldersUnderTheUserOrStraightInTheFolder() throws Exception {
    Element folder = SafariBookmarkEditor.locateCreateSubFolder(SafariBookmarkEditor.locateBookmarkBarNode(doc), "del.icio.us");
    // Two graft calls for bob share one user folder, with the tag folders kept in call order.
    SafariBookmarkEditor.graftBookmarks(folder, "bob", "xml", new PostEntry[] {post("XML"), post("XPath")});
    SafariBookmarkEditor.graftBookmarks(folder, "bob", "web", new PostEntry[] {post("Apache")});
    // With a null user, the tag folder goes straight into del.icio.us.
    SafariBookmarkEditor.graftBookmarks(folder, null, "java", new PostEntry[] {post("Java")});
    assertEquals(List.of("bob", "java"), Plist.titles(folder));
    assertEquals(List.of("xml", "web"), Plist.titles(Plist.folder(doc, "del.icio.us", "bob")));
    assertEquals(List.of("XML", "XPath"), Plist.titles(Plist.folder(doc, "del.icio.us", "bob", "xml")));
    assertEquals(List.of("Java"), Plist.titles(Plist.folder(doc, "del.icio.us", "java")));
  }

  @Test
  void backupsShiftUpToNineWithTheNewestInDotOne() throws Exception {
    // The fresh home has no backups yet.
    assertEquals(0, editor.getBackupCount());
    for (int run = 1; run <= 10; run++) {
      Files.writeString(bookmarks.toPath(), "run " + run);
      editor.backupBookmarks();
      // Each backup makes the current file the new ".1" and moves older ones up by one, so the
      // count grows up to nine and then stops.
      assertEquals(Math.min(run, 9), editor.getBackupCount());
    }
    assertEquals("run 10", Files.readString(Path.of(bookmarks + ".1")));
    // After ten runs, ".1" holds run 10 and ".9" holds run 2. Run 1 was pushed past ".9" and is
    // gone.
    assertEquals("run 2", Files.readString(Path.of(bookmarks + ".9")));
  }

  @Test
  void savedDocumentLoadsBack() throws Exception {
    SafariBookmarkEditor.addLink(SafariBookmarkEditor.locateBookmarkBarNode(doc), "Saved", "http://example.org/saved");
    editor.save(doc);
    // Saving writes the edited document back to the bookmarks file, so a fresh load shows the
    // added link after Apple.
    assertEquals(List.of("Apple", "Saved"), Plist.titles(Plist.folder(editor.load())));
  }
}
