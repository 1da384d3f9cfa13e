// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.io.File;
import java.io.IOException;

/** File backups for the engine; the work is done by {@link com.tallarix.common.util.FileUtils}. */
public class FileUtils
{
	/** Copies the file to a new backup beside it; null if the file does not exist. */
	public static File createBackup(File file) throws IOException
	{
		return com.tallarix.common.util.FileUtils.createBackup(file);
	}

	/** The newest backup of the file, or null. */
	public static File getMostRecentBackup(File file)
	{
		return com.tallarix.common.util.FileUtils.getMostRecentBackup(file);
	}
}
