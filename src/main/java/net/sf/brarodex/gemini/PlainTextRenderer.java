/*
 * Renders raw page bytes as an HTML pre block. The bytes are decoded line by line with the page's
 * charset, and each line is escaped before URLs and hashtags in it become links. htmlStart fills
 * the head's font size, colours and pre font from the config, and the other renderers reuse it.
 */
package net.sf.brarodex.gemini;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class PlainTextRenderer implements PageRenderer {
  static final String TEXT_PLAIN_HTML_START =
    "<html><head><title>Jemi</title><style>body{font-size:%fpt;color:%s;background:%s}"
      + "a{color:%s}pre{font-family:%s}</style></head><body style='padding:10px'><pre>";
  static final String TEXT_PLAIN_HTML_END = "</pre></body></html>";

  private final PageInfo m_pageInfo;

  PlainTextRenderer(PageInfo pageInfo) {
    m_pageInfo = pageInfo;
  }

  /**
   * Fills the five placeholders of TEXT_PLAIN_HTML_START from the config; the other renderers
   * share it.
   */
  static String htmlStart(String template, JemiConfig config) {
    // Zoom is a percentage of a 16pt base, so zoom 150 gives 16.0 * 150 / 100 = 24.0pt.
    return String.format(template,
      16.0d * config.getIntProperty("zoom") / 100,
      config.getProperty("text"),
      config.getProperty("background"),
      config.getProperty("links"),
      config.getProperty("font.family.pre"));
  }

  @Override
  public String render(boolean _ignored) throws IOException {
    StringBuilder result = new StringBuilder();
    // The factory also picks this renderer for a page with no MIME info, which is read as UTF-8.
    String charset = null == m_pageInfo.getMimeInfo() ? "UTF-8"
      : Utils.getCharset(m_pageInfo.getMimeInfo().getParams());
    byte[] content = m_pageInfo.getContent();
    result.append(htmlStart(TEXT_PLAIN_HTML_START, m_pageInfo.getConfig()));
    try (
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(
          new ByteArrayInputStream(content),
          charset)))
    {
      String line = null;
      // readLine strips \n, \r and \r\n endings, and each line is ended again with \r\n, so mixed
      // endings come out uniform.
      while (null != (line = reader.readLine())) {
        // Escaping runs before linking, so the anchor tags added afterwards are not themselves
        // escaped.
        result.append(Utils.urlsToLinks(Utils.hashtagsToLinks(Utils.htmlEscape(line))))
          .append("\r\n");
      }
    }
    result.append(TEXT_PLAIN_HTML_END);
    return result.toString();
  }
}
