// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Backups of device files. A backup of "name" is a copy beside it named
 * "name.yyyyMMdd-HHmmss-SSS.bak"; the newest MAX_BACKUPS are kept.
 */
public class FileUtils
{
	private static final String SUFFIX = ".bak";
	private static final int MAX_BACKUPS = 5;

	/**
	 * Copies the file to a new backup beside it and removes the oldest backups beyond
	 * MAX_BACKUPS. Returns the backup, or null when the file does not exist.
	 */
	public static synchronized File createBackup(File file) throws IOException
	{
		if (file == null || !file.isFile())
		{
			return null;
		}
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File backup = new File(file.getAbsoluteFile().getParentFile(), file.getName() + "." + stamp + SUFFIX);
		Files.copy(file.toPath(), backup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		File[] backups = listBackups(file);
		for (int i = MAX_BACKUPS; i < backups.length; i++)
		{
			backups[i].delete();
		}
		return backup;
	}

	/** The newest backup of the file, or null when there is none. */
	public static File getMostRecentBackup(File file)
	{
		if (file == null)
		{
			return null;
		}
		File[] backups = listBackups(file);
		return backups.length == 0 ? null : backups[0];
	}

	/** The file's backups, newest first (by modification time, then by name). */
	private static File[] listBackups(File file)
	{
		File dir = file.getAbsoluteFile().getParentFile();
		final String prefix = file.getName() + ".";
		File[] backups = dir == null ? null : dir.listFiles(f -> f.isFile() && f.getName().startsWith(prefix)
				&& f.getName().endsWith(SUFFIX) && f.getName().length() > prefix.length() + SUFFIX.length());
		if (backups == null)
		{
			return new File[0];
		}
		Arrays.sort(backups, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
		return backups;
	}
}
