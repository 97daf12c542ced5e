/*
 * Checks parsing rules one layer below rendering: Url resolution, default ports and path parsing,
 * MIME meta parsing and defaults, Spartan header reading, and the plain-text renderer's link and
 * tag detection under a declared charset.
 */
package net.sf.brarodex.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RulesTest {

  private static String resolve(String link, String base) {
    return new Url(link).makeAbsoluteUrl(new Url(base)).toString();
  }

  @Test
  public void urlResolutionPortsAndPaths() {
    // A relative name replaces the last segment, ".." climbs one level, and a host with no path
    // acts as "/".
    assertEquals("gemini://h/a/c", resolve("c", "gemini://h/a/b"));
    assertEquals("gemini://h/c", resolve("../c", "gemini://h/a/b"));
    assertEquals("gemini://h/c", resolve("c", "gemini://h"));
    // A query-only link keeps the path and swaps the query; an absolute link ignores the base; a
    // fragment is appended to the base path.
    assertEquals("gemini://h/a/b?q", resolve("?q", "gemini://h/a/b?old"));
    assertEquals("spartan://x/", resolve("spartan://x/", "gemini://h/a"));
    assertEquals("gemini://h/a/b#f", resolve("#f", "gemini://h/a/b"));

    // Default ports come from the scheme: gemini 1965, spartan 300, gopher 70, finger 79; an
    // explicit port wins.
    assertEquals(1965, new Url("gemini://h/").getPort());
    assertEquals(300, new Url("spartan://h/").getPort());
    assertEquals(70, new Url("gopher://h/").getPort());
    assertEquals(79, new Url("finger://h/").getPort());
    assertEquals(8080, new Url("gemini://h:8080/").getPort());

    // An about: URL and a bare word both give the word as path, with no protocol for the bare
    // word, while a host with no slash gives a null path.
    assertEquals("home", new Url("about:home").getPath());
    assertEquals("home", new Url("home").getPath());
    assertNull(new Url("spartan://h").getPath());
    assertNull(new Url("home").getProtocol());
    try {
      // A raw space in the path is rejected with IllegalArgumentException.
      new Url("gemini://h/a b");
      fail();
    }
    catch (IllegalArgumentException x) {
      // Bad syntax.
    }
  }

  @Test
  public void mimeInfo() {
    // Type and parameter names are lower-cased and spaces around ; are trimmed, while values keep
    // their case.
    MimeInfo mimeInfo = new MimeInfo("Text/Plain; Charset=ISO-8859-1 ;lang=en");
    assertEquals("text/plain", mimeInfo.getMimeType());
    assertEquals("ISO-8859-1", mimeInfo.getParams().get("charset"));
    assertEquals("en", mimeInfo.getParams().get("lang"));
    // Empty meta defaults to text/gemini, and blank meta to charset utf-8.
    assertEquals("text/gemini", new MimeInfo("").getMimeType());
    assertEquals("utf-8", new MimeInfo(" ").getParams().get("charset"));
  }

  @Test
  public void headers() throws IOException {
    // Status and meta split at the first space and the CRLF ends the header; a status alone gives
    // an empty meta.
    SpartanHeader header = SpartanHeader.readHeader(new ByteArrayInputStream(
      "20 text/gemini; lang=en\r\nbody".getBytes(StandardCharsets.UTF_8)));
    assertEquals(20, header.getStatus());
    assertEquals("text/gemini; lang=en", header.getMeta());
    header = SpartanHeader.readHeader(new ByteArrayInputStream("3\r\n".getBytes()));
    assertEquals(3, header.getStatus());
    assertEquals("", header.getMeta());
  }

  /**
   * Job 13: a plain text page through the PlainTextRenderer, as PageRendererFactory picks it.
   */
  @Test
  public void plainTextLinksAndCharset() throws Exception {
    // #tag at a word start becomes a search link with # encoded as %23, while x#no is left alone;
    // the quoted URL is linked without its quotes, with & as &amp; and ' as &#39;.
    String text = "#tag <b> & 'gemini://h/p?a=1&b=2#frag' x#no\n\u00e9t\u00e9 https://e.org/";
    // The text is encoded ISO-8859-1 and the charset says so, so é decodes correctly.
    PageInfo pageInfo = new PageInfo(new MimeInfo("text/plain; charset=ISO-8859-1"),
      text.getBytes(StandardCharsets.ISO_8859_1), new HistoryItem(new Url("file:/t.txt")),
      new JemiConfig());
    String html = PageRendererFactory.getRenderer(pageInfo, null).render(false);
    assertTrue(html, html.contains("<pre><a href='gemini://geminispace.info/search?%23tag'>#tag</a>"
      + " &lt;b&gt; &amp; &#39;<a href='gemini://h/p?a=1&amp;b=2#frag'>gemini://h/p?a=1&amp;b=2#frag"
      + "</a>&#39; x#no\r\n\u00e9t\u00e9 <a href='https://e.org/'>https://e.org/</a>\r\n</pre>"));
    // With no MIME info and no history item the bytes are still shown preformatted and decoded as
    // UTF-8: é's two bytes come back as one character.
    assertTrue(PageRendererFactory.getRenderer(new PageInfo(null, "\u00e9 <b>".getBytes(
      StandardCharsets.UTF_8), null, new JemiConfig()), null).render(false)
      .contains("<pre>\u00e9 &lt;b&gt;\r\n</pre>"));
  }
}
