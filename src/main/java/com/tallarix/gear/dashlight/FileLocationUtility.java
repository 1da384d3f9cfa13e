package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;
import com.tallarix.swingbean.chooser.FileChooserFactory;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

/**
 * Process-wide holder of one shared file chooser and of the upload directory stored in
 * upload.properties.
 */
public class FileLocationUtility
{
	// //////////////////////////////
	// CLASS --> static variables
	// //////////////////////////////
	private static FileLocationUtility util;
	
	/**
	 * Get access to the FileLocationUtility instance.
	 */
	public synchronized static FileLocationUtility getDefault()
	{
		// Synchronized so that concurrent first calls still create only one instance.
		if(util == null)
			util = new FileLocationUtility();
		return util;
	}

	// //////////////////////////////
	// CONSTANTS
	// //////////////////////////////
	/** sets of file extensions for specific file types */
	public static final String[] FILTERS =
	{
		"OEM Info<ext:oem>", "Product keys<ext:key>", "Firmware<ext:bin>"
	};
	
	// //////////////////////////////
	// DATA
	// //////////////////////////////
	/** file chooser shared by all upload applications */
	private IFileChooser chooser = null;


	// //////////////////////////////
	// CONSTRUCTOR and INIT
	// //////////////////////////////
	/**
	 * Create one shared FileLocationUtility.
	 */
	protected FileLocationUtility()
	{
		super();
	}
	// //////////////////////////////
	// PUBLICLY CALLED METHODS
	// //////////////////////////////
	/**
	 * Create the ExtensionFilter objects for the chooser.
	 * @param fileTypes Array of formatted file type info for specifying a set of file extensions
	 * 				(ie. "OEM Info&lt;ext:oem&gt;"), or if null or empty, the default FILTERS is used instead.
	 * 				Entries without any 'ext:' format term are skipped.
	 * @return One ExtensionFilter object for each usable entry of fileTypes.
	 * 				If there is more than 1 of them, then the first ExtensionFilter
	 * 				will show all files matching any of the types.
	 */
	public ExtendedFileNameExtensionFilter[] getExtensionFilters(String[] fileTypes)
	{
		// use defaults if none specified
		if(fileTypes == null || fileTypes.length == 0) fileTypes = FILTERS;
		LinkedList<ExtendedFileNameExtensionFilter> extensionFilters = new LinkedList<ExtendedFileNameExtensionFilter>();
		// Ordered set: keeps extensions in first-seen order and lists an extension shared by two
		// types only once in the combined filter.
		Collection<String> allExtensions = new LinkedHashSet<String>();
		// process mapped extensions
		for(String extData : fileTypes)
		{
			if(extData != null)
			{
				String namePart = ControlFormatter.getDefault().removeFormatInfo(extData);
				String[] formats = ControlFormatter.getDefault().getFormatCommands(extData);
				// get the named extensions from the formatting
				Collection<String> extensions = new LinkedList<String>();
				StringBuffer extensionsString = new StringBuffer();
				// process each formatting term for 'ext:xyz' substring
				if(formats != null)
				{
					extensions.clear();
					for(String format : formats)
					{
						// Only 'ext:' terms count. Other format terms are ignored, and an entry
						// with none yields no filter.
						if(format.startsWith("ext:"))
						{
							String ext = format.substring(4);
							extensions.add(ext);
							allExtensions.add(ext);
							if(extensionsString.length() > 0)
								extensionsString.append(", ");
							extensionsString.append("*.").append(ext);
						}
					}
				}
				// if the extension is empty, then this type is tossed 
				if(!extensions.isEmpty())
					extensionFilters.add(new ExtendedFileNameExtensionFilter(namePart + " (" + extensionsString.toString() + ")", extensions.toArray(new String[extensions.size()])));
			}
		}
		
		// add the combined extension filter to the front
		if(extensionFilters.size() > 1)
		{
			// Built only when there are at least two type filters; with one type it would just
			// duplicate that filter. The three default entries give four filters, with the
			// combined one first.
			StringBuffer allowedTypes = new StringBuffer("All valid types (");
			int i=0;
			for(String extension : allExtensions)
			{
				if(i>0) allowedTypes.append(", ");
				allowedTypes.append("*.").append(extension);
				i++;
			}
			allowedTypes.append(")");
			extensionFilters.addFirst(new ExtendedFileNameExtensionFilter(allowedTypes.toString(), allExtensions.toArray(new String[allExtensions.size()])));
		}
		
		return extensionFilters.toArray(new ExtendedFileNameExtensionFilter[extensionFilters.size()]);
	}


