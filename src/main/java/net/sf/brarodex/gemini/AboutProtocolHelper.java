package net.sf.brarodex.gemini;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class AboutProtocolHelper {

  /**
   * The gemtext of about/<name>.gmi beside this class, "" for blank, null for an unknown name.
   */
  String getPage(String name) throws IOException {
    // "blank" needs no resource file and gives an empty page.
    if ("blank".equals(name)) {
      return "";
    }
    // A relative resource name resolves inside this class's package.
    try (InputStream input = getClass().getResourceAsStream("about/" + name + ".gmi")) {
      return null == input ? null : new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
