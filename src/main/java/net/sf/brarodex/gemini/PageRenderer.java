/*
 * Turns a fetched page into HTML; the defaults mean no outline, no feed title and no image source.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;

interface PageRenderer {

  String render(boolean addFeedSubscribe) throws IOException;

  default String renderOutline() throws IOException {
    return "";
  }

  default String getFeedTitle() {
    return null;
  }

  default String getImageSource() {
    return null;
  }
}
