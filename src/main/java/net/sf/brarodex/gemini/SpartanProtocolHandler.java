/*
 * Fetches pages over Spartan. It sends one ASCII request line made of host, path and upload
 * length, then any upload bytes, and reads a status header followed by the body. Status 2 yields
 * the page, and 3 passes the absolute target to the redirector and returns null. Statuses 4, 5 and
 * any other status, as well as any exception, become a jemi/error page. m_redirectCount carries
 * over between fetches and is reset by a success or an error page, so it counts consecutive
 * redirects.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.sf.brarodex.util.Log;

class SpartanProtocolHandler implements ProtocolHandler {

  private static final Log s_log = Log.getInstance();
  final private UserInteraction m_interaction;
  final private JemiConfig m_config;
  final private Consumer<Url> m_redirector;
  /**
   * Consecutive redirects so far; going past five aborts the fetch.
   */
  private int m_redirectCount;

  SpartanProtocolHandler(JemiConfig config, UserInteraction interaction, Consumer<Url> redirector) {
    m_interaction = interaction;
    m_redirector = redirector;
    m_config = config;
  }

  @Override
  public boolean externallyHandled() {
    return false;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageInfo fetch(final HistoryItem historyItem,
      final JemiConfig config)
    throws IOException
  {
    Url url = historyItem.getUrl();
    String host = url.getHost();
    String path = url.getPath();
    byte[] upload = historyItem.getUpload();
    // For host h with no path and no upload, the request line reads "h / 0".
    String req = host + " " + (null == path ? "/" : path) + " "
      + (null == upload ? 0 : upload.length);
    s_log.info("< " + req);
    try (Socket socket = new Socket(host, url.getPort());
      OutputStream os = socket.getOutputStream();
      OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.US_ASCII);
      InputStream input = socket.getInputStream()) 
    {
      osw.write(req);
      osw.write("\r\n");
      osw.flush();
      if (null != upload) {
        for (int i = 0; i < upload.length; i++) {
          os.write(upload[i]);
        }
        os.flush();
      }
      // The timeout is set after the request is sent, so it bounds each read of the header and
      // body.
      socket.setSoTimeout(5000);
      SpartanHeader header = SpartanHeader.readHeader(input);
      int status = header.getStatus();
      final String meta = header.getMeta();
      historyItem.setStatus(status);
      switch (status) {
      case 2: {
        m_redirectCount = 0;
        // The body is read to the end of the stream; the last argument marks pages fetched with an
        // upload.
        return new PageInfo(new MimeInfo(meta), Utils.getBytes(input, s_log), historyItem,
          config, null != upload);
      }
      case 3: {
        // A relative target is resolved against the requested URL.
        Url redirectUrl = new Url(meta).makeAbsoluteUrl(url);
        m_redirectCount++;
        // The sixth consecutive redirect throws here, and the catch below turns it into an error
        // page, which resets the count.
        if (m_redirectCount > 5) {
          throw new GeminiException("Too many redirects");
        }
        m_redirector.accept(redirectUrl);
        // Null means no page comes from this fetch; the target has already gone to the redirector.
        return null;
      }
      case 4:
        return errorPage("Could not fetch page - client error\n" + SERVER_SAYS + meta,
          historyItem, config);
      case 5:
        return errorPage("Could not fetch page - server error\n" + SERVER_SAYS + meta,
          historyItem, config);
      }
      return errorPage("Unhandled Spartan response status: " + status + "\n" + SERVER_SAYS + meta,
        historyItem, config);
    }
    catch (Exception x) {
      x.printStackTrace();
      return errorPage("Could not fetch page:\n"
          + Utils.exceptionInfo(x),
        historyItem, config);
    }
  }
  
  private PageInfo errorPage(String message, HistoryItem historyItem, JemiConfig config) {
    // An error ends a redirect chain, so the count starts over from zero.
    m_redirectCount = 0;
    return new PageInfo(new MimeInfo("jemi/error"),
      message.getBytes(StandardCharsets.UTF_8),
      historyItem, config);
  }
}
