package net.sf.brarodex.gemini;

import java.io.IOException;

/**
 * Shows an error message as plain text with an "Error" heading in front of it.
 */
class ErrorRenderer implements PageRenderer {

  private final PlainTextRenderer m_plainTextRenderer;

  ErrorRenderer(PageInfo pageInfo, PlainTextRenderer plainTextRenderer) {
    m_plainTextRenderer = plainTextRenderer;
  }

  @Override
  public String render(boolean addFeedSubscribe) throws IOException {
    // The message is escaped, so the only <pre> is the one that opens it.
    return m_plainTextRenderer.render(addFeedSubscribe).replace("<pre>", "<h1>Error</h1><pre>");
  }
}
