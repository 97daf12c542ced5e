/*
 * Hands mailto URLs to the desktop's default mail client instead of loading them, and fetch
 * throws, so this handler does its work only through spawnExternalApp.
 */
package net.sf.brarodex.gemini;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class MailtoProtocolHandler implements ProtocolHandler {

  @Override
  public boolean externallyHandled() {
    return true;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException
  {
    try {
      Desktop.getDesktop().mail(new URI(url.toString()));
    }
    catch (URISyntaxException x) {
      // A URL that java.net.URI cannot parse is rethrown as an IOException with the cause kept, so
      // it fits the interface's throws clause.
      throw new IOException("Could not open mail client:\n" + x.getMessage(), x);
    }
  }

  @Override
  public PageInfo fetch(HistoryItem historyItem, JemiConfig config) throws IOException {
    throw new UnsupportedOperationException();
  }
}
