/*
 * Renders each menu line inside the plain-text page wrapper, one output line per item, stopping at
 * the "." terminator line.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;

/**
 * A Gopher menu, lines of type, display text, selector, host and port, as text with links.
 */
class GopherIndexRenderer implements PageRenderer {

  private final PageInfo m_pageInfo;

  GopherIndexRenderer(PageInfo pageInfo) {
    m_pageInfo = pageInfo;
  }

  @Override
  public String render(boolean _ignored) throws IOException {
    StringBuilder result = new StringBuilder(PlainTextRenderer.htmlStart(
      PlainTextRenderer.TEXT_PLAIN_HTML_START, m_pageInfo.getConfig()));
    String menu = new String(m_pageInfo.getContent(),
      Utils.getCharset(m_pageInfo.getMimeInfo().getParams()));
    for (String line : menu.split("\r?\n")) {
      if (".".equals(line)) {
        break;
      }
      if (line.isEmpty()) {
        continue;
      }
      char type = line.charAt(0);
      String[] fields = line.substring(1).split("\t");
      String display = Utils.htmlEscape(fields[0]);
      // Info ('i') and error ('3') lines are shown as text without a link.
      if ('i' == type || '3' == type) {
        result.append(display);
      }
      else {
        String href = 'h' == type && fields[1].startsWith("URL:") ? fields[1].substring(4)
          : "gopher://" + fields[2] + ":" + fields[3] + "/" + type + fields[1].replace(" ", "%20");
        result.append("<a href='" + Utils.htmlEscape(href) + "'>" + display + "</a>");
      }
      result.append("\r\n");
    }
    result.append(PlainTextRenderer.TEXT_PLAIN_HTML_END);
    return result.toString();
  }
}
