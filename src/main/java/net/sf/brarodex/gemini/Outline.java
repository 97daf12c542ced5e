/*
 * An editor pane that shows a page outline at a fixed minimum width and can highlight one link and
 * scroll to it. highlightLink walks the document's element tree depth-first for a leaf whose text
 * and "a" attribute both match. It then clears any earlier highlights and highlights that leaf.
 * Scrolling waits until the event queue has been passed through twice.
 */
package net.sf.brarodex.gemini;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import net.sf.brarodex.util.Log;

public class Outline extends JEditorPane {

  private static final Log s_log = Log.getInstance();
  
  /**
   * The width getPreferredSize reports when no size is cached; the height still comes from the
   * superclass.
   */
  private static final int MIN_WIDTH = 176;

  private Dimension m_preferredSize;
  
  @Override
  public void setText(String text) {
    super.setText(text);
    // Dropping the cached size makes the next getPreferredSize use the new content's height.
    m_preferredSize = null;
  }
  
  @Override
  public Dimension getPreferredSize() {
    if (null != m_preferredSize) {
      return m_preferredSize;
    }
    Dimension superSize = super.getPreferredSize();
    return new Dimension(MIN_WIDTH, superSize.height);
  }
  
  void highlightLink(String url, String text) {
    final Element linkElement = findLink(url, text, getDocument().getDefaultRootElement());
    if (null == linkElement) {
      s_log.error("Could not find outline element for URL \"", url, "\", text \"", text, '"');
      return;
    }
    getHighlighter().removeAllHighlights();
    try {
      final int start = linkElement.getStartOffset();
      final int end = linkElement.getEndOffset();
      Utils.highlight(this, start, end);
      // Scrolls to the end first and then to the start, so the last scroll leaves the start of a
      // link that wraps across lines in view.
      doubleInvokeLater(() -> {
        try {
          scrollRectToVisible(modelToView(end));
          scrollRectToVisible(modelToView(start));
        }
        catch (BadLocationException x) {
          s_log.error(x, "Could not scroll outline to highlight.");
        }
      });
    }
    catch (BadLocationException x) {
      s_log.error(x, "Could not highlight outline element for URL \"", url, "\", text \"", text,
        '"');
    }
  }
  
  /**
   * Runs the given task after two passes through the event queue.
   */
  private static void doubleInvokeLater(Runnable r) {
    EventQueue.invokeLater(() -> EventQueue.invokeLater(r));
  }

  /**
   * Searches depth-first.
   */
  private Element findLink(String url, String text, Element element) {
    // The trimmed "a" attribute value must equal this string, so for url /a it must read href=/a.
    String urlTarget = "href=" + url;
    boolean textMatch = false;
    boolean urlMatch = false;
    // Only leaves carry text to compare; branch elements go straight to the child search below.
    if (element.isLeaf()) {
      int start = element.getStartOffset();
      try {
        if (text.equals(element.getDocument().getText(start,
          element.getEndOffset() - start)))
        {
          textMatch = true;
        }
      }
      catch (BadLocationException x) {
        s_log.error(x, "Could not get leaf element text.");
      }
    }
    if (textMatch) {
      AttributeSet attribs = element.getAttributes();
      Enumeration<?> attribNameEnum = attribs.getAttributeNames();
      while (attribNameEnum.hasMoreElements()) {
        Object attribName = attribNameEnum.nextElement();
        if ("a".equals(attribName.toString())
            && attribs.getAttribute(attribName).toString().trim().equals(urlTarget))
        {
          urlMatch = true;
          break;
        }
      }

      if (urlMatch) {
        return element;
      }
    }
    // With no match here, children are searched in order and the first hit returns, so a link that
    // appears twice resolves to its earliest occurrence.
    int c = element.getElementCount();
    for (int i = 0; i < c; i++) {
      Element result = findLink(url, text, element.getElement(i));
      if (null != result) {
        return result;
      }
    }
    return null;
  }
}
