package net.sf.brarodex.gemini;

/**
 * Handlers call this from their loading thread to ask for text.
 */
interface UserInteraction {

  /**
   * Returns null when the user cancels.
   */
  String askInput(String prompt, boolean sensitive);
}
