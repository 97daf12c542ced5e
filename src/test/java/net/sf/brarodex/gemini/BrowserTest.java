/*
 * Drives real Browser windows: each test builds and shows one on the event queue, polls until the
 * page or outline text shows a result, fires link activations the way a click would, then disposes
 * the window. Pages come from a local spartan TestServer, a temporary gemtext file or the about
 * pages, and one test swaps user.home to feed in a config that names an external program.
 */
package net.sf.brarodex.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.brarodex.App;

/**
 * The window as App.main and a user drive it; runs under Xvfb.
 */
public class BrowserTest {

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /**
   * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so that a condition
   * which never turns true fails the test.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.call());
  }

  /**
   * The document's plain text, without markup, so checks match what the page shows.
   */
  private static String text(JEditorPane pane) throws BadLocationException {
    return pane.getDocument().getText(0, pane.getDocument().getLength());
  }

  /**
   * Builds and shows the window on the event dispatch thread; the one-slot array carries it out of
   * the lambda, which can only capture effectively final locals.
   */
  private static Browser open(Supplier<Browser> browser) throws Exception {
    Browser[] opened = new Browser[1];
    EventQueue.invokeAndWait(() -> {
      opened[0] = browser.get();
      opened[0].setVisible(true);
    });
    return opened[0];
  }

  /**
   * Activates the pane's link to href as a mouse click does.
   */
  private static void click(JEditorPane pane, String href) throws Exception {
    EventQueue.invokeAndWait(() -> {
      HTMLDocument document = (HTMLDocument) pane.getDocument();
      HTMLDocument.Iterator link = document.getIterator(HTML.Tag.A);
      // Walks the A elements until one's href matches exactly, so href must be a link present in
      // the pane.
      while (!href.equals(link.getAttributes().getAttribute(HTML.Attribute.HREF))) {
        link.next();
      }
      // The URL argument is null and href goes in as the description, with the link's character
      // element as the source.
      pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null,
        href, document.getCharacterElement(link.getStartOffset())));
    });
  }

  @Test
  public void startsOnHomePage() throws Exception {
    // Starts the app with no arguments and takes the first showing window as the Browser, which
    // relies on earlier tests having disposed theirs.
    App.main(new String[0]);
    waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing));
    Browser browser = (Browser) Arrays.stream(Window.getWindows()).filter(Window::isShowing)
      .findFirst().get();
    waitFor(() -> text(browser.m_page).contains("A browser for the small web"));
    assertEquals("about:home", browser.m_address.getText());
    browser.dispose();
  }

  @Test
  public void followsLinksAndSendsUploads() throws Exception {
    // Spartan requests end with the upload length; "Send it" is 7 bytes, so only the form post
    // matches "/form 7" and has its body read back.
    try (TestServer server = new TestServer((request, input) -> {
      if (request.endsWith("/form 7")) {
        return "2 text/plain\r\nGot " + new String(input.readNBytes(7), StandardCharsets.UTF_8);
      }
      return request.contains("/second") ? "2 text/gemini\r\nSecond page"
        : "2 text/gemini\r\n# First\n=> second Second\n=: /form Send\n";
    })) {
      String base = "spartan://127.0.0.1:" + server.getPort() + "/";
      // askInput is overridden so that the form prompt "Send" is answered with "Send it" and no
      // dialog opens.
      Browser browser = open(() -> new Browser(base + "dir/") {
        @Override
        public String askInput(String prompt, boolean sensitive) {
          return prompt + " it";
        }
      });
      waitFor(() -> text(browser.m_page).contains("First"));
      // The relative link "second" resolves against the dir/ page to dir/second.
      click(browser.m_page, base + "dir/second");
      waitFor(() -> text(browser.m_page).contains("Second page"));
      assertEquals(base + "dir/second", browser.m_address.getText());

      // Loads the first page again directly before testing the input link.
      browser.load(new Url(base + "dir/"));
      waitFor(() -> text(browser.m_page).contains("First"));
      // The rendered input link is "=:" plus the absolute URL; "/form" resolves to the server
      // root, not under dir/.
      click(browser.m_page, "=:" + base + "form");
      waitFor(() -> text(browser.m_page).contains("Got Send it"));
      browser.dispose();
    }
  }

  @Test
  public void outlineScrollsAndHighlights() throws Exception {
    File page = m_folder.newFile("page.gmi");
    // 300 filler lines push the second heading below the first screen, so jumping to it must
    // scroll the page.
    Files.write(page.toPath(), ("# Top\n" + "text\n".repeat(300) + "## Bottom\nend")
      .getBytes(StandardCharsets.UTF_8));
    Browser browser = open(() -> new Browser(page.toURI().toString()));
    waitFor(() -> text(browser.m_outline).contains("Bottom"));
    // Anchors are numbered by heading order, so h2 is the "Bottom" heading.
    click(browser.m_outline, "#h2");
    waitFor(() -> browser.m_page.getVisibleRect().y > 0);
    // Only the clicked outline entry is highlighted.
    assertEquals(1, browser.m_outline.getHighlighter().getHighlights().length);
    browser.dispose();
  }

  @Test
  public void externalHandlerFromConfig() throws Exception {
    File script = m_folder.newFile("mark.sh");
    File mark = new File(m_folder.getRoot(), "mark");
    Files.write(script.toPath(), ("#!/bin/sh\necho \"$2\" > " + mark).getBytes());
    script.setExecutable(true);
    Files.write(new File(m_folder.getRoot(), ".jemi.properties").toPath(),
      ("external.x-mark=" + script + " --url").getBytes());
    String home = System.getProperty("user.home");
    // user.home points at the temporary folder only while the window opens and closes, so the
    // config there is the one read; finally restores it for later tests.
    System.setProperty("user.home", m_folder.getRoot().getPath());
    try {
      open(() -> new Browser("x-mark://a/b")).dispose();
    }
    finally {
      System.setProperty("user.home", home);
    }
    // The external program runs on its own, so the test waits for the mark file to fill.
    waitFor(() -> mark.length() > 0);
    assertEquals("x-mark://a/b\n", new String(Files.readAllBytes(mark.toPath())));
  }
}
