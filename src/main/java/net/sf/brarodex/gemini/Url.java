package net.sf.brarodex.gemini;

import java.net.URI;

class Url {

  private final URI m_uri;

  /**
   * URI.create throws IllegalArgumentException for a malformed string, such as one containing a
   * space.
   */
  Url(String url) {
    this(URI.create(url));
  }

  private Url(URI uri) {
    m_uri = uri;
  }

  String getProtocol() {
    return m_uri.getScheme();
  }

  String getHost() {
    return m_uri.getHost();
  }

  int getPort() {
    if (-1 != m_uri.getPort()) {
      return m_uri.getPort();
    }
    // valueOf turns a missing scheme into "null", which falls through instead of throwing.
    switch (String.valueOf(getProtocol())) {
    case "gemini":
      return 1965;
    case "spartan":
      return 300;
    case "gopher":
      return 70;
    case "finger":
      return 79;
    }
    // -1 when the URL gives no port and the scheme has no default here.
    return -1;
  }

  String getPath() {
    // An opaque URL such as about:home has no path, only its scheme-specific part.
    String path = m_uri.isOpaque() ? m_uri.getSchemeSpecificPart() : m_uri.getPath();
    // An empty path becomes null, so callers test only for null.
    return null == path || path.isEmpty() ? null : path;
  }

  Url makeAbsoluteUrl(Url base) {
    URI baseUri = base.m_uri;
    // RFC 3986 keeps the base's path for a "?query" reference, where URI.resolve drops its last
    // segment, and treats an empty base path as "/", where URI.resolve joins without a slash.
    if (m_uri.toString().startsWith("?")) {
      return new Url(baseUri.toString().replaceFirst("[?#].*", "") + m_uri);
    }
    if ("".equals(baseUri.getRawPath())) {
      baseUri = baseUri.resolve("/");
    }
    return new Url(baseUri.resolve(m_uri));
  }

  @Override
  public String toString() {
    return m_uri.toString();
  }
}
