/*
 * Turns gemtext into HTML one line at a time, tracking whether a preformatted block or a bullet
 * list is open, and collects heading links for the outline while rendering, so renderOutline only
 * has content after render.
 */
package net.sf.brarodex.gemini;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Gemtext to HTML. Each heading gets an anchor hN, N counting the page's headings, which the
 * outline links to.
 */
class GeminiRenderer implements PageRenderer {

  private final PageInfo m_pageInfo;
  private final ProtocolHandlerFactory m_protocolHandlerFactory;
  /**
   * Cleared at the start of each render, so rendering twice does not duplicate headings.
   */
  private final StringBuilder m_outline = new StringBuilder();

  GeminiRenderer(PageInfo pageInfo, ProtocolHandlerFactory protocolHandlerFactory,
      PlainTextRenderer plainTextRenderer)
  {
    m_pageInfo = pageInfo;
    m_protocolHandlerFactory = protocolHandlerFactory;
  }

  @Override
  public String render(boolean _ignored) throws IOException {
    Url pageUrl = m_pageInfo.getHistoryItem().getUrl();
    // The plain-text page start without its <pre>, since gemtext only preformats between ```
    // lines.
    StringBuilder result = new StringBuilder(PlainTextRenderer.htmlStart(
      PlainTextRenderer.TEXT_PLAIN_HTML_START.replace("<pre>", ""), m_pageInfo.getConfig()));
    m_outline.setLength(0);
    int headings = 0;
    boolean pre = false;
    boolean list = false;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
      new ByteArrayInputStream(m_pageInfo.getContent()),
      Utils.getCharset(m_pageInfo.getMimeInfo().getParams()))))
    {
      String line;
      while (null != (line = reader.readLine())) {
        // A ``` line only toggles preformatting; any text after the backticks is not shown.
        if (line.startsWith("```")) {
          pre = !pre;
          result.append(pre ? "<pre>" : "</pre>");
          continue;
        }
        if (pre) {
          result.append(Utils.htmlEscape(line)).append("\n");
          continue;
        }
        // Opens <ul> at the first "* " line of a run and closes it at the first line after it.
        if (list != line.startsWith("* ")) {
          list = !list;
          result.append(list ? "<ul>" : "</ul>");
        }
        if (line.startsWith("#")) {
          // The level is the number of leading '#' up to three, so "## Tools" renders as
          // <h2>Tools</h2> under anchor hN with an outline entry indented by two spaces, and "####
          // x" becomes level 3 with text "# x".
          int level = line.startsWith("###") ? 3 : line.startsWith("##") ? 2 : 1;
          String text = Utils.htmlEscape(line.substring(level).trim());
          headings++;
          result.append("<a name='h" + headings + "'></a><h" + level + ">" + text + "</h" + level
            + ">");
          m_outline.append("&nbsp;&nbsp;".repeat(level - 1) + "<a href='#h" + headings + "'>" + text
            + "</a><br>");
        }
        else if (line.startsWith("=>") || line.startsWith("=:")) {
          // The link line splits at the first run of white space into target and label; with no
          // label the resolved URL is shown.
          String[] parts = line.substring(2).trim().split("\\s+", 2);
          Url url = new Url(parts[0]).makeAbsoluteUrl(pageUrl);
          String text = Utils.htmlEscape(parts.length > 1 ? parts[1] : url.toString());
          // Links whose protocol has no handler appear as plain text.
          if (null == m_protocolHandlerFactory.getHandler(url)) {
            result.append("<p>" + text + "</p>");
          }
          else {
            // A Spartan prompt's href keeps the "=:" so the browser asks for the upload.
            result.append("<p><a href='" + (line.startsWith("=:") ? "=:" : "")
              + Utils.htmlEscape(url.toString()) + "'>" + text + "</a></p>");
          }
        }
        else if (list) {
          result.append("<li>" + Utils.htmlEscape(line.substring(2)) + "</li>");
        }
        else if (line.startsWith(">")) {
          result.append("<blockquote>" + Utils.htmlEscape(line.substring(1)) + "</blockquote>");
        }
        else {
          result.append("<p>" + Utils.htmlEscape(line) + "</p>");
        }
      }
    }
    // Closes a block still open at the end of the text.
    result.append(pre ? "</pre>" : list ? "</ul>" : "").append("</body></html>");
    return result.toString();
  }

  @Override
  public String renderOutline() {
    return "<html><body>" + m_outline + "</body></html>";
  }
}
