/*
 * A checked exception for protocol errors, such as too many redirects.
 */
package net.sf.brarodex.gemini;

@SuppressWarnings("serial")
class GeminiException extends Exception {

  GeminiException(String message) {
    super(message);
  }
}
