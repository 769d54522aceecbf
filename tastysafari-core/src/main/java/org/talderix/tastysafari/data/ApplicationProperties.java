package org.talderix.tastysafari.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The program's settings, kept in a properties file under the user's
 * Library/Preferences folder.
 */
public class ApplicationProperties extends Properties {
  private File file;

  /**
   * Loads the settings file if it exists.
   */
  public ApplicationProperties() throws IOException {
    super();
    file = new File(System.getProperty("user.home") + "/Library/Preferences/org.talderix.tastysafari.properties");
    if (file.exists()) {
      FileInputStream fis = new FileInputStream(file);
      load(fis);
      fis.close();
    }
  }

  /**
   * Writes the settings file, making its folder if need be. The file holds the
   * account password, so only its owner may read it.
   */
  public void save() throws IOException {
    file.getParentFile().mkdirs();
    file.createNewFile();
    file.setReadable(false, false);
    file.setReadable(true, true);
    FileOutputStream fos = new FileOutputStream(file);
    try {
      store(fos, "Tasty Safari");
    } finally {
      fos.close();
    }
  }
}
