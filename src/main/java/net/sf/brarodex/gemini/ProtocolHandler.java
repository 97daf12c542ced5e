/*
 * Contract for one URL scheme: a handler either opens an outside application through
 * spawnExternalApp or fetches the page content itself. Reading a feed is optional.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

interface ProtocolHandler {

  /**
   * Prefix put before the server's own message in error pages.
   */
  String SERVER_SAYS = "Server says: ";
  
  boolean externallyHandled();
  void spawnExternalApp(Url url) throws IOException;
  PageInfo fetch(HistoryItem historyItem, JemiConfig config)
    throws IOException;
  
  /**
   * By default, handlers read no feed items.
   */
  default List<FeedItem> readFeed(PageInfo pageInfo,
      String limitDate, String feedUrl)
    throws IOException
  {
    return Collections.emptyList();
  }
}