	/**
	 * Get the shared chooser for file uploads.  Set its title, current directory, and filename
	 * if used. Also apply the extension filters for the given file types.
	 * @param title The dialog title, or null to use default.
	 * @param fileName The default filename to use, with no path, or null to use
	 * 			no filename.
	 * @param fileTypes Array of formatted file types (as in FILTERS) to filter.
	 */
	public synchronized IFileChooser getSharedChooser(String title, String fileName, String[] fileTypes)
	{
		// create the chooser on first use
		if(chooser == null)
		{
			// Created once and reused, so the directory the user last browsed to carries over
			// between dialogs. The stored upload directory is applied only at creation.
			chooser = FileChooserFactory.createFileChooser(null, null, false);

			// make sure the selected directory is present
			File dir = getUploadDirectory();
			if(dir != null && dir.exists() && dir.isDirectory())
				chooser.setCurrentDirectory(dir);
		}
		
		// always offer the accept-all filter
		chooser.setAcceptAllFileFilterUsed(true);
		// Filters are replaced on every call, so each caller sees only its own types plus
		// accept-all.
		FileFilter[] newFilters = getExtensionFilters(fileTypes);
		// remove all old filters that are no longer being used
		if(newFilters != null)
			chooser.clearFileFilters();
		// add the new filters to the chooser
		for(FileFilter filter : newFilters)
			chooser.addChoosableFileFilter(filter);
		// set the dialog to the title given in the button
		if(title != null)
			chooser.setDialogTitle(title);
		else
			chooser.setDialogTitle("File Chooser");
		// set the currently selected file
		if(fileName != null)
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));

		// return the chooser
		return this.chooser;
	}
	////////////////////////////////
	// storing and retrieving upload directory default setting
	////////////////////////////////
	/** storage name for an upload directory property set */
	private static final String uploadDirFile = "upload.properties";
	
	/**
	 * Get the default firmware upload directory from the setting in the filename.
	 * Or default to the current directory if the filename or its "uploadDirectory"
	 * setting can't be found.
	 * @return The default firmware upload directory.
	 */
	public File getUploadDirectory()
	{
		// Falls back to the working directory, made canonical where possible so that a bare "." is
		// not returned.
		File currDir = new File(".");
		try {
			currDir = new File(currDir.getCanonicalPath());
		} catch (Exception e) {}
		Properties prop = new Properties();
		FileInputStream fis = null;
		try
		{
			// A relative name, so the file is read from the process's working directory. A missing
			// or unreadable file leaves prop empty and the default applies.
			fis = new FileInputStream(uploadDirFile);
			prop.load(fis);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if(fis != null)
				try {
					fis.close();
				} catch (Exception e) {}
		}
		// The default is the working directory. A stored path that no longer names a directory
		// also ends up there.
		String dirname = prop.getProperty("uploadDirectory", currDir.getAbsolutePath());
		File directory = new File(dirname);
		// check that the upload directory is actually a directory
		if(directory.isDirectory())
			return directory;
		else
			return currDir;
	}

	/**
	 * Store the default firmware upload directory in the default filename.
	 * @param directory The directory to store, or it's parent if it's not a directory
	 */
	public void saveUploadDirectory(File directory)
	{
		// if not a valid directory, then save its parent dir instead
		if(directory != null && !directory.isDirectory())
			directory = directory.getParentFile();
		// A file given as a bare name has no parent, so nothing is saved and the previous setting
		// stays.
		if(directory != null)
		{
			Properties prop = new Properties();
			prop.put("uploadDirectory", directory.getPath());
			FileOutputStream fos = null;
			try
			{
				// Rewrites the whole file with just this one property. Write failures are ignored.
				fos = new FileOutputStream(uploadDirFile);
				prop.store(fos, "default firmware upload directory");
			}
			catch (Exception e)
			{}
			finally
			{
				if(fos != null)
					try {
						fos.close();
					} catch (Exception e) {}
			}
		} // otherwise keep the last saved option
	}
}
