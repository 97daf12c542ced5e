/*
 * Serves one connection at a time on a daemon thread: reads the request line up to '\n', trims it,
 * records it, writes the Answer's reply and closes the socket, which ends the response for the
 * client. The loop runs until close() shuts the server socket.
 */
package net.sf.brarodex.gemini;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers each connection with what its Answer makes of the request line, and keeps the lines.
 */
class TestServer implements AutoCloseable {

  interface Answer {
    /**
     * input is left just after the request line, so an answer can read an upload body.
     */
    String answer(String request, InputStream input) throws IOException;
  }

  /**
   * Copy-on-write because the server thread adds while the test thread reads.
   */
  final List<String> m_requests = new CopyOnWriteArrayList<>();
  private final ServerSocket m_serverSocket;

  TestServer(Answer answer) throws IOException {
    // Port 0 lets the system pick a free loopback port, found through getPort.
    this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), answer);
  }

  TestServer(ServerSocket serverSocket, Answer answer) {
    m_serverSocket = serverSocket;
    Thread thread = new Thread(() -> {
      // Closing the server socket makes accept throw; the catch swallows it, and the loop then
      // sees the socket closed and exits.
      while (!serverSocket.isClosed()) {
        try (Socket socket = serverSocket.accept()) {
          InputStream input = socket.getInputStream();
          ByteArrayOutputStream line = new ByteArrayOutputStream();
          int b;
          while (-1 != (b = input.read()) && '\n' != b) {
            line.write(b);
          }
          // trim drops the CR of a CRLF; a bare newline gives "", the gopher root request.
          String request = line.toString(StandardCharsets.UTF_8).trim();
          m_requests.add(request);
          socket.getOutputStream().write(answer.answer(request, input)
            .getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException x) {
          // Closed by the test.
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  int getPort() {
    return m_serverSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    m_serverSocket.close();
  }
}
