/*
 * Makes a finger query: the URL path without its leading slash is sent as one line, and everything
 * the server sends until it closes is shown as plain text.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.sf.brarodex.util.Log;

class FingerProtocolHandler implements ProtocolHandler {

  private static final Log s_log = Log.getInstance();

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
    Url url = historyItem.getUrl();
    String path = url.getPath();
    try (Socket socket = new Socket(url.getHost(), url.getPort())) {
      socket.getOutputStream().write(((null == path ? "" : path.substring(1)) + "\r\n")
        .getBytes(StandardCharsets.UTF_8));
      return new PageInfo(new MimeInfo("text/plain"), Utils.getBytes(socket.getInputStream(), s_log),
        historyItem, config);
    }
  }
}
