package org.talderix.tastysafari.swingui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import com.sun.net.httpserver.HttpServer;

/** Finds and drives the parts of a window in tests, as a user would reach them. */
public final class Components {
  /** The components of a type under a container, depth first. */
  public static <T> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(all((Container) child, type));
    }
    return found;
  }

  public static AbstractButton button(Container root, String text) {
    return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
  }

  /** Presses a key on a component of a showing window (keys reach only showing components). */
  public static void press(Component component, int keyCode) {
    SwingUtilities.getWindowAncestor(component).setVisible(true);
    component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /** The plain text of the window's steps pane. */
  public static String steps(Container window) throws BadLocationException {
    javax.swing.text.Document text = all(window, JEditorPane.class).get(0).getDocument();
    return text.getText(0, text.getLength()).replace('\u00a0', ' ');
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Waits for the error dialog, closes it and returns its message. */
  public static String dialogMessage() throws InterruptedException {
    List<JDialog> dialogs = new ArrayList<>();
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) dialogs.add((JDialog) window);
      }
      return !dialogs.isEmpty();
    });
    String message = all(dialogs.get(0).getContentPane(), JOptionPane.class).get(0).getMessage().toString();
    dialogs.get(0).dispose();
    return message;
  }

  /** Presses Proceed, then Cancel while the stand-in answers the dates request; waits for Proceed to come back. */
  public static void proceedThenCancelAtTheDates(HttpServer server, Container window) throws InterruptedException {
    server.createContext("/api/inbox/dates", exchange -> {
      button(window, "Cancel").doClick();
      byte[] body = "<dates><date date=\"2005-03-01\" count=\"2\"/></dates>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    AbstractButton proceed = button(window, "Proceed");
    proceed.doClick();
    waitFor(proceed::isEnabled);
  }

  /** Runs the code with System.exit refused: the program's end throws SecurityException instead. */
  public static void withoutExit(Runnable code) {
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission permission) {
      }

      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      code.run();
    } finally {
      System.setSecurityManager(null);
    }
  }
}
