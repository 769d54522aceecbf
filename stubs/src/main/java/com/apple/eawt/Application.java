package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Apple's com.apple.eawt.Application, the macOS host's Java extensions, which this
 * JDK lacks. It keeps the listeners and menu flags it is handed; there is no macOS application
 * menu here, so nothing calls the listeners.
 */
public class Application {
  private static Application application;
  private final List<ApplicationListener> listeners = new ArrayList<>();
  private boolean aboutMenuEnabled = true;
  private boolean preferencesMenuEnabled = true;

  public static synchronized Application getApplication() {
    if (application == null) application = new Application();
    return application;
  }

  public void addApplicationListener(ApplicationListener listener) {
    listeners.add(listener);
  }

  public void setEnabledAboutMenu(boolean enabled) {
    aboutMenuEnabled = enabled;
  }

  public void setEnabledPreferencesMenu(boolean enabled) {
    preferencesMenuEnabled = enabled;
  }
}
