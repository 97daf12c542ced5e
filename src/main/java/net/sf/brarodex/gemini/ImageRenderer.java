/*
 * Writes the image bytes to a new temporary file on each render and returns an HTML page whose img
 * points at that file, on the configured background colour.
 */
package net.sf.brarodex.gemini;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows the image from a temporary file, which is deleted on exit.
 */
class ImageRenderer implements PageRenderer {

  private final JemiConfig m_config;
  private final byte[] m_content;

  ImageRenderer(JemiConfig config, byte[] content) {
    m_config = config;
    m_content = content;
  }

  @Override
  public String render(boolean _ignored) throws IOException {
    File file = File.createTempFile("jemi", ".img");
    // The files last until the JVM exits.
    file.deleteOnExit();
    Files.write(file.toPath(), m_content);
    return "<html><body style='background:" + m_config.getProperty("background") + "'><img src='"
      + file.toURI() + "'></body></html>";
  }
}
