/*
 * Picks a renderer from a page's MIME type. Gemini, image, gopher index and error types each get
 * their own renderer. The listed textual types and any other text/ type render as plain text, and
 * anything else throws UnsupportedMimeType.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;

class PageRendererFactory {

  private PageRendererFactory() {}
  
  static PageRenderer getRenderer(PageInfo pageInfo, ProtocolHandlerFactory protocolHandlerFactory)
    throws GeminiException, IOException
  {
    MimeInfo mimeInfo = pageInfo.getMimeInfo();
    // Pages with no MIME info are shown as plain text.
    if (null == mimeInfo) {
      return new PlainTextRenderer(pageInfo);
    }

    String mimeType = mimeInfo.getMimeType();
    // Cases match exact strings, so a type in other letter case, such as Text/Gemini, misses every
    // case and falls through to the checks below.
    switch (mimeType) {
    case "text/gemini":
      return new GeminiRenderer(pageInfo, protocolHandlerFactory, new PlainTextRenderer(pageInfo));
    case "image/jpeg":
    case "image/jpg":
    case "image/png":
    case "image/gif":
      return new ImageRenderer(pageInfo.getConfig(), pageInfo.getContent());
    case "gopher/text":
    case "application/xml":
    case "application/atom+xml":
    case "application/javascript":
    case "application/json":
    case "application/x-sh":
    case "image/svg+xml":
      return new PlainTextRenderer(pageInfo);
    case "gopher/index":
      return new GopherIndexRenderer(pageInfo);
    case "jemi/error":
      return new ErrorRenderer(pageInfo, new PlainTextRenderer(pageInfo));
    }
    
    // Catches text/ types not listed above, such as text/html, which is then shown escaped rather
    // than rendered.
    if (mimeType.startsWith("text/")) {
      return new PlainTextRenderer(pageInfo);
    }
    
    throw new UnsupportedMimeType("Cannot render MIME type: \"" + mimeType + "\"");
  }
}
