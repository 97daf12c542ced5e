/*
 * Makes one Gemini request per fetch: it sends the URL over TLS, reads the status line and acts on
 * its first digit, returning a page, an error page, or null after passing a follow-up URL to the
 * redirector for input answers and redirects. Exceptions inside the request are caught and turned
 * into an error page. m_redirectCount is kept across fetches on the same instance and is cleared
 * by a success or any error page.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.sf.brarodex.util.Log;

/**
 * Fetches gemini pages over TLS. Gemini servers sign their own certificates, so any is accepted.
 */
class GeminiProtocolHandler implements ProtocolHandler {

  private static final Log s_log = Log.getInstance();
  final private UserInteraction m_interaction;
  final private Consumer<Url> m_redirector;
  /**
   * Counts redirects in a row; the sixth one throws instead of being followed.
   */
  private int m_redirectCount;

  GeminiProtocolHandler(JemiConfig config, UserInteraction interaction, Consumer<Url> redirector) {
    m_interaction = interaction;
    m_redirector = redirector;
  }

  @Override
  public boolean externallyHandled() {
    return false;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException {
    throw new UnsupportedOperationException();
  }

  private static SSLSocketFactory acceptingSocketFactory() throws GeneralSecurityException {
    TrustManager acceptAll = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Not a server.
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Every certificate is accepted: self-signed is the rule in Gemini space.
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers send no client certificate, and null randomness takes the default source.
    context.init(null, new TrustManager[] { acceptAll }, null);
    return context.getSocketFactory();
  }

  @Override
  public PageInfo fetch(final HistoryItem historyItem, final JemiConfig config) throws IOException {
    Url url = historyItem.getUrl();
    s_log.info("< " + url);
    // A socket made with the host name sends it as SNI.
    try (Socket socket = acceptingSocketFactory().createSocket(url.getHost(), url.getPort());
      OutputStream os = socket.getOutputStream();
      InputStream input = socket.getInputStream())
    {
      // The request is the absolute URL followed by CRLF.
      os.write((url + "\r\n").getBytes(StandardCharsets.UTF_8));
      os.flush();
      // The time-out applies to every later read, of both header and body; a body read that times
      // out keeps the bytes already received.
      socket.setSoTimeout(5000);
      SpartanHeader header = SpartanHeader.readHeader(input);
      int status = header.getStatus();
      final String meta = header.getMeta();
      historyItem.setStatus(status);
      switch (status / 10) {
      case 1: {
        // Status 11 asks for sensitive input, which is typed into a password field.
        String answer = m_interaction.askInput(meta, 11 == status);
        if (null != answer) {
          // The answer replaces any query and fragment; URLEncoder writes spaces as '+', which
          // become %20, so "a b" is sent as ?a%20b while a typed '+' stays %2B.
          m_redirector.accept(new Url(url.toString().replaceFirst("[?#].*", "") + "?"
            + URLEncoder.encode(answer, StandardCharsets.UTF_8).replace("+", "%20")));
        }
        // Returning null leaves the screen as is while the redirector loads the answer URL.
        return null;
      }
      case 2:
        m_redirectCount = 0;
        return new PageInfo(new MimeInfo(meta), Utils.getBytes(input, s_log), historyItem, config);
      case 3: {
        // A relative target is resolved against the requested URL.
        Url redirectUrl = new Url(meta).makeAbsoluteUrl(url);
        m_redirectCount++;
        if (m_redirectCount > 5) {
          // Caught below, so it ends as an error page that also resets the count.
          throw new GeminiException("Too many redirects");
        }
        m_redirector.accept(redirectUrl);
        return null;
      }
      case 4:
        return errorPage("Could not fetch page - temporary failure\n" + SERVER_SAYS + meta,
          historyItem, config);
      case 5:
        return errorPage("Could not fetch page - permanent failure\n" + SERVER_SAYS + meta,
          historyItem, config);
      case 6:
        return errorPage("Could not fetch page - client certificate required\n" + SERVER_SAYS
          + meta, historyItem, config);
      }
      // Reached for first digits outside 1 to 6, for example 0 or 7.
      return errorPage("Unhandled Gemini response status: " + status + "\n" + SERVER_SAYS + meta,
        historyItem, config);
    }
    catch (Exception x) {
      s_log.error(x, "Could not fetch ", url);
      return errorPage("Could not fetch page:\n" + Utils.exceptionInfo(x), historyItem, config);
    }
  }

  private PageInfo errorPage(String message, HistoryItem historyItem, JemiConfig config) {
    m_redirectCount = 0;
    return new PageInfo(new MimeInfo("jemi/error"),
      message.getBytes(StandardCharsets.UTF_8),
      historyItem, config);
  }
}
