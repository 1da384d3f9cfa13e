// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.chooser;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Filter on file name endings. Unlike the JDK's FileNameExtensionFilter an extension may hold
 * dots ("tar.gz"); matching ignores case and a leading dot, and directories always pass.
 */
public class ExtendedFileNameExtensionFilter extends FileFilter
{
	private final String description;
	private final String[] extensions;
	private final String[] lowerExtensions;

	public ExtendedFileNameExtensionFilter(String description, String... extensions)
	{
		this.description = description;
		this.extensions = extensions == null ? new String[0] : extensions.clone();
		lowerExtensions = new String[this.extensions.length];
		for (int i = 0; i < this.extensions.length; i++)
		{
			String ext = this.extensions[i] == null ? "" : this.extensions[i].toLowerCase(Locale.ENGLISH);
			while (ext.startsWith("."))
			{
				ext = ext.substring(1);
			}
			lowerExtensions[i] = ext;
		}
	}

	@Override
	public boolean accept(File f)
	{
		if (f == null)
		{
			return false;
		}
		if (f.isDirectory())
		{
			return true;
		}
		String name = f.getName().toLowerCase(Locale.ENGLISH);
		for (String ext : lowerExtensions)
		{
			if (ext.isEmpty() || ext.equals("*") || name.endsWith("." + ext))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public String[] getExtensions()
	{
		return extensions.clone();
	}
}
