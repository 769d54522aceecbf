/*
 * Tests the main window against the sample bookmarks file, with each test first writing a username
 * and password to the settings file and then building the window. Syncs are started by calling
 * run(), by clicking Proceed or by pressing Enter in a text field. Each test then checks the
 * result in the bookmarks file, its ".1" backup or the saved settings.
 */
package org.talderix.tastysafari.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.talderix.tastysafari.data.ApplicationProperties;
import org.talderix.tastysafari.logic.Plist;

class MainWindowTest extends WindowTestCase {

  /**
   * Saves the credentials before the window is constructed, so the new window is built while they
   * are already in the settings file.
   */
  static MainWindow window(String username, String password) throws Exception {
    ApplicationProperties properties = new ApplicationProperties();
    properties.setProperty("username", username);
    properties.setProperty("password", password);
    properties.save();
    return new MainWindow();
  }

  @Test
  void syncsTheInboxWithTheLinksAndRecentItems() throws Exception {
    // After the sync, the del.icio.us folder holds the four fixed links, the subscribed users, and
    // then an "8 most recent" entry followed by indented titles.
    window("carol", "carol-pw").run();
    assertEquals(Plist.linksThen("carol", "alice",
        "8 most recent", "   Safari", "   Java", "   JUnit", "   Ant", "   Gardening", "   Notes", "   Maven", "   Recipes"),
        Plist.titles(Plist.folder(Plist.parse(bookmarks), "del.icio.us")));
    // A finished sync leaves a ".1" backup of the previous bookmarks beside the file.
    assertTrue(new File(bookmarks + ".1").exists());
  }

  @Test
  void aThrottleAboveTheNumberOfInboxDatesTakesThemAll() throws Exception {
    // The throttle is read from a system property, and the finally block clears it so later tests
    // run without it.
    System.setProperty("tastysafari.throttle", "50");
    try {
      Components.button(window("carol", "carol-pw").getContentPane(), "Proceed").doClick();
      // The backup appearing is the sign that the click-started run, with a throttle of 50, got
      // through every inbox date.
      Components.waitFor(() -> new File(bookmarks + ".1").exists());
    } finally {
      System.clearProperty("tastysafari.throttle");
    }
  }

  @Test
  void enterInATextFieldSyncsAndEscapeSavesUsernameAndPassword() throws Exception {
    MainWindow window = window("alice", "alice-pw");
    List<JTextField> fields = Components.all(window.getContentPane(), JTextField.class);
    // Enter in the third text field starts a sync the same way the Proceed button does.
    Components.press(fields.get(2), KeyEvent.VK_ENTER);
    AbstractButton proceed = Components.button(window.getContentPane(), "Proceed");
    // The run is finished once Proceed is enabled again and the backup exists, so the credential
    // edit below does not overlap it.
    Components.waitFor(() -> proceed.isEnabled() && new File(bookmarks + ".1").exists());
    fields.get(1).setText("bob");
    // Escape is expected to end in a SecurityException while inside withoutExit, and the edited
    // username is saved first.
    Components.withoutExit(() -> assertThrows(SecurityException.class, () -> Components.press(fields.get(1), KeyEvent.VK_ESCAPE)));
    ApplicationProperties saved = new ApplicationProperties();
    assertEquals("bob", saved.getProperty("username"));
    // Only the username field was changed, so the password keeps its earlier value.
    assertEquals("alice-pw", saved.getProperty("password"));
    // The settings file hold the password, so only its owner may read or write it.
    assertEquals(PosixFilePermissions.fromString("rw-------"),
        Files.getPosixFilePermissions(home.resolve("Library/Preferences/org.talderix.tastysafari.properties")));
  }

  @Test
  void cancelStopsTheRunBeforeItsNextDownload() throws Exception {
    // The file's bytes are kept so the test can show a cancelled run leaves the file untouched.
    byte[] original = Files.readAllBytes(bookmarks.toPath());
    MainWindow window = window("alice", "alice-pw");
    Components.proceedThenCancelAtTheDates(server, window);
    assertEquals(new String(original), Files.readString(bookmarks.toPath()));
    // Cancelling before the next download also means no backup is made.
    assertFalse(new File(bookmarks + ".1").exists());
  }
}
