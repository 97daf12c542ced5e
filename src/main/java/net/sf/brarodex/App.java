/*
 * Starts the browser on the Swing event thread at the first argument or about:home, and shows
 * dialogs packed and centred over a given component.
 */
package net.sf.brarodex;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JDialog;

import net.sf.brarodex.gemini.Browser;

public class App {

  public static void main(String[] args) {
    String url = args.length > 0 ? args[0] : "about:home";
    EventQueue.invokeLater(() -> new Browser(url).setVisible(true));
  }

  public static void showDialog(JDialog dialog, Component over) {
    dialog.pack();
    dialog.setLocationRelativeTo(over);
    dialog.setVisible(true);
  }
}
