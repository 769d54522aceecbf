package com.apple.eawt;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationAdapter (macOS host's Java extensions):
 * an ApplicationListener that does nothing, to override in part.
 */
public class ApplicationAdapter implements ApplicationListener {
  public void handleAbout(ApplicationEvent event) {
  }

  public void handleOpenApplication(ApplicationEvent event) {
  }

  public void handleOpenFile(ApplicationEvent event) {
  }

  public void handlePreferences(ApplicationEvent event) {
  }

  public void handlePrintFile(ApplicationEvent event) {
  }

  public void handleQuit(ApplicationEvent event) {
  }

  public void handleReOpenApplication(ApplicationEvent event) {
  }
}
