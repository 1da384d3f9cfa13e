// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.chooser;

import java.io.File;

/**
 * Makes the program's file choosers.
 */
public final class FileChooserFactory
{
	private FileChooserFactory()
	{
	}

	/**
	 * @param parameters options for the new chooser, may be null (none are defined)
	 * @param startDirectory the directory shown first, or null for the user's default
	 * @param images show a preview of the selected image file beside the list
	 */
	public static IFileChooser createFileChooser(IFileChooserParameter[] parameters, File startDirectory, boolean images)
	{
		IFileChooser chooser = new SwingFileChooser(images);
		if (startDirectory != null)
		{
			chooser.setCurrentDirectory(startDirectory);
		}
		return chooser;
	}
}
