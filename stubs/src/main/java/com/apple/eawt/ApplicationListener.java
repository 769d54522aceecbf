package com.apple.eawt;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationListener (macOS host's Java extensions):
 * the application menu and Apple events a program can handle.
 */
public interface ApplicationListener {
  void handleAbout(ApplicationEvent event);

  void handleOpenApplication(ApplicationEvent event);

  void handleOpenFile(ApplicationEvent event);

  void handlePreferences(ApplicationEvent event);

  void handlePrintFile(ApplicationEvent event);

  void handleQuit(ApplicationEvent event);

  void handleReOpenApplication(ApplicationEvent event);
}
