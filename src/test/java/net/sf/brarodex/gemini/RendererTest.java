package net.sf.brarodex.gemini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RendererTest {

  private final JemiConfig m_config = new JemiConfig();
  private final ProtocolHandlerFactory m_factory = new ProtocolHandlerFactory(null,
    new AboutProtocolHelper(), m_config, null);

  /**
   * Wraps the bytes in a PageInfo with the given MIME type and a fixed history item, so every
   * renderer resolves links against the same page.
   */
  private PageRenderer renderer(String mimeType, byte[] content) throws Exception {
    return PageRendererFactory.getRenderer(new PageInfo(new MimeInfo(mimeType), content,
      new HistoryItem(new Url("gemini://h/dir/page.gmi")), m_config), m_factory);
  }

  @Test
  public void gemtextAndOutline() throws Exception {
    // Covers each gemtext line kind: headings, links with and without labels, an input link, a
    // list item, a quote, plain text needing escaping and a preformatted block.
    String gemtext = "# One\n## Two & two\n### Three\n=> next.gmi Next page\n=> xmpp:me@h Chat\n"
      + "=: /form Send\n=>gopher://g/\n* item\n> quote\ntext <b>\n```\n# not a heading\n```";
    PageRenderer renderer = renderer("text/gemini",
      gemtext.getBytes(StandardCharsets.UTF_8));
    String html = renderer.render(false);
    // In the expected HTML, next.gmi resolves beside page.gmi, the xmpp link keeps only its label
    // as text, an unlabelled link uses its URL as label, the quote keeps the space after >, and #
    // inside ``` stays literal.
    assertTrue(html.contains("<body style='padding:10px'><a name='h1'></a><h1>One</h1>"
      + "<a name='h2'></a><h2>Two &amp; two</h2><a name='h3'></a><h3>Three</h3>"
      + "<p><a href='gemini://h/dir/next.gmi'>Next page</a></p><p>Chat</p>"
      + "<p><a href='=:gemini://h/form'>Send</a></p>"
      + "<p><a href='gopher://g/'>gopher://g/</a></p><ul><li>item</li></ul>"
      + "<blockquote> quote</blockquote><p>text &lt;b&gt;</p><pre># not a heading\n</pre>"));

    Outline outline = new Outline();
    outline.setContentType("text/html");
    outline.setText(renderer.renderOutline());
    // Highlights the entry for anchor h2; its start offset points at the 9-character label, where
    // the document holds & unescaped.
    outline.highlightLink("#h2", "Two & two");
    assertEquals(1, outline.getHighlighter().getHighlights().length);
    int start = outline.getHighlighter().getHighlights()[0].getStartOffset();
    assertEquals("Two & two", outline.getDocument().getText(start, 9));
  }

  @Test
  public void imagesErrorsAndOtherTypes() throws Exception {
    // A PNG signature plus filler; the img src is a file URI whose bytes must match the input
    // exactly.
    byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
    Matcher img = Pattern.compile("<img src='([^']+)'>")
      .matcher(renderer("image/png", png).render(false));
    assertTrue(img.find());
    assertArrayEquals(png, Files.readAllBytes(new File(URI.create(img.group(1))).toPath()));

    assertTrue(renderer("jemi/error", "Oops <1>".getBytes()).render(false)
      .contains("<h1>Error</h1><pre>Oops &lt;1&gt;"));
    try {
      // getRenderer itself throws for application/pdf, before render is called.
      renderer("application/pdf", png);
      fail();
    }
    catch (UnsupportedMimeType x) {
      assertEquals("Cannot render MIME type: \"application/pdf\"", x.getMessage());
    }
  }
}
