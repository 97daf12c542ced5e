/*
 * A GeminiException subtype carrying only a message.
 */
package net.sf.brarodex.gemini;

@SuppressWarnings("serial")
class UnsupportedMimeType extends GeminiException {

  UnsupportedMimeType(String message) {
    super(message);
  }
}
