/*
 * Parses the status line by reading single bytes up to the newline, so no body bytes are consumed
 * before the body is read from the same stream.
 */
package net.sf.brarodex.gemini;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The response line "<status> <meta>", which Gemini shares with a two-digit status.
 */
class SpartanHeader {

  private final int m_status;
  private final String m_meta;

  private SpartanHeader(int status, String meta) {
    m_status = status;
    m_meta = meta;
  }

  static SpartanHeader readHeader(InputStream input) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while (-1 != (b = input.read()) && '\n' != b) {
      line.write(b);
    }
    // "20 text/gemini\r\n" gives status 20 and meta "text/gemini"; "31" alone gives meta "". A
    // stream that ends first gives what was read.
    String text = line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
    int space = text.indexOf(' ');
    try {
      return new SpartanHeader(Integer.parseInt(-1 == space ? text : text.substring(0, space)),
        -1 == space ? "" : text.substring(space + 1));
    }
    catch (NumberFormatException x) {
      // A non-numeric status becomes an IOException quoting the line.
      throw new IOException("Bad response header: \"" + text + '"', x);
    }
  }

  int getStatus() {
    return m_status;
  }

  String getMeta() {
    return m_meta;
  }
}
