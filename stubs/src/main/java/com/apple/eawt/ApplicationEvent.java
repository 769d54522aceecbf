package com.apple.eawt;

import java.util.EventObject;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent (macOS host's Java extensions):
 * an application menu or Apple event, which a listener marks as handled.
 */
public class ApplicationEvent extends EventObject {
  private boolean handled;

  public ApplicationEvent(Object source) {
    super(source);
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }
}
