/*
 * Serves the built-in pages by looking up the URL's path through the helper and wrapping the
 * gemtext as a text/gemini page; an unknown name becomes a jemi/error page naming the URL.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serves the built-in pages; about:home, jemi:home and a bare "home" name the same page.
 */
class AboutProtocolHandler implements ProtocolHandler {

  final private AboutProtocolHelper m_helper;

  AboutProtocolHandler(AboutProtocolHelper helper) {
    m_helper = helper;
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
    // For an opaque URL such as about:home the path is the part after the scheme, here "home".
    String page = m_helper.getPage(historyItem.getUrl().getPath());
    if (null == page) {
      return new PageInfo(new MimeInfo("jemi/error"),
        ("Unknown page: " + historyItem.getUrl()).getBytes(StandardCharsets.UTF_8),
        historyItem, config);
    }
    return new PageInfo(new MimeInfo("text/gemini"), page.getBytes(StandardCharsets.UTF_8),
      historyItem, config);
  }
}
