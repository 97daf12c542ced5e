package net.sf.brarodex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.sf.brarodex.App;

/**
 * Provides file operations like copying, deleting, etc. handling dir vs file,
 * and existing vs non-existing destination automatically.
 * <p>
 * All of the functions are potentially destructive, so use with caution.
 * <p>
 * An optional callback is provided - this needs to be an implmentation
 * returning ProblemResults for all the file conditions. <code>null</code> may
 * be used, but then, rather than auto skipping, etc., an exception will be
 * thrown, rather than letting the method try; (propagating IOExceptions should
 * be a last resort IMHO). E.g. <code>delete</code> on a read-only file, will
 * request the user decide, if callback is non-null, but simply propagate the
 * IOException if it is null. <code>delete</code> on a non-existent file will
 * also request the user decide, if callback is non-null and will throw a
 * {@link Failure} exception if it is null, as there is really no point in
 * continuing the logic.
 */
// TODO check what methods of rename, copy etc. handle differing sub-dirs.
public class FileOps
{
	/**
	 * Every public operation delegates to this one shared helper.
	 */
	private static final FileOpsHelper s_ops;
	static
	{
		s_ops = new FileOpsHelper_1_7();
	}

	/**
	 * Only the static methods are meant to be used.
	 */
	FileOps() {}

	public static class Failure extends IOException
	{
		Failure(String msg) { super(msg); }
		Failure(String msg, Exception cause) {
			super(msg);
			initCause(cause);
		}
	}
	
	public enum ProblemResult {CANCEL, RETRY, REPLACE, RENAME, SKIP;}

	// TODO this should go somewhere else... 
	@SuppressWarnings("serial")
	public static ProblemResult askCancelRetryRenameReplaceSkip(Component over, String title, String message,
			String cancelText, String retryText, String renameText, String replaceText, String skipText)
	{
		// One-element array so the anonymous listener can hand back the choice. Only a button
		// press sets it, so closing the dialog any other way returns null.
		final ProblemResult[] result = new ProblemResult[1];
		final JDialog dialog = new JDialog();
		Container contentPane = dialog.getContentPane();
		JPanel buttonBar = new JPanel();
		GridLayout buttonLayout = new GridLayout();
		JPanel buttonWrapper = new JPanel();
		// Ampersands are escaped before "<" so the "&lt;" produced next is not escaped again. Line
		// breaks become <br>, e.g. "a<b\r\nc" shows as "a&lt;b<br>c".
		JLabel messageLabel = new JLabel("<html><p>"
				+ message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\r?\n", "<br>") + "</html>");
		dialog.setTitle(null == title ? "Oops" : title);
		dialog.setModal(true);
		dialog.setAlwaysOnTop(false);
		dialog.setResizable(false);
		dialog.setLayout(new BorderLayout());
		messageLabel.setBorder(new EmptyBorder(12, 12, 0, 12));
		contentPane.add(messageLabel);
		buttonLayout.setHgap(6);
		buttonBar.setLayout(buttonLayout);
		class ButtonMaker
		{
			private final String m_text;
			private final ProblemResult m_problemResult;

			private ButtonMaker(String text, ProblemResult problemResult)
			{
				m_text = text;
				m_problemResult = problemResult;
			}

			private void make()
			{
				// A null label leaves that choice out of the dialog.
				if (null == m_text)
					return;
				JButton button = new JButton(m_text);
				button.addActionListener(new ActionListener()
				{
					// TODO Lambda me and others
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Stored before dispose so the value is set when the modal wait ends.
						result[0] = m_problemResult;
						dialog.dispose();
					}
				});
				buttonBar.add(button);
			}
		}
		// Buttons appear as cancel, retry, replace, rename, skip, which is not the parameter
		// order.
		new ButtonMaker(cancelText, ProblemResult.CANCEL).make();
		new ButtonMaker(retryText, ProblemResult.RETRY).make();
		new ButtonMaker(replaceText, ProblemResult.REPLACE).make();
		new ButtonMaker(renameText, ProblemResult.RENAME).make();
		new ButtonMaker(skipText, ProblemResult.SKIP).make();
		buttonWrapper.add(buttonBar);
		buttonWrapper.setBorder(new EmptyBorder(12, 12, 12, 12));
		contentPane.add(buttonWrapper, BorderLayout.SOUTH);
		App.showDialog(dialog, over);
		return result[0];
	}

	/**
	 * Each answer tells the operation how to handle a conflicting or inaccessible target. A null
	 * Callback makes those cases throw Failure instead.
	 */
	public interface Callback
	{
		ProblemResult targetExistence(File target);

		ProblemResult targetAccessibility(File target, String message);

		/**
		 * Percentage should be between 0 and 100 inclusive.
		 * Indeterminate == -1; full determinate == 100.
		 * @param percentage
		 */
		void progress(int percentage);

		void complete();
	}

	/**
	 * A directory source is copied recursively. An existing directory target receives the source
	 * under its own name.
	 */
	public static void copy(File from, File to, Callback c) throws Failure
	{ s_ops.copy(from, to, c); }

	public static void move(File from, File to, Callback c) throws Failure
	{ s_ops.move(from, to, c); }

	public static void rename(File from, String to, Callback c) throws Failure
	{ s_ops.rename(from, to, c); }

	public static void mkdir(File under, String name, Callback c) throws Failure
	{ s_ops.mkdir(under, name, c); }

	public static void newFile(File under, String name, Callback c) throws Failure
	{ s_ops.newFile(under, name, c); }

	public static void delete(File file, Callback c) throws Failure
	{ s_ops.delete(file, c); }

}
