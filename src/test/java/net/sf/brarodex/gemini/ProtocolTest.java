/*
 * Fetches pages through real handlers and renders each one to HTML as the browser would, so each
 * assertion covers the request format, status handling and rendering together. Spartan, gopher and
 * finger use plain TestServers, while gemini gets a TLS server with a freshly generated key. The
 * factory's input callback records every prompt and always answers "an answer", and its redirect
 * callback records every target, so a null fetch result is checked against those lists.
 */
package net.sf.brarodex.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each handler as the ProtocolHandlerFactory gives it, against servers on 127.0.0.1.
 */
public class ProtocolTest {

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();
  private final JemiConfig m_config = new JemiConfig();
  private final List<String> m_prompts = new ArrayList<>();
  private final List<Url> m_redirects = new ArrayList<>();
  /**
   * Sensitive prompts are recorded with a " (sensitive)" suffix so the test can tell which kind
   * the server asked for.
   */
  private final ProtocolHandlerFactory m_factory = new ProtocolHandlerFactory((prompt, sensitive) -> {
    m_prompts.add(prompt + (sensitive ? " (sensitive)" : ""));
    return "an answer";
  }, new AboutProtocolHelper(), m_config, m_redirects::add);

  /**
   * The page as the browser would show it, or null when the fetch gives none.
   */
  private String fetch(HistoryItem historyItem) throws Exception {
    // A null PageInfo means the handler redirected or asked for input instead of returning a page.
    PageInfo pageInfo = m_factory.getHandler(historyItem.getUrl()).fetch(historyItem, m_config);
    return null == pageInfo ? null
      : PageRendererFactory.getRenderer(pageInfo, m_factory).render(false);
  }

  private String fetch(String url) throws Exception {
    return fetch(new HistoryItem(new Url(url)));
  }

