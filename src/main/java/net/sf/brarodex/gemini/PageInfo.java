/*
 * A fetched page as handlers pass it to renderers: MIME info, raw bytes, the history item it
 * answers and the config for rendering. Fields are final and the content array is kept as given,
 * not copied.
 */
package net.sf.brarodex.gemini;

class PageInfo {

  private final MimeInfo m_mimeInfo;
  private final byte[] m_content;
  private final HistoryItem m_historyItem;
  private final JemiConfig m_config;
  private final boolean m_uploadAnswer;

  PageInfo(MimeInfo mimeInfo, byte[] content, HistoryItem historyItem, JemiConfig config) {
    this(mimeInfo, content, historyItem, config, false);
  }

  PageInfo(MimeInfo mimeInfo, byte[] content, HistoryItem historyItem, JemiConfig config,
      boolean uploadAnswer)
  {
    m_mimeInfo = mimeInfo;
    m_content = content;
    m_historyItem = historyItem;
    m_config = config;
    m_uploadAnswer = uploadAnswer;
  }

  MimeInfo getMimeInfo() {
    return m_mimeInfo;
  }

  byte[] getContent() {
    return m_content;
  }

  JemiConfig getConfig() {
    return m_config;
  }

  HistoryItem getHistoryItem() {
    return m_historyItem;
  }
}
