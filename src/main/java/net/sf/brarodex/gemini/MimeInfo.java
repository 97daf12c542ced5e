/*
 * Splits a MIME header at ';': "Text/Gemini; Charset=utf-8; lang" gives type text/gemini and
 * charset=utf-8; parameter names are lowercased, values kept, and parts without '=' dropped.
 */
package net.sf.brarodex.gemini;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class MimeInfo {

  private final String m_mimeType;
  private final Map<String, String> m_params = new HashMap<>();

  MimeInfo(String meta) {
    // The Gemini protocol gives an empty meta this meaning.
    String[] parts = (meta.trim().isEmpty() ? "text/gemini; charset=utf-8" : meta).split(";");
    // Locale.ROOT keeps lowercasing independent of the user's locale.
    m_mimeType = parts[0].trim().toLowerCase(Locale.ROOT);
    for (int i = 1; i < parts.length; i++) {
      String[] param = parts[i].split("=", 2);
      if (2 == param.length) {
        m_params.put(param[0].trim().toLowerCase(Locale.ROOT), param[1].trim());
      }
    }
  }

  String getMimeType() {
    return m_mimeType;
  }

  Map<String, String> getParams() {
    return m_params;
  }
}
