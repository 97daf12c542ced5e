/*
 * Logs levelled lines through one shared instance; the error form taking a Throwable prints the
 * line first, then the stack trace, both to System.err.
 */
package net.sf.brarodex.util;

/**
 * Writes each message as one line on System.err, led by its level.
 */
public class Log
{
	private static final Log s_instance = new Log();

	public static Log getInstance()
	{
		return s_instance;
	}

	public void info(Object... message)
	{
		print("INFO", message);
	}

	public void error(Object... message)
	{
		print("ERROR", message);
	}

	public void error(Throwable x, Object... message)
	{
		print("ERROR", message);
		x.printStackTrace();
	}

	private void print(String level, Object[] message)
	{
		StringBuilder line = new StringBuilder(level).append(": ");
		// Parts are joined with no separator, and a null part prints as "null".
		for (Object part : message)
			line.append(String.valueOf(part));
		System.err.println(line);
	}
}
