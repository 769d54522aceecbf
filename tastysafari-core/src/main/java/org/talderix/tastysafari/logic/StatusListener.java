package org.talderix.tastysafari.logic;

/**
 * Receives progress messages while bookmarks are merged.
 */
public interface StatusListener {
  void setStatus(String status);
}
