/*
 * Loads the bundled defaults first and then the user's file, so each key in the user file replaces
 * the default of the same name while others keep theirs. An I/O failure is rethrown unchecked.
 */
package net.sf.brarodex.gemini;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The defaults from jemi.properties beside this class, overridden by the user's ~/.jemi.properties.
 */
@SuppressWarnings("serial")
class JemiConfig extends Properties {

  JemiConfig() {
    File userFile = new File(System.getProperty("user.home"), ".jemi.properties");
    try (InputStream defaults = getClass().getResourceAsStream("jemi.properties")) {
      load(defaults);
      if (userFile.exists()) {
        try (InputStream user = new FileInputStream(userFile)) {
          load(user);
        }
      }
    }
    catch (IOException x) {
      throw new UncheckedIOException(x);
    }
  }

  int getIntProperty(String key) {
    // Trims so a value with trailing spaces, such as "14 ", still parses.
    return Integer.parseInt(getProperty(key).trim());
  }
}
