/*
 * Opens the URL in the desktop's default browser; a URL that URI rejects is reported as an
 * IOException, which Browser shows as an error page.
 */
package net.sf.brarodex.gemini;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Hands http and https URLs to the desktop browser.
 */
class HttpProtocolHandler implements ProtocolHandler {

  @Override
  public boolean externallyHandled() {
    return true;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException {
    try {
      // Throws UnsupportedOperationException where the platform has no desktop support.
      Desktop.getDesktop().browse(new URI(url.toString()));
    }
    catch (URISyntaxException x) {
      throw new IOException("Could not open browser:\n" + x.getMessage(), x);
    }
  }

  @Override
  public PageInfo fetch(HistoryItem historyItem, JemiConfig config) throws IOException {
    throw new UnsupportedOperationException();
  }
}
