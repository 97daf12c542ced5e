package net.sf.brarodex.gemini;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.sf.brarodex.util.Log;

/**
 * The URL's path is "/" + item type + selector; a type 7 search asks the user for its query.
 */
class GopherProtocolHandler implements ProtocolHandler {

  private static final Log s_log = Log.getInstance();
  final private UserInteraction m_interaction;

  GopherProtocolHandler(UserInteraction interaction) {
    m_interaction = interaction;
  }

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
    boolean root = null == path || path.length() < 2;
    char type = root ? '1' : path.charAt(1);
    String selector = root ? "" : path.substring(2);
    if ('7' == type) {
      String query = m_interaction.askInput("Search " + url, false);
      if (null == query) {
        // Cancelling the search shows nothing.
        return null;
      }
      // A search is sent as selector, tab, query.
      selector += "\t" + query;
    }
    s_log.info("< " + url);
    try (Socket socket = new Socket(url.getHost(), url.getPort())) {
      socket.getOutputStream().write((selector + "\r\n").getBytes(StandardCharsets.UTF_8));
      String mimeType;
      switch (type) {
      case '1':
      case '7':
        mimeType = "gopher/index";
        break;
      case 'g':
        mimeType = "image/gif";
        break;
      case 'I':
        mimeType = "image/jpeg";
        break;
      case 'p':
        mimeType = "image/png";
        break;
      default:
        mimeType = "gopher/text";
      }
      // The server closes the connection to end its reply, so everything up to then is the
      // content.
      return new PageInfo(new MimeInfo(mimeType), Utils.getBytes(socket.getInputStream(), s_log),
        historyItem, config);
    }
  }
}
