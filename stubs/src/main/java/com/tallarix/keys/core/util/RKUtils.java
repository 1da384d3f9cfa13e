// Replacement for the maker's keys library, which cannot be had: written from this project's callers.
// Part of the refusing licence stand-in; this class only moves text to and from the clipboard.
package com.tallarix.keys.core.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/** Clipboard helpers for the licence widget. */
public class RKUtils
{
	public static void copyStringToClipboard(String text)
	{
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** @return the clipboard text, or null when the clipboard holds no text */
	public static String pasteStringFromClipboard()
	{
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return (String) clipboard.getData(DataFlavor.stringFlavor);
		}
		catch (Exception e)
		{
			// no text available
		}
		return null;
	}
}
