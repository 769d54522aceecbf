/*
 * Checks that a run of MainWindow which fails or is cancelled leaves the bookmark file
 * byte-for-byte unchanged, makes no ".1" backup and gives the controls back. Each test snapshots
 * the file in the BeforeEach method, then opens a window with a chosen password through
 * MainWindowTest.window. It then starts a run by pressing Enter, clicking Proceed, or proceeding
 * and cancelling at the dates. assertUntouchedAndControlsBack then compares the result with the
 * snapshot.
 */
package org.talderix.tastysafari.swingui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Apart from MainWindowTest: the JDK would reuse the credentials accepted there.
class MainWindowFailureTest extends WindowTestCase {
  byte[] original;
  MainWindow window;
  AbstractButton proceed;

  @BeforeEach
  void original() throws Exception {
    // Taken before every test so the later check compares whole bytes, not just length or
    // timestamps.
    original = Files.readAllBytes(bookmarks.toPath());
  }

  void start(String password) throws Exception {
    // Only the password differs from alice's saved settings; "wrong" makes the server answer 401.
    window = MainWindowTest.window("password", password);
    proceed = Components.button(window.getContentPane(), "Proceed");
  }

  void assertUntouchedAndControlsBack() throws Exception {
    // The run finishes off the calling thread, so the checks wait for Proceed to be enabled again.
    Components.waitFor(proceed::isEnabled);
    assertFalse(Components.button(window.getContentPane(), "Cancel").isEnabled());
    // Index 1 is the username field, which is disabled while a run is going.
    assertTrue(Components.all(window.getContentPane(), JTextField.class).get(1).isEnabled());
    assertArrayEquals(original, Files.readAllBytes(bookmarks.toPath()));
    assertFalse(new File(bookmarks + ".1").exists());
  }

  @Test
  void wrongPasswordAfterEnterShowsTheStepInTheErrorDialog() throws Exception {
    start("wrong");
    // Enter in the third text field starts a run without clicking Proceed.
    Components.press(Components.all(window.getContentPane(), JTextField.class).get(2), KeyEvent.VK_ENTER);
    String message = Components.dialogMessage();
    assertTrue(message.startsWith("Problem downloading dates:\n"), message);
    assertTrue(message.contains("401"), message);
    assertUntouchedAndControlsBack();
  }

  @Test
  void missingBookmarkFileIsReported() throws Exception {
    start("alice-pw");
    // Deleted after the window opens, so the failure happens during the run rather than at
    // start-up.
    bookmarks.delete();
    proceed.doClick();
    String message = Components.dialogMessage();
    assertTrue(message.contains("FileNotFoundException"), message);
    // The file is gone, so only the controls coming back are checked here.
    Components.waitFor(proceed::isEnabled);
  }

  @Test
  void cancelStopsTheRunBeforeItsNextDownload() throws Exception {
    start("alice-pw");
    Components.proceedThenCancelAtTheDates(server, window);
    assertUntouchedAndControlsBack();
  }
}
