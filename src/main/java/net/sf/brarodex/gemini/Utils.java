package net.sf.brarodex.gemini;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;

import net.sf.brarodex.util.Log;

class Utils {

  private Utils() {}

  static String getCharset(Map<String, String> params) {
    // UTF-8 when the MIME type names no charset; an unknown charset name makes the decoding throw.
    return params.getOrDefault("charset", "UTF-8");
  }

  static String htmlEscape(String text) {
    // '&' goes first so the entities added after it are not escaped again; quotes are escaped
    // because output lands in single-quoted hrefs.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }

  static String hashtagsToLinks(String text) {
    // Only a '#' at the start or after white space starts a tag, so neither a URL's fragment nor
    // an entity such as &#39; is taken for one.
    return text.replaceAll("(^|\\s)#(\\w+)",
      "$1<a href='gemini://geminispace.info/search?%23$2'>#$2</a>");
  }

  static String urlsToLinks(String text) {
    // Runs on escaped text: &amp; belongs to a URL, while other entities (quotes) end it. A URL
    // right after href=' is already a link.
    return text.replaceAll(
      "(?<!href=')\\b(?:gemini|spartan|gopher|finger|https?)://(?:[^\\s<>'\"&]|&amp;)+",
      "<a href='$0'>$0</a>");
  }

  /**
   * A read that fails, such as a time-out or a TLS peer closing without close_notify, keeps what
   * was read before it.
   */
  static byte[] getBytes(InputStream input, Log log) {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    try {
      int count;
      while (-1 != (count = input.read(buffer))) {
        result.write(buffer, 0, count);
      }
    }
    catch (IOException x) {
      // E.g. a time-out after 3000 bytes returns those 3000 bytes.
      log.error(x, "Read ended early after ", result.size(), " bytes.");
    }
    return result.toByteArray();
  }

  static String exceptionInfo(Exception x) {
    // The message can be null, giving e.g. "SocketTimeoutException: null".
    return x.getClass().getSimpleName() + ": " + x.getMessage();
  }

  static void highlight(JTextComponent component, int start, int end)
    throws BadLocationException
  {
    // Each call adds another highlight; earlier ones stay until removed.
    component.getHighlighter().addHighlight(start, end, DefaultHighlighter.DefaultPainter);
  }
}
