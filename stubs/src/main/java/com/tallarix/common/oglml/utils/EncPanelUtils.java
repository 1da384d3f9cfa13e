// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Prepares a panel stream for parsing. The maker's library also read its own protected panel
 * format here; that is not rebuilt, so the stream is passed on as it is (buffered).
 */
public class EncPanelUtils
{
	private static final EncPanelUtils DEFAULT = new EncPanelUtils();

	public static EncPanelUtils getDefault()
	{
		return DEFAULT;
	}

	public InputStream initInputStream(InputStream in)
	{
		if (in == null || in instanceof BufferedInputStream)
		{
			return in;
		}
		return new BufferedInputStream(in);
	}
}
