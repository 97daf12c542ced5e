/*
 * Hands a URL to a configured program: the command text is split into words, the URL is added as
 * the final argument, and the program is started without waiting for it.
 */
package net.sf.brarodex.gemini;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a configured command, split at white space, with the URL as its last argument.
 */
class ExternalProtocolHandler implements ProtocolHandler {

  final private String m_command;

  ExternalProtocolHandler(String command) {
    m_command = command;
  }

  @Override
  public boolean externallyHandled() {
    return true;
  }

  @Override
  public void spawnExternalApp(Url url) throws IOException {
    // Trimming first keeps leading spaces from making an empty first word.
    List<String> command = new ArrayList<>(Arrays.asList(m_command.trim().split("\\s+")));
    command.add(url.toString());
    new ProcessBuilder(command).inheritIO().start();
  }

  @Override
  public PageInfo fetch(HistoryItem historyItem, JemiConfig config) throws IOException {
    throw new UnsupportedOperationException();
  }
}
