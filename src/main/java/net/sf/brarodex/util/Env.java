/*
 * Keeps the platform's line separator in one constant for shared use.
 */
package net.sf.brarodex.util;

public class Env
{
	public static final String NL = System.lineSeparator();
}
