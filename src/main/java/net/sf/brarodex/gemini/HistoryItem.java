/*
 * One visit: the URL, an optional upload for Spartan prompts, null otherwise, and a status the
 * Gemini handler records.
 */
package net.sf.brarodex.gemini;

class HistoryItem {

  private final Url m_url;
  private final byte[] m_upload;
  private int m_status;

  HistoryItem(Url url) {
    this(url, null);
  }

  HistoryItem(Url url, byte[] upload) {
    m_url = url;
    m_upload = upload;
  }

  Url getUrl() {
    return m_url;
  }

  byte[] getUpload() {
    return m_upload;
  }

  void setStatus(int status) {
    m_status = status;
  }
}
