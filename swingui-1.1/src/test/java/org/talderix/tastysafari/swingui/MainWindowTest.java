/*
 * Runs the main window's worker against the server and bookmark file that the base case provides.
 * A finished run must merge the typed user's inbox into the bookmarks and leave a backup, and a
 * cancel at the date download must change nothing.
 */
package org.talderix.tastysafari.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talderix.tastysafari.logic.Plist;

class MainWindowTest extends WindowTestCase {
  MainWindow window;

  @BeforeEach
  void typedUser() throws Exception {
    window = new MainWindow();
    // Index 0 is the server field, which the window makes non-editable. Indexes 1 and 2 assume the
    // fields come back in the order the window adds them: username, then password.
    List<JTextField> fields = Components.all(window.getContentPane(), JTextField.class);
    fields.get(1).setText("alice");
    fields.get(2).setText("alice-pw");
  }

  @Test
  void syncsTheInboxOfTheTypedUser() throws Exception {
    // Calls run() directly on the test thread, so the whole sync has finished before the
    // assertions read the file.
    window.run();
    assertEquals(Plist.linksThen("bob", "carol"),
        Plist.titles(Plist.folder(Plist.parse(bookmarks), "del.icio.us")));
    assertEquals(List.of("build", "java", "testing"), Plist.titles(Plist.folder(Plist.parse(bookmarks), "del.icio.us", "carol")));
    assertTrue(new File(bookmarks + ".1").exists());
  }

  @Test
  void cancelStopsTheRunBeforeItsNextDownload() throws Exception {
    byte[] original = Files.readAllBytes(bookmarks.toPath());
    Components.proceedThenCancelAtTheDates(server, window);
    assertEquals(new String(original), Files.readString(bookmarks.toPath()));
    assertFalse(new File(bookmarks + ".1").exists());
  }
}
