// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

/**
 * Facts about the running Java.
 */
public final class JavaInfoUtils
{
	private JavaInfoUtils()
	{
	}

	/** True when running on Java 5 or later. */
	public static boolean isJava5()
	{
		return Runtime.version().feature() >= 5;
	}
}
