/*
 * Maps URL schemes to protocol handlers. The built-in set is copied once construction ends. An
 * external handler added for a scheme can therefore override a built-in one and later be removed,
 * which brings back the built-in handler for that scheme.
 */
package net.sf.brarodex.gemini;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class ProtocolHandlerFactory {

  final private Map<String, ProtocolHandler> m_handlers;
  final private Map<String, ProtocolHandler> m_builtInHandlers;
  
  ProtocolHandlerFactory(
    UserInteraction userInteraction,
    AboutProtocolHelper aboutHelper,
    JemiConfig config,
    Consumer<Url> redirector)
  {
    m_handlers = new HashMap<>();
    m_handlers.put("gemini", new GeminiProtocolHandler(config, userInteraction, redirector));
    m_handlers.put("gopher", new GopherProtocolHandler(userInteraction));
    m_handlers.put("finger", new FingerProtocolHandler());
    m_handlers.put("spartan", new SpartanProtocolHandler(config, userInteraction, redirector));
    m_handlers.put("about", new AboutProtocolHandler(aboutHelper));
    m_handlers.put("http", new HttpProtocolHandler());
    m_handlers.put("mailto", new MailtoProtocolHandler());
    m_handlers.put("file", new FileProtocolHandler());
    // https and jemi reuse the http and about handler instances rather than new ones, so any state
    // those instances hold is shared between the schemes.
    m_handlers.put("https", m_handlers.get("http"));
    m_handlers.put("jemi", m_handlers.get("about"));

    // URLs without a protocol go to the about handler.
    m_handlers.put(null, m_handlers.get("about"));
    // The snapshot is taken after every built-in entry, the null key included, is in place.
    m_builtInHandlers = new HashMap<>(m_handlers);
  }
  
  void addExternalProtocolHandler(String protocol, String command) { 
    m_handlers.put(protocol, new ExternalProtocolHandler(command));
  }
  
  void clearExternalProtocolHandlers() {
    // Keys are collected into a list before removal, because removing from the map while streaming
    // its entry set would throw ConcurrentModificationException.
    m_handlers.entrySet()
      .stream()
      .filter(e -> e.getValue() instanceof ExternalProtocolHandler)
      .map(e -> e.getKey())
      .collect(Collectors.toList())
      .forEach(e -> m_handlers.remove(e));
    // A built-in handler that an external one replaced comes back.
    m_builtInHandlers.forEach(m_handlers::putIfAbsent);
  }
  
  ProtocolHandler getHandler(Url url) {
    // Returns null for a scheme with no handler; HashMap allows a null key, so a URL without a
    // protocol still finds the about handler.
    return m_handlers.get(url.getProtocol());
  }
}
