/*
 * Reads a local file named by a file: URL whole into memory and labels it by name: .gmi and
 * .gemini as gemtext, others by the JDK's guess, text/plain when it has none.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class FileProtocolHandler implements ProtocolHandler {

  @Override
  public boolean externallyHandled() {
    return false;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageInfo fetch(HistoryItem historyItem, JemiConfig config) throws IOException {
    // Paths.get needs an absolute file URI; any other form throws.
    Path file = Paths.get(URI.create(historyItem.getUrl().toString()));
    String name = file.getFileName().toString();
    String mimeType = name.endsWith(".gmi") || name.endsWith(".gemini") ? "text/gemini"
      : URLConnection.guessContentTypeFromName(name);
    return new PageInfo(new MimeInfo(null == mimeType ? "text/plain" : mimeType),
      Files.readAllBytes(file), historyItem, config);
  }
}
