// Copies FROM to TO through FileOps. A conflict is asked in FileOps' dialog.
// Run: java -cp target/classes examples/FileOpsExample.java FROM TO

import java.io.File;

import net.sf.brarodex.util.FileOps;

public class FileOpsExample
{
	/**
	 * Both conflict callbacks use this one dialog, so a target that exists and one that cannot be
	 * written offer the same five choices.
	 */
	private static FileOps.ProblemResult ask(String message)
	{
		return FileOps.askCancelRetryRenameReplaceSkip(null, "FileOps example", message,
				"Cancel", "Retry", "Rename", "Replace", "Skip");
	}

	public static void main(String[] args) throws FileOps.Failure
	{
		// Needs two arguments; with fewer, args[1] throws before any copy starts.
		FileOps.copy(new File(args[0]), new File(args[1]), new FileOps.Callback()
		{
			@Override
			public FileOps.ProblemResult targetExistence(File target)
			{
				return ask(target + " already exists.");
			}

			@Override
			public FileOps.ProblemResult targetAccessibility(File target, String message)
			{
				return ask(message);
			}

			@Override
			public void progress(int percentage)
			{
				System.out.println("Progress: " + percentage + "%");
			}

			@Override
			public void complete()
			{
				System.out.println("Complete.");
			}
		});
		// Reached only when copy returns without throwing.
		System.out.println("Copied " + args[0] + " to " + args[1] + ".");
		// The dialog's event thread would keep the program running.
		System.exit(0);
	}
}