  /**
   * Creates an RSA key pair with the JDK's keytool in a PKCS12 store protected by "secret", loads
   * it into a SunX509 key manager and opens a TLS server on a free loopback port with a backlog of
   * 50.
   */
  private TestServer geminiServer(TestServer.Answer answer) throws Exception {
    File store = new File(m_folder.getRoot(), "key.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-alias", "jemi").inheritIO().start();
    // Exit code 0 confirms the store was written before it is loaded.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(store)) {
      keys.load(input, "secret".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and a null random source leave the JDK defaults in place.
    context.init(keyManagers.getKeyManagers(), null, null);
    return new TestServer(context.getServerSocketFactory().createServerSocket(0, 50,
      InetAddress.getLoopbackAddress()), answer);
  }

  @Test
  public void geminiPageInputAndErrors() throws Exception {
    // Five thousand words, 25,000 characters, so the whole body must arrive, not just the first
    // read.
    String body = "# Title\n=> other Other\n" + "text ".repeat(5000);
    try (TestServer server = geminiServer((request, input) -> {
      if (request.endsWith("/ask")) {
        // Status 11 asks for sensitive input: the answer "an answer" is percent-encoded into the
        // query, giving /ask?an%20answer as a redirect and no page.
        return "11 Password?\r\n";
      }
      // Status 51 becomes a permanent failure page quoting the server's text after SERVER_SAYS.
      return request.endsWith("/gone") ? "51 Not here\r\n" : "20 text/gemini\r\n" + body;
    })) {
      String base = "gemini://127.0.0.1:" + server.getPort();
      String page = fetch(base + "/dir/page");
      assertTrue(page.contains("<h1>Title</h1>"));
      // The relative link "other" resolves against /dir/page to /dir/other.
      assertTrue(page.contains("href='" + base + "/dir/other'"));
      assertTrue(page.contains("text ".repeat(4999) + "text"));
      // A gemini request line is the full URL.
      assertEquals(base + "/dir/page", server.m_requests.get(0));

      assertNull(fetch(base + "/ask"));
      assertEquals("[Password? (sensitive)]", m_prompts.toString());
      assertEquals(base + "/ask?an%20answer", m_redirects.get(0).toString());

      assertTrue(fetch(base + "/gone").contains("permanent failure\r\n" + ProtocolHandler.SERVER_SAYS
        + "Not here"));
    }
  }

  /**
   * Five redirects in a row are followed and the sixth is an error page; a page between resets
   * the count.
   */
  private void assertRedirectLimit(String url) throws Exception {
    // Ten redirects are recorded in all, so index 9 is the last of the second run; each points to
    // /again/next, resolved against the host.
    for (int i = 0; i < 5; i++) {
      assertNull(fetch(url + "/again"));
    }
    assertTrue(fetch(url + "/page").contains("A page"));
    for (int i = 0; i < 5; i++) {
      assertNull(fetch(url + "/again"));
    }
    assertEquals(url + "/again/next", m_redirects.get(9).toString());
    // The count survives across separate fetch calls, so it is kept between calls rather than per
    // fetch.
    assertTrue(fetch(url + "/again").contains("Too many redirects"));
  }

  @Test
  public void redirectLimit() throws Exception {
    // Spartan status 3 and gemini status 31 are both redirects, and the same limit applies to
    // each.
    try (TestServer server = new TestServer((request, input) ->
      request.contains("/again") ? "3 /again/next\r\n" : "2 text/plain\r\nA page"))
    {
      assertRedirectLimit("spartan://127.0.0.1:" + server.getPort());
    }
    // Cleared so the gemini run again fills indices 0 to 9.
    m_redirects.clear();
    try (TestServer server = geminiServer((request, input) ->
      request.contains("/again") ? "31 /again/next\r\n" : "20 text/plain\r\nA page"))
    {
      assertRedirectLimit("gemini://127.0.0.1:" + server.getPort());
    }
  }

  @Test
  public void spartanUploadAndErrors() throws Exception {
    // Nine bytes in UTF-8 from eight characters, since é takes two; the request line must carry
    // the byte count, and the CRLF and NUL check that the body passes unaltered.
    byte[] upload = "h\u00e9llo\r\n\0".getBytes(StandardCharsets.UTF_8);
    List<byte[]> received = new ArrayList<>();
    try (TestServer server = new TestServer((request, input) -> {
      // A length of 0 means no body; other requests carry the upload, read back by its exact size.
      if (request.endsWith(" 0")) {
        // Status 4 is a client error; the non-numeric status "x" makes the header unreadable.
        return request.contains("/missing") ? "4 No such page\r\n" : "x bad header\r\n";
      }
      received.add(input.readNBytes(upload.length));
      return "2 text/plain\r\nThanks";
    })) {
      String base = "spartan://127.0.0.1:" + server.getPort();
      assertTrue(fetch(new HistoryItem(new Url(base + "/form"), upload)).contains("Thanks"));
      assertEquals("127.0.0.1 /form " + upload.length, server.m_requests.get(0));
      assertEquals(new String(upload, StandardCharsets.UTF_8),
        new String(received.get(0), StandardCharsets.UTF_8));

      assertTrue(fetch(base + "/missing").contains("client error\r\n" + ProtocolHandler.SERVER_SAYS
        + "No such page"));
      // A URL with no path is requested as "/", the third request recorded.
      assertTrue(fetch(base).contains("IOException: Bad response header"));
      assertEquals("127.0.0.1 / 0", server.m_requests.get(2));
    }
    // Binding then closing a socket yields a loopback port with no listener, so the connect fails
    // and the handler reports it as a page instead of throwing.
    ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    closed.close();
    assertTrue(fetch("spartan://127.0.0.1:" + closed.getLocalPort() + "/")
      .contains("Could not fetch page:\r\nConnectException"));
  }

  @Test
  public void gopherMenuSearchTextAndImage() throws Exception {
    // Gopher's root request is the empty selector.
    try (TestServer server = new TestServer((request, input) -> {
      switch (request) {
      case "":
        return "iWelcome\tfake\t(NULL)\t0\r\n1Docs\t/docs\texample.org\t70\r\n"
          + "hWeb\tURL:https://example.org/\t\t\r\n.\r\nignored\r\n";
      case "/notes.txt":
        return "Some <notes>";
      }
      // Echoes other selectors with tabs shown as |, so a type 7 search must send the selector, a
      // tab and the prompted answer.
      return "iFound " + request.replace('\t', '|');
    })) {
      String base = "gopher://127.0.0.1:" + server.getPort();
      String menu = fetch(base);
      assertTrue(menu.contains("<pre>Welcome\r\n<a href='gopher://example.org:70/1/docs'>Docs</a>"
        + "\r\n<a href='https://example.org/'>Web</a>\r\n</pre>"));
      // Type 0 text is escaped and shown preformatted.
      assertTrue(fetch(base + "/0/notes.txt").contains("Some &lt;notes&gt;"));
      assertTrue(fetch(base + "/7/find").contains("Found /find|an answer"));
      assertEquals("/find\tan answer", server.m_requests.get(2));
      // Type p is an image, written to a file and shown through a file: URL.
      assertTrue(fetch(base + "/p/pic.png").contains("<img src='file:"));
    }
  }

  @Test
  public void finger() throws Exception {
    try (TestServer server = new TestServer((request, input) -> "Login: " + request)) {
      // Finger sends the path without its leading slash as the request.
      assertTrue(fetch("finger://127.0.0.1:" + server.getPort() + "/alice").contains("Login: alice"));
    }
  }

  @Test
  public void aboutPages() throws Exception {
    String home = fetch("about:home");
    assertTrue(home.contains("<h1>Jemi</h1>"));
    // jemi:home and bare "home" reach the same page as about:home.
    assertEquals(home, fetch("jemi:home"));
    assertEquals(home, fetch("home"));
    // about:blank has an empty body.
    assertTrue(fetch("about:blank").endsWith("<body style='padding:10px'></body></html>"));
    assertTrue(fetch("about:nothing").contains("<h1>Error</h1><pre>Unknown page: about:nothing"));
  }

  @Test
  public void files() throws Exception {
    File gemtext = m_folder.newFile("page.gmi");
    Files.write(gemtext.toPath(), "# Heading".getBytes(StandardCharsets.UTF_8));
    File text = m_folder.newFile("page.txt");
    Files.write(text.toPath(), "# Not a heading".getBytes(StandardCharsets.UTF_8));
    // The file extension picks the type: .gmi is rendered as gemtext, .txt as preformatted text
    // where # starts no heading.
    assertTrue(fetch(gemtext.toURI().toString()).contains("<h1>Heading</h1>"));
    assertTrue(fetch(text.toURI().toString()).contains("<pre># Not a heading"));
  }

  @Test
  public void desktopHandlers() throws Exception {
    for (String url : new String[] { "http://a/", "https://a/", "mailto:a@b" }) {
      // These schemes go to the desktop rather than being fetched.
      assertTrue(m_factory.getHandler(new Url(url)).externallyHandled());
    }
    // http and https share one handler instance.
    assertSame(m_factory.getHandler(new Url("http://a/")), m_factory.getHandler(new Url("https://a/")));
  }
}
