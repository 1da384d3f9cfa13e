// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.chooser;

import java.awt.Component;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser as the program sees it. The show methods return JFileChooser.APPROVE_OPTION,
 * CANCEL_OPTION or ERROR_OPTION.
 */
public interface IFileChooser
{
	int showOpenDialog(Component parent);

	/**
	 * @param confirmOverwrite ask before an existing file is chosen for saving
	 */
	int showSaveDialog(Component parent, boolean confirmOverwrite);

	int showDialog(Component parent, String approveButtonText);

	File getSelectedFile();

	void setSelectedFile(File file);

	File getCurrentDirectory();

	void setCurrentDirectory(File dir);

	void setDialogTitle(String title);

	void setAcceptAllFileFilterUsed(boolean used);

	/** Removes every choosable filter but the accept-all one (while it is in use). */
	void clearFileFilters();

	void addChoosableFileFilter(FileFilter filter);

	FileFilter getAcceptAllFileFilter();

	FileFilter getFileFilter();

	void setFileFilter(FileFilter filter);
}
