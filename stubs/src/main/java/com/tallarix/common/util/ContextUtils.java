// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/** Resolves paths against the document a context was loaded from. */
public class ContextUtils
{
	/** The context attribute holding the URL of the document the context was loaded from. */
	public static final String KEY_SOURCE_URL = "srcurl";

	/**
	 * The URL a path names: an absolute URL (with a scheme) as it is, an absolute file path as a
	 * file: URL, and a relative path resolved against the context's "srcurl" (or, without one,
	 * against the working directory). Null for a null or empty path.
	 */
	public static URL getFromPath(ISimpleContext context, String path) throws MalformedURLException
	{
		if (path == null || path.trim().isEmpty())
		{
			return null;
		}
		path = path.trim();
		if (hasScheme(path))
		{
			return new URL(path);
		}
		File file = new File(path);
		if (file.isAbsolute() || path.startsWith("/") || path.startsWith("\\"))
		{
			return file.toURI().toURL();
		}
		URL base = getBaseURL(context);
		if (base == null)
		{
			return file.getAbsoluteFile().toURI().toURL();
		}
		return new URL(base, path.replace('\\', '/').replace(" ", "%20"));
	}

	private static boolean hasScheme(String path)
	{
		int colon = path.indexOf(':');
		// a single letter before the colon is a Windows drive, not a scheme
		if (colon < 2)
		{
			return false;
		}
		for (int i = 0; i < colon; i++)
		{
			char c = path.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.'))
			{
				return false;
			}
		}
		return Character.isLetter(path.charAt(0));
	}

	private static URL getBaseURL(ISimpleContext context) throws MalformedURLException
	{
		Object src = context == null ? null : context.getAttribute(KEY_SOURCE_URL);
		if (src instanceof URL)
		{
			return (URL) src;
		}
		if (src instanceof URI)
		{
			return ((URI) src).toURL();
		}
		if (src instanceof File)
		{
			return ((File) src).toURI().toURL();
		}
		if (src instanceof String && !((String) src).isEmpty())
		{
			String s = (String) src;
			return hasScheme(s) ? new URL(s) : new File(s).toURI().toURL();
		}
		return null;
	}
}
