// A stand-in Spartan server for trying the browser by hand, not part of the program (no Spartan
// server is packaged). Run: java stubs/SpartanServer.java PORT FOLDER
// It serves FOLDER: .gmi files as text/gemini, other files as text/plain, a folder as its
// index.gmi; a request that carries data gets a text/plain page holding that data.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SpartanServer {

  public static void main(String[] args) throws IOException {
    Path root = Paths.get(args[1]).toAbsolutePath().normalize();
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
      InetAddress.getLoopbackAddress()))
    {
      while (true) {
        try (Socket socket = server.accept()) {
          answer(socket.getInputStream(), socket.getOutputStream(), root);
        }
        catch (IOException | RuntimeException x) {
          x.printStackTrace();
        }
      }
    }
  }

  private static void answer(InputStream input, OutputStream output, Path root) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while (-1 != (b = input.read()) && '\n' != b) {
      line.write(b);
    }
    // The request line is "host path length"; the path may hold spaces.
    String request = line.toString(StandardCharsets.UTF_8).trim();
    String path = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
    int length = Integer.parseInt(request.substring(request.lastIndexOf(' ') + 1));
    System.out.println(request);
    if (length > 0) {
      output.write("2 text/plain\r\nReceived: ".getBytes(StandardCharsets.UTF_8));
      output.write(input.readNBytes(length));
      return;
    }
    Path file = root.resolve(path.replaceFirst("^/", "")).normalize();
    if (Files.isDirectory(file) && !path.endsWith("/")) {
      output.write(("3 " + path + "/\r\n").getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (Files.isDirectory(file)) {
      file = file.resolve("index.gmi");
    }
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      output.write(("4 Not found: " + path + "\r\n").getBytes(StandardCharsets.UTF_8));
      return;
    }
    String mimeType = file.toString().endsWith(".gmi") ? "text/gemini" : "text/plain";
    output.write(("2 " + mimeType + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.write(Files.readAllBytes(file));
  }
}
