/*
 * Declares six file operations, each given a FileOps.Callback and able to throw FileOps.Failure;
 * rename, mkdir and newFile take a bare name, not a target File.
 */
package net.sf.brarodex.util;

import java.io.File;

interface FileOpsHelper
{
	void copy(File from, File to, FileOps.Callback c) throws FileOps.Failure;

	void move(File from, File to, FileOps.Callback c) throws FileOps.Failure;

	void rename(File from, String to, FileOps.Callback callback) throws FileOps.Failure;

	void mkdir(File under, String name, FileOps.Callback callback) throws FileOps.Failure;

	void newFile(File under, String name, FileOps.Callback callback) throws FileOps.Failure;

	void delete(File file, FileOps.Callback callback) throws FileOps.Failure;
}
