/*
 * Drives MainWindow end to end against the bookmarks fixture and the server supplied by
 * WindowTestCase. The window helper saves alice's properties, overridden by name/value pairs,
 * before it constructs the window, so each window starts from those saved settings. The sync tests
 * call run() directly and read the plist back to check its folder titles, backups and step
 * messages. The other tests look at the preview icons for different options, and at settings being
 * saved when the user presses Escape or closes the window.
 */
package org.talderix.tastysafari.swingui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.talderix.tastysafari.data.ApplicationProperties;
import org.talderix.tastysafari.logic.Plist;

class MainWindowTest extends WindowTestCase {
  /** A window started with alice's settings, changed by the name/value pairs given. */
  static MainWindow window(String... settings) throws Exception {
    ApplicationProperties properties = new ApplicationProperties();
    properties.setProperty("username", "alice");
    properties.setProperty("password", "alice-pw");
    // Pairs are read two at a time, for example ("download", "bookmarks") replaces no default and
    // adds download=bookmarks. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) properties.setProperty(settings[i], settings[i + 1]);
    properties.save();
    return new MainWindow();
  }

  List<String> titles(String... path) throws Exception {
    // Re-parses the file on each call so assertions see what the last run wrote; no path arguments
    // gives the top-level titles.
    return Plist.titles(Plist.folder(Plist.parse(bookmarks), path));
  }

  @Test
  void subscriptionsSyncWritesUserAndTagFoldersAfterABackup() throws Exception {
    byte[] original = Files.readAllBytes(bookmarks.toPath());
    MainWindow window = window();
    window.run();
    assertEquals(Plist.linksThen("alice", "bob", "carol"), titles("del.icio.us"));
    assertEquals(List.of("Unsorted", "browser", "java", "mac"), titles("del.icio.us", "alice"));
    assertEquals(List.of("build", "java", "testing"), titles("del.icio.us", "carol"));
    assertEquals(List.of("Apple", "del.icio.us"), titles());
    // The first backup holds the bytes from before the run.
    assertArrayEquals(original, Files.readAllBytes(Path.of(bookmarks + ".1")));
    String steps = Components.steps(window.getContentPane());
    assertTrue(steps.contains("Downloaded 15 posts"), steps);
    assertTrue(steps.contains("Processed 3 user(s)"), steps);
    assertTrue(steps.contains("There are currently 1 previous backup "), steps);
    // The reported byte count must match the size of the file as it now stands.
    assertTrue(steps.contains(bookmarks.length() + " bytes written"), steps);

    // After the second run, the original bytes are found under ".2", so existing backups move up
    // one number.
    window.run();
    steps = Components.steps(window.getContentPane());
    assertTrue(steps.contains("There are currently 2 previous backups"), steps);
    assertArrayEquals(original, Files.readAllBytes(Path.of(bookmarks + ".2")));
  }

  @Test
  void bookmarksModeGivesOwnTagFoldersWithoutAUserLevel() throws Exception {
    window("download", "bookmarks").run();
    assertEquals(Plist.linksThen("Unsorted", "browser", "java", "mac"), titles("del.icio.us"));
  }

  @Test
  void linkOptionsAndRecentItemLinks() throws Exception {
    window("home", "false", "inbox", "false", "recent", "true").run();
    assertEquals(List.of("Add Bookmark", "My Delicious", "alice", "bob", "carol", "10 most recent",
        "   Apache HTTP Server", "   Xalan", "   Xerces", "   JUnit", "   Mozilla", "   Opera", "   Ant", "   Python", "   Perl", "   Maven"),
        titles("del.icio.us"));
  }

  static List<String> preview(MainWindow window) {
    // The third child of the first PreviewPanel holds the icon labels.
    JPanel center = (JPanel) Components.all(window.getContentPane(), PreviewPanel.class).get(0).getComponent(2);
    List<String> icons = new ArrayList<>();
    for (JLabel label : Components.all(center, JLabel.class)) {
      String url = ((ImageIcon) label.getIcon()).getDescription();
      // Keeps the file name without its four-character extension, for example ".../home.png" gives
      // "home".
      icons.add(url.substring(url.lastIndexOf('/') + 1, url.length() - 4));
    }
    return icons;
  }

  @Test
  void previewFollowsTheOptions() throws Exception {
    MainWindow window = window();
    assertEquals(List.of("add", "home", "my", "inbox", "people", "blank", "blank", "blank"), preview(window));
    Components.button(window.getContentPane(), "Individual recent item links").setSelected(true);
    assertEquals(List.of("add", "home", "my", "inbox", "people", "links"), preview(window));
    Components.button(window.getContentPane(), "bookmarks").setSelected(true);
    Components.button(window.getContentPane(), "Delicious homepage").setSelected(false);
    assertEquals(List.of("add", "my", "inbox", "categories", "links", "blank"), preview(window));
  }

  @Test
  void escapeOrClosingTheWindowSavesTheSettings() throws Exception {
    MainWindow window = window();
    JTextField username = Components.all(window.getContentPane(), JTextField.class).get(1);
    username.setText("bob");
    Components.button(window.getContentPane(), "My Delicious").setSelected(false);
    Components.button(window.getContentPane(), "bookmarks").setSelected(true);
    // Escape ends in an exit attempt that surfaces as SecurityException inside withoutExit, so the
    // test process keeps running while the save still happens.
    Components.withoutExit(() -> assertThrows(SecurityException.class, () -> Components.press(username, KeyEvent.VK_ESCAPE)));
    // A fresh instance reads what was written to disk rather than the window's copy.
    ApplicationProperties saved = new ApplicationProperties();
    assertEquals("bob", saved.getProperty("username"));
    assertEquals("false", saved.getProperty("my"));
    assertEquals("bookmarks", saved.getProperty("download"));
    // the file holds the password: its owner alone reads it
    assertEquals(PosixFilePermissions.fromString("rw-------"),
        Files.getPosixFilePermissions(home.resolve("Library/Preferences/org.talderix.tastysafari.properties")));

    username.setText("carol");
    // Closing the window takes the same save path as Escape, shown by the second username change
    // reaching the file.
    Components.withoutExit(() -> assertThrows(SecurityException.class, () -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING))));
    assertEquals("carol", new ApplicationProperties().getProperty("username"));
  }
}
