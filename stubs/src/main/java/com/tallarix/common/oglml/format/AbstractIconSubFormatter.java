// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;

import javax.swing.ImageIcon;

/**
 * Adds format commands that take their image from somewhere the base formatter does not know. A
 * prefix names where the image goes by its part before '-': "i" the icon, "hi" the hover icon, "di"
 * the drag icon, "bg" the background image (e.g. "i-eo:" sets the icon from a device object).
 */
public abstract class AbstractIconSubFormatter
{
	/** The command prefixes handled, each ending with ':'. */
	public abstract String[] getPrefixes();

	/**
	 * Reads the image named by the command value (the text after the prefix).
	 *
	 * @return the icon, or null if there is none
	 */
	protected abstract ImageIcon getIcon(ControlFormatter ownerFormatter, ICacheableInfoFactory httpCache, String cmd) throws IllegalArgumentException;

	/** The prefix of the command handled here, or null. */
	public String getMatchingPrefix(String command)
	{
		String[] prefixes = getPrefixes();
		if (prefixes == null || command == null)
		{
			return null;
		}
		for (String p : prefixes)
		{
			if (p != null && command.startsWith(p))
			{
				return p;
			}
		}
		return null;
	}

	/** Reads the icon for a command this sub-formatter handles. */
	public ImageIcon createIcon(ControlFormatter ownerFormatter, ICacheableInfoFactory httpCache, String command)
	{
		String prefix = getMatchingPrefix(command);
		if (prefix == null)
		{
			return null;
		}
		return getIcon(ownerFormatter, httpCache, command.substring(prefix.length()).trim());
	}
}
