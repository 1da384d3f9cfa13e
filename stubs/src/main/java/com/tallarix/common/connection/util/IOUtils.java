// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IOUtils
{
	private IOUtils()
	{
	}

	/** Reads the stream to its end (it is not closed). */
	public static byte[] readAllBytes(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}
}
