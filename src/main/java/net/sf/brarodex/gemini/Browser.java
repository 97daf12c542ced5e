/*
 * Runs the window: the address field, followed links and the constructor all go through load,
 * which picks a handler on a fresh thread and either hands the URL to an outside program or
 * fetches a page. show renders on that thread, then swaps page, outline and address on the event
 * thread, where m_url, the base for relative links, is also set. askInput lets fetch threads ask
 * the user through a modal dialog and blocks them until it closes.
 */
package net.sf.brarodex.gemini;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import net.sf.brarodex.util.Log;

/**
 * The browser window: address field, page and outline. Pages are fetched and rendered off the
 * event thread.
 */
@SuppressWarnings("serial")
public class Browser extends JFrame implements UserInteraction {

  private static final Log s_log = Log.getInstance();
  private static final String EXTERNAL_PREFIX = "external.";
  final JTextField m_address = new JTextField();
  final JEditorPane m_page = new JEditorPane();
  final Outline m_outline = new Outline();
  private final JemiConfig m_config = new JemiConfig();
  private final ProtocolHandlerFactory m_protocolHandlerFactory;
  /**
   * The URL of the page on screen; written and read only on the event thread, and null until the
   * first page is shown.
   */
  private Url m_url;

  public Browser(String url) {
    super("Jemi");
    m_protocolHandlerFactory = new ProtocolHandlerFactory(this, new AboutProtocolHelper(), m_config,
      this::load);
    // Each key such as external.mailto passes its value to the factory as the command for the
    // protocol after the prefix, here mailto.
    for (String key : m_config.stringPropertyNames()) {
      if (key.startsWith(EXTERNAL_PREFIX)) {
        m_protocolHandlerFactory.addExternalProtocolHandler(key.substring(EXTERNAL_PREFIX.length()),
          m_config.getProperty(key));
      }
    }
    for (JEditorPane pane : new JEditorPane[] { m_page, m_outline }) {
      pane.setContentType("text/html");
      pane.setEditable(false);
    }
    m_address.addActionListener(e -> load(new Url(m_address.getText().trim())));
    m_page.addHyperlinkListener(e -> {
      if (HyperlinkEvent.EventType.ACTIVATED != e.getEventType()) {
        return;
      }
      String href = e.getDescription();
      // Links written as "=:" plus a URL are Spartan prompts: the link's text becomes the prompt
      // and the answer is sent as the upload; cancelling loads nothing.
      if (href.startsWith("=:")) {
        String answer = askInput(linkText(e), false);
        if (null != answer) {
          load(new HistoryItem(new Url(href.substring(2)), answer.getBytes(StandardCharsets.UTF_8)));
        }
      }
      else if (href.startsWith("#")) {
        m_page.scrollToReference(href.substring(1));
      }
      else {
        load(new Url(href).makeAbsoluteUrl(m_url));
      }
    });
    m_outline.addHyperlinkListener(e -> {
      if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
        // Outline links are "#hN"; dropping the '#' gives the anchor name the page rendered for
        // that heading.
        m_page.scrollToReference(e.getDescription().substring(1));
        m_outline.highlightLink(e.getDescription(), linkText(e));
      }
    });
    add(m_address, BorderLayout.NORTH);
    add(new JScrollPane(m_page), BorderLayout.CENTER);
    add(new JScrollPane(m_outline), BorderLayout.WEST);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(1000, 700);
    // The first load comes last, once the handler factory and the components it updates exist.
    load(new Url(url));
  }

  /**
   * Returns the text the link covers in the pane's document; the offsets come from the link's own
   * element, so a BadLocationException is rethrown unchecked.
   */
  private static String linkText(HyperlinkEvent e) {
    Element link = e.getSourceElement();
    try {
      return link.getDocument().getText(link.getStartOffset(),
        link.getEndOffset() - link.getStartOffset());
    }
    catch (BadLocationException x) {
      throw new IllegalStateException(x);
    }
  }

  void load(Url url) {
    load(new HistoryItem(url));
  }

  private void load(HistoryItem historyItem) {
    // Each load gets its own thread so network waits never block the event thread; loads are
    // neither cancelled nor ordered, so the last one to queue its display decides what is shown.
    new Thread(() -> {
      Url url = historyItem.getUrl();
      ProtocolHandler handler = m_protocolHandlerFactory.getHandler(url);
      try {
        if (null == handler) {
          show(errorPage(historyItem, "No handler for the protocol of " + url));
        }
        else if (handler.externallyHandled()) {
          handler.spawnExternalApp(url);
        }
        else {
          PageInfo pageInfo = handler.fetch(historyItem, m_config);
          // A null page means the handler dealt with the response itself, such as a prompt,
          // redirect or cancelled search, and the current page stays.
          if (null != pageInfo) {
            show(pageInfo);
          }
        }
      }
      catch (Exception x) {
        s_log.error(x, "Could not load ", url);
        try {
          show(errorPage(historyItem, Utils.exceptionInfo(x)));
        }
        catch (Exception y) {
          s_log.error(y, "Could not show the error page.");
        }
      }
    }).start();
  }

  private PageInfo errorPage(HistoryItem historyItem, String message) {
    return new PageInfo(new MimeInfo("jemi/error"), message.getBytes(StandardCharsets.UTF_8),
      historyItem, m_config);
  }

  /**
   * Renders off the event thread, then shows the page, its outline and URL on it.
   */
  private void show(PageInfo pageInfo) throws Exception {
    PageRenderer renderer = PageRendererFactory.getRenderer(pageInfo, m_protocolHandlerFactory);
    String html = renderer.render(false);
    String outline = renderer.renderOutline();
    EventQueue.invokeLater(() -> {
      m_url = pageInfo.getHistoryItem().getUrl();
      m_address.setText(m_url.toString());
      m_page.setText(html);
      m_page.setCaretPosition(0);
      m_outline.setText(outline);
    });
  }

  @Override
  public String askInput(String prompt, boolean sensitive) {
    FutureTask<String> ask = new FutureTask<>(() -> {
      JTextField field = sensitive ? new JPasswordField(30) : new JTextField(30);
      JOptionPane pane = new JOptionPane(new Object[] { prompt, field },
        JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
        @Override
        public void selectInitialValue() {
          // What is typed goes to the field, not to the OK button.
          field.requestFocusInWindow();
        }
      };
      pane.createDialog(this, "Input").setVisible(true);
      // Only OK returns the text; Cancel or closing the dialog leaves another value and gives
      // null.
      return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getText() : null;
    });
    // On the event thread the dialog runs at once, since waiting there for a queued task would
    // deadlock; other threads queue it and block in get until the user answers.
    if (EventQueue.isDispatchThread()) {
      ask.run();
    }
    else {
      EventQueue.invokeLater(ask);
    }
    try {
      return ask.get();
    }
    catch (InterruptedException | ExecutionException x) {
      s_log.error(x, "Could not ask for input.");
      return null;
    }
  }
}
