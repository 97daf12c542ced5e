/*
 * Carries out copy, move, rename, directory creation, file creation and deletion through
 * java.nio.file.Files, asking an optional FileOps.Callback what to do when a target exists, is
 * missing or cannot be reached. The callback's ProblemResult drives a switch: CANCEL throws
 * FileOps.Failure, RETRY re-enters the same method with the same arguments, RENAME re-enters with
 * a name from autoRename, and SKIP returns quietly. With a null callback these conflicts throw
 * Failure at once. A directory copy walks the source tree with a FileVisitor that maps each entry
 * onto the target by canonical path. It then reuses copy for files and internalMkdir for
 * directories, so each entry gets its own conflict handling.
 */
package net.sf.brarodex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileOpsHelper_1_7 implements FileOpsHelper
{
	/**
	 * The (?x) flag ignores whitespace and # comments inside the pattern. Group 1 is the lazy base
	 * name, group 2 the optional digits in square brackets, and group 3 the last extension with no
	 * further dot. For example, "report[2].txt" gives "report", "2" and ".txt", and "a.b.txt"
	 * gives "a.b", null and ".txt".
	 */
	private static final Pattern RENAME_SUFFIX_PATTERN = Pattern.compile("(?x)"
			+	"              # comments and whitespace      \n"
			+	"(.*?)             # file name                    \n"
			+	"(?:\\[(\\d+)\\])? # square brackets with numbers \n"
			+	"(\\.[^.]+)?       # extension"
			);

	/*p*/ static String autoRename(File file)
	{
		// Returns only a file name, not a path. It adds or increments a bracketed counter before
		// the extension, so "notes.txt" becomes "notes[1].txt" and "notes[1].txt" becomes
		// "notes[2].txt".
		String name = file.getName();
		Matcher matcher = RENAME_SUFFIX_PATTERN.matcher(name);
		File result;
		if (matcher.matches())
		{
			StringBuilder buf = new StringBuilder(matcher.group(1));
			String sNum = matcher.group(2);
			String extn = matcher.group(3);
			buf.append('[');
			// A missing counter starts at 1. A digit run beyond int range makes parseInt throw
			// NumberFormatException.
			buf.append(null == sNum ? 1 : Integer.parseInt(sNum) + 1);
			buf.append(']');
			if (null != extn)
				buf.append(extn);
			result = new File(file.getParentFile(), buf.toString());
		}
		else
		{
			Log.getInstance().error("File name not matched for auto-rename: ", name);
			// A name the pattern cannot match falls back to a bare "[1]" in the same parent.
			result = new File(file.getParentFile(), "[1]");
		}
		// Recurses while the candidate exists. If "notes[1].txt" is taken, the next call yields
		// "notes[2].txt", and so on until a free name turns up.
		return result.exists() ? autoRename(result) : result.getName();
	}

	@Override
	public void copy(final File from, final File to, final FileOps.Callback c) throws FileOps.Failure
	{
		// A directory source is handed to copyDir, which places the copy under `to` with the
		// source's own name.
		if (from.isDirectory())
		{
			copyDir(from, to, c);
			return;
		}
		// If `to` is an existing directory, the file goes inside it under its own name; otherwise
		// `to` is the exact target path.
		File targetFile = to.isDirectory() ? new File(to, from.getName()) : to;
		if (targetFile.exists())
		{
			if (null == c)
				throw new FileOps.Failure("Could not copy - " + to + " exists and is a file, not a directory.");
			// RETRY checks the same target again. RENAME copies to the autoRename name in the
			// target's parent. REPLACE falls through to the copy below.
			switch (c.targetExistence(targetFile))
			{
				case CANCEL:
					throw new FileOps.Failure(targetFile + " already exists.");
				case RETRY:
					copy(from, to, c);
					return;
				case RENAME:
					copy(from, new File(targetFile.getParent(), autoRename(targetFile)), c); // should this be from,to,c?
					return;
				case REPLACE:
					// Files#copy() will do this for us
					break;
				case SKIP:
					return;
				default:
					throw new FileOps.Failure("This should be impossible...");
			}
		}
		try
		{
			// Existence is read again here, because a target can still exist after REPLACE.
			// Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException for an
			// existing target. COPY_ATTRIBUTES is always set.
			boolean fileExists = targetFile.exists();
			CopyOption[] options = new CopyOption[fileExists ? 2 : 1];
			options[0] = StandardCopyOption.COPY_ATTRIBUTES;
			if (fileExists)
				options[1] = StandardCopyOption.REPLACE_EXISTING;
			Files.copy(from.toPath(), targetFile.toPath(), options);
		}
		catch (IOException x)
		{
			throw new FileOps.Failure("Could not copy " + from.getName() + " - " + x, x);
		}
	}

	/**
	 * Wraps the checked IOException in Failure so the visitor methods below, which declare only
	 * FileOps.Failure, can call it.
	 */
	private static String getCanonicalPath(File file) throws FileOps.Failure
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch (IOException x)
		{
			throw new FileOps.Failure("Could not get canonical name of " + file.getAbsolutePath(), x);
		}
	}

	private void copyDir(final File from, File to, final FileOps.Callback c) throws FileOps.Failure
	{
		// Only a non-directory at `to` counts as a conflict; an existing directory is simply
		// copied into. REPLACE deletes that file through delete, which may prompt again.
		if (to.exists() && !to.isDirectory())
		{
			if (null == c)
				throw new FileOps.Failure("Could not copy - " + to + " exists and is a file, not a directory.");
			switch (c.targetExistence(to))
			{
				case CANCEL:
					throw new FileOps.Failure(to + " already exists.");
				case RETRY:
					copyDir(from, to, c);
					return;
				case RENAME:
					copyDir(from, new File(to.getParent(), autoRename(to)), c); // FIXME from??
					return;
				case REPLACE:
					delete(to, c);
					break;
				case SKIP:
					return;
				default:
					throw new FileOps.Failure("This should be impossible...");
			}
		}

		// The target path is the canonical target base plus the visited entry's canonical path,
		// minus the source parent's prefix. For example, with from=/a/src and to=/b,
		// fromParentPath is "/a" (length 2). The entry /a/src/x.txt then becomes "/src/x.txt"
		// after substring(2), and its target is "/b/src/x.txt".
		final String fromParentPath = getCanonicalPath(from.getParentFile());
		final int fromParentLength = fromParentPath.length();
		final String targetBasePath = getCanonicalPath(to);

		FileVisitor<Path> fileVisitor = new FileVisitor<Path>()
		{
			// The IOException is non-null when iterating the directory's entries ended early; it
			// goes through the same prompt as a failed file.
			@Override
			public FileVisitResult postVisitDirectory(Path path, IOException x) throws FileOps.Failure
			{return null == x ? FileVisitResult.CONTINUE : handleException(pathToFile(path), x);}

			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws FileOps.Failure
			{
				String targetPath = targetBasePath
						+ getCanonicalPath(pathToFile(path)).substring(fromParentLength);
				final File targetDir = new File(targetPath);
				// REPLACE breaks out and, because the directory exists, nothing is created; the
				// walk continues and merges into it. SKIP also returns CONTINUE, so the children
				// are still visited and each file copy raises its own existence prompt.
				if (targetDir.exists())
				{
					if (null == c)
						throw new FileOps.Failure("Could not copy - " + targetDir + " already exists.");
					switch (c.targetExistence(targetDir))
					{
						case CANCEL:
							throw new FileOps.Failure(targetPath + " already exists.");
						case RETRY:
							return preVisitDirectory(path, attrs);
						case RENAME:
							throw new UnsupportedOperationException("Implement me please.");
						case REPLACE:
							// All we want to do here is skip - structure already exists.
							// FIXME what happens when copying /foo/bar to /foo/bar/foo/bar? (/foo/bar/foo/foo??)
							break;
						case SKIP:
							return FileVisitResult.CONTINUE;
						default:
							throw new FileOps.Failure("This should be impossible...");
					}
				}
				// Missing directories are created one level at a time. preVisitDirectory runs for
				// a parent before its children, so the parent is always present by then.
				if (!targetDir.exists())
					internalMkdir(targetDir.getParentFile(), targetDir.getName(), c);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws FileOps.Failure
			{
				File file = pathToFile(path);
				File targetFile = new File(targetBasePath + getCanonicalPath(file).substring(fromParentLength));
				// Delegates to copy, so an existing target file gets the per-file existence
				// prompt.
				copy(file, targetFile, c);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(Path path, IOException x) throws FileOps.Failure
			{return handleException(pathToFile(path), x);}
			private File pathToFile(Path path)
			{return path.toFile();} // TODO non-default file systems would break here...
			// SKIP returns SKIP_SUBTREE for a directory, which prunes everything beneath it, and
			// CONTINUE for a file.
			private FileVisitResult handleException(File file, IOException x) throws FileOps.Failure
			{
				// With no callback the copy fails. A missing entry is asked about as existence; any
				// other error is asked about as accessibility.
				FileOps.ProblemResult problemResult = null == c ? FileOps.ProblemResult.CANCEL
						: x instanceof FileNotFoundException
						? c.targetExistence(file) : c.targetAccessibility(file, x.getMessage());
				switch (problemResult)
				{
					case CANCEL:
						throw new FileOps.Failure("Could not copy " + file.getName() + " - " + x, x);
					case RETRY:
						throw new IllegalStateException("Too stupid to know what to retry. Sorry."); // TODO
					case RENAME:
						throw new IllegalStateException("Too stupid to know what to rename. Sorry.");
					case REPLACE:
						throw new IllegalStateException("Too stupid to know what to replace. Sorry.");
					case SKIP:
						return file.isDirectory() ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
					default:
						throw new IllegalStateException("Unexpected result from callback.targetExistence - "
								+ problemResult);
				}
			}
		};
		// A Failure thrown from the visitor is an IOException, so it is rethrown as-is; any other
		// IOException from the walk is wrapped.
		try
		{
			Files.walkFileTree(from.toPath(), fileVisitor);
		}
		catch (FileOps.Failure x)
		{
			throw x;
		}
		catch (IOException x)
		{
			throw new FileOps.Failure("Could not copy: " + x, x);
		}
	}

	@Override
	public void move(final File from, final File to, final FileOps.Callback c) throws FileOps.Failure
	{ move(from, to, c, false); }

	/**
	 * replace is true only on the re-entry made after the callback chose REPLACE.
	 */
	private void move(final File from, final File to, final FileOps.Callback c,
			final boolean replace) throws FileOps.Failure
	{
		File targetFile = to.isDirectory() ? new File(to, from.getName()) : to;
		// Catches a move onto itself once `to` has been resolved. For example, moving /d/f to the
		// directory /d gives the target /d/f, which equals from.
		if (from.equals(targetFile))
			throw new FileOps.Failure("Cannot move a file to itself.");
		try
		{
			// With no options an existing target raises FileAlreadyExistsException, which leads to
			// the prompt.
			CopyOption[] options = new CopyOption[replace ? 1 : 0];
			if (replace)
				options[0] = StandardCopyOption.REPLACE_EXISTING;
			Files.move(from.toPath(), targetFile.toPath(), options);
		}
		catch (IOException x)
		{
			// Errors other than an existing target, or an existing target with no callback, become
			// a Failure whose message names the cause.
			if (!(x instanceof FileAlreadyExistsException) || null == c)
			{
				IOException ioe = new IOException("Could not move " + from.getName() + ": "
						+ (x instanceof FileAlreadyExistsException ? "file already exists" : x.getMessage()));
				ioe.initCause(x);
				throw new FileOps.Failure("Move failed: " + ioe.getMessage(), ioe);
			}
			// REPLACE moves again with replace=true and the original `to`. RENAME moves to the
			// autoRename name in the target's parent.
			switch (c.targetExistence(targetFile))
			{
				case CANCEL:
					throw new FileOps.Failure(targetFile + " already exists.");
				case RETRY:
					move(from, to, c);
					return;
				case RENAME:
					move(from, new File(targetFile.getParent(), autoRename(targetFile)), c);
					return;
				case REPLACE:
					move(from, to, c, true);
					break;
				case SKIP:
					return;
				default:
					throw new FileOps.Failure("This should be impossible...");
			}
		}
	}

	@Override
	public void rename(File from, String to, FileOps.Callback callback) throws FileOps.Failure
	{
		// The new name is resolved in the same parent as the source, so a rename never changes
		// directory.
		File target = new File(from.getParentFile(), to);
		if (target.exists())
		{
			if (null == callback)
				throw new FileOps.Failure(to + " already exists.");
			switch (callback.targetExistence(target))
			{
				case CANCEL:
					throw new FileOps.Failure(to + " already exists.");
				case RETRY:
					rename(from, to, callback); // FIXME should be target?
					return;
				case RENAME:
					rename(from, autoRename(target), callback);
					return;
				case REPLACE:
					// File.delete returns false rather than throwing, for instance on a non-empty
					// directory, and that case becomes a Failure.
					if (target.delete()) // TODO option MOVE_REPLACE_EXISTING
						rename(from, to, callback);
					else
						throw new FileOps.Failure("Could not replace " + to);
					return;
				case SKIP:
					return;
				default:
			}
		}
		// progress(0) and complete() bracket the move. complete() sits in finally, so the callback
		// hears of completion even when the move throws. The Failure from move is an IOException
		// and is wrapped again with the rename message.
		if (null != callback)
			callback.progress(0);
		try
		{
			move(from, target, callback);
		}
		catch (IOException x)
		{throw new FileOps.Failure("Could not rename " + from.getName() + ": " + x.getMessage(), x);}
		finally
		{
			if (null != callback)
				callback.complete();
		}
	}

	@Override
	public void mkdir(File under, String name, FileOps.Callback callback) throws FileOps.Failure
	{
		// complete() is skipped if internalMkdir throws, since there is no finally here.
		if (null != callback)
			callback.progress(0);
		internalMkdir(under, name, callback);
		if (null != callback)
			callback.complete();
	}

	private void internalMkdir(File under, String name, FileOps.Callback callback) throws FileOps.Failure
	{
		File newDir = new File(under, name);
		if (newDir.exists())
		{
			if (null == callback)
				throw new FileOps.Failure(name + " already exists in " + under + ".");
			switch (callback.targetExistence(newDir))
			{
				case CANCEL:
					throw new FileOps.Failure(name + " already exists in " + under + ".");
				case RETRY:
					internalMkdir(under, name, callback);
					return;
				case RENAME:
					internalMkdir(under, autoRename(newDir), callback);
					return;
				case REPLACE:
					throw new FileOps.Failure("Could not creatre " + name); // TODO - prompt user on NOP?
				case SKIP:
				default:
			}
		}
		try
		{
			// createDirectory makes a single level only; a missing parent makes it throw, which
			// leads to the accessibility prompt below.
			Files.createDirectory(newDir.toPath());
		}
		catch (IOException x)
		{
			if (null == callback)
				throw new FileOps.Failure(getMkdirFailureReason(name, x), x);
			// The same reason text goes to the callback and into any Failure. RETRY tries the same
			// name again, RENAME tries an autoRename name, and SKIP returns without creating
			// anything.
			switch (callback.targetAccessibility(newDir, getMkdirFailureReason(name, x)))
			{
				case CANCEL:
					throw new FileOps.Failure(getMkdirFailureReason(name, x), x);
				case RETRY:
					internalMkdir(under, name, callback);
					return;
				case RENAME:
					internalMkdir(under, autoRename(newDir), callback);
					return;
				case REPLACE:
					throw new FileOps.Failure("Could not creatre " + name); // TODO - prompt user on NOP?
				case SKIP:
				default:
			}
		}
	}

	private String getMkdirFailureReason(String name, Throwable cause)
	{
		// For example, name "x" with FileAlreadyExistsException gives "Could not make directory x:
		// x already exists"; other causes use the exception's own message.
		return "Could not make directory " + name + ": "
				+ (cause instanceof FileAlreadyExistsException ? name + " already exists" : cause.getMessage());
	}

	@Override
	public void newFile(File under, String name, FileOps.Callback callback) throws FileOps.Failure
	{
		File targetFile = new File(under, name);
		// An existing target always fails here; the callback is not asked about existence.
		if (targetFile.exists())
			throw new FileOps.Failure("Already exists."); // TODO pass off to callback...?
		if (null != callback)
			callback.progress(0);
		// Opening a FileOutputStream creates the empty file, and try-with-resources closes it.
		try (FileOutputStream fos = new FileOutputStream(targetFile); ) { fos.flush(); }
		catch (IOException x)
		{ throw new FileOps.Failure("Could not create file: " + x.getMessage(), x); }
		if (null != callback)
			callback.complete();
	}

	@Override
	public void delete(File file, FileOps.Callback callback) throws FileOps.Failure
	{
		// A missing file is put to the callback as an existence problem, and SKIP treats the
		// deletion as done.
		if (!file.exists())
		{
			if (null == callback)
				throw new FileOps.Failure(file + " does not exist.");
			switch (callback.targetExistence(file))
			{
				case CANCEL:
					throw new FileOps.Failure(file + " does not exist.");
				case RETRY:
					delete(file, callback);
					return;
				case RENAME:
					throw new FileOps.Failure("Trying to delete " + file + " - rename makes no seonse.");
				case REPLACE:
					throw new FileOps.Failure("Trying to delete " + file + " - replace makes no seonse.");
				case SKIP:
					return;
				default:
					throw new FileOps.Failure("This should be impossible...");
			}
		}
		try
		{Files.delete(file.toPath());}
		catch (IOException x)
		{
			if (null == callback)
				throw new FileOps.Failure("Could not delete " + file.getName() + ": " + x.getMessage(), x);
			switch (callback.targetAccessibility(file, x.getMessage()))
			{
				case CANCEL:
					// The CANCEL message puts the file name and the underlying reason on separate
					// parts, joined by Env.NL.
					IOException ioe = new IOException("Could not delete " + file.getName() + ":" + Env.NL
							+ x.getMessage());
					ioe.initCause(x);
					throw new FileOps.Failure("Delete failed: " + ioe.getMessage(), ioe);
				case RETRY:
					delete(file, callback);
					return;
				case RENAME:
					throw new FileOps.Failure("Failed to delete " + file + " - rename makes no seonse.");
				case REPLACE:
					throw new FileOps.Failure("Failed to delete " + file + " - replace makes no seonse.");
				case SKIP:
					return;
				default:
					throw new FileOps.Failure("This should be impossible...");
			}
		}
	}

}
