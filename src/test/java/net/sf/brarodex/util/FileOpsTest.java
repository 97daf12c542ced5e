/*
 * Exercises FileOps' static operations in a temporary folder, with a callback that answers every
 * problem the same way and logs each call in m_calls. A null callback makes a conflict throw
 * Failure. RENAME writes to name[1] before the extension, REPLACE overwrites, SKIP leaves both
 * sides as they were, and CANCEL throws Failure. The last test drives the Swing problem dialog
 * itself.
 */
package net.sf.brarodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.brarodex.util.FileOps.ProblemResult;

public class FileOpsTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	/**
	 * Each callback call in order, as "exists", "inaccessible", "progress" or "complete" plus its
	 * argument.
	 */
	private final List<String> m_calls = new ArrayList<>();

	/**
	 * Answers every problem with the given result and records each call.
	 */
	private FileOps.Callback answer(final ProblemResult result)
	{
		return new FileOps.Callback()
		{
			@Override
			public ProblemResult targetExistence(File target)
			{
				m_calls.add("exists " + target.getName());
				return result;
			}

			@Override
			public ProblemResult targetAccessibility(File target, String message)
			{
				m_calls.add("inaccessible " + target.getName());
				return result;
			}

			@Override
			public void progress(int percentage)
			{
				m_calls.add("progress " + percentage);
			}

			@Override
			public void complete()
			{
				m_calls.add("complete");
			}
		};
	}

	/**
	 * Writes content at path under the folder, creating parent directories first.
	 */
	private File file(String path, String content) throws IOException
	{
		File file = new File(m_folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(m_folder.getRoot(), path).toPath()));
	}

	@Test
	public void copy() throws IOException
	{
		File a = file("a.txt", "A");
		File target = new File(m_folder.getRoot(), "target");
		target.mkdir();
		// Copying into a directory puts the file inside it under its own name.
		FileOps.copy(a, target, null);
		assertEquals("A", read("target/a.txt"));
		assertThrows(FileOps.Failure.class, () -> FileOps.copy(a, target, null));
		// Rewrites the source so the copy's content shows which target was written.
		file("a.txt", "A2");
		FileOps.copy(a, target, answer(ProblemResult.RENAME));
		assertEquals("A2", read("target/a[1].txt"));
		FileOps.copy(a, target, answer(ProblemResult.REPLACE));
		assertEquals("A2", read("target/a.txt"));
		assertThrows(FileOps.Failure.class, () -> FileOps.copy(a, target, answer(ProblemResult.CANCEL)));

		file("src/sub/b.txt", "B");
		// A directory is copied recursively, keeping its own name under the target.
		FileOps.copy(new File(m_folder.getRoot(), "src"), target, null);
		assertEquals("B", read("target/src/sub/b.txt"));
	}

	@Test
	public void move() throws IOException
	{
		File a = file("a.txt", "A");
		File b = file("b.txt", "B");
		assertThrows(FileOps.Failure.class, () -> FileOps.move(a, b, null));
		// SKIP leaves b untouched and a still present, so the next move can replace.
		FileOps.move(a, b, answer(ProblemResult.SKIP));
		assertEquals("B", read("b.txt"));
		FileOps.move(a, b, answer(ProblemResult.REPLACE));
		assertFalse(a.exists());
		assertEquals("A", read("b.txt"));
		File dir = new File(m_folder.getRoot(), "dir");
		dir.mkdir();
		// Moving onto an existing directory puts the file inside it.
		FileOps.move(b, dir, null);
		assertEquals("A", read("dir/b.txt"));
	}

	@Test
	public void rename() throws IOException
	{
		File a = file("a.txt", "A");
		file("b.txt", "B");
		assertThrows(FileOps.Failure.class, () -> FileOps.rename(a, "b.txt", null));
		FileOps.rename(a, "b.txt", answer(ProblemResult.RENAME));
		assertEquals("A", read("b[1].txt"));
		// A RENAME answer asks about the conflict once, then reports progress 0 and completion.
		assertEquals(Arrays.asList("exists b.txt", "progress 0", "complete"), m_calls);
		File c = file("c.txt", "C");
		new File(m_folder.getRoot(), "d").mkdir();
		// SKIP against the directory d leaves c.txt in place.
		FileOps.rename(c, "d", answer(ProblemResult.SKIP));
		assertEquals("C", read("c.txt"));
	}

	@Test
	public void mkdir() throws IOException
	{
		// With no conflict the callback's answer is never used, so CANCEL still creates d.
		FileOps.mkdir(m_folder.getRoot(), "d", answer(ProblemResult.CANCEL));
		assertTrue(new File(m_folder.getRoot(), "d").isDirectory());
		assertThrows(FileOps.Failure.class, () -> FileOps.mkdir(m_folder.getRoot(), "d", null));
		FileOps.mkdir(m_folder.getRoot(), "d", answer(ProblemResult.RENAME));
		// Without an extension the [1] goes at the end of the name.
		assertTrue(new File(m_folder.getRoot(), "d[1]").isDirectory());
		// A missing parent directory fails.
		assertThrows(FileOps.Failure.class, () -> FileOps.mkdir(new File(m_folder.getRoot(), "no/such"), "e", null));
	}

	@Test
	public void newFile() throws IOException
	{
		FileOps.newFile(m_folder.getRoot(), "n.txt", answer(ProblemResult.CANCEL));
		assertEquals("", read("n.txt"));
		// Creating a file asks no question and only reports progress 0 and completion.
		assertEquals(Arrays.asList("progress 0", "complete"), m_calls);
		assertThrows(FileOps.Failure.class, () -> FileOps.newFile(m_folder.getRoot(), "n.txt", null));
	}

	@Test
	public void delete() throws IOException
	{
		File a = file("a.txt", "A");
		FileOps.delete(a, null);
		assertFalse(a.exists());
		// Deleting a file that no longer exists fails without a callback, is passed over on SKIP
		// and fails on CANCEL.
		assertThrows(FileOps.Failure.class, () -> FileOps.delete(a, null));
		FileOps.delete(a, answer(ProblemResult.SKIP));
		assertThrows(FileOps.Failure.class, () -> FileOps.delete(a, answer(ProblemResult.CANCEL)));
		File full = file("full/x.txt", "X").getParentFile();
		assertThrows(FileOps.Failure.class, () -> FileOps.delete(full, answer(ProblemResult.CANCEL)));
		// The non-empty directory raises an accessibility problem about the directory itself, the
		// last call recorded.
		assertEquals("inaccessible full", m_calls.get(m_calls.size() - 1));
	}

	/**
	 * Depth-first in getComponents order; a JButton's own children are not searched.
	 */
	private static void collectButtons(Container container, List<JButton> buttons)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JButton)
				buttons.add((JButton) component);
			else if (component instanceof Container)
				collectButtons((Container) component, buttons);
		}
	}

	/**
	 * Runs under Xvfb: the dialog shows the labelled buttons and returns the one pressed.
	 */
	@Test
	public void askCancelRetryRenameReplaceSkip() throws Exception
	{
		// Called off the event thread because the dialog blocks until a button is pressed; the
		// null Retry label gets no button.
		CompletableFuture<ProblemResult> result = CompletableFuture.supplyAsync(
				() -> FileOps.askCancelRetryRenameReplaceSkip(null, "Copy", "a.txt exists", "Cancel", null,
						"Rename", "Replace", "Skip"));
		JDialog dialog = null;
		// Polls every 50 ms for the dialog to show.
		while (null == dialog)
		{
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					dialog = (JDialog) window;
		}
		List<JButton> buttons = new ArrayList<>();
		collectButtons(dialog, buttons);
		List<String> labels = new ArrayList<>();
		for (JButton button : buttons)
			labels.add(button.getText());
		// The shown order differs from the argument order: Replace comes before Rename.
		assertEquals(Arrays.asList("Cancel", "Replace", "Rename", "Skip"), labels);
		// Index 2 is Rename, clicked on the event thread, so the call returns RENAME.
		SwingUtilities.invokeAndWait(() -> buttons.get(2).doClick());
		assertEquals(ProblemResult.RENAME, result.get());
	}
}
