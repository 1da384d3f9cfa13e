// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Paths against the document a context was loaded from (its "srcurl"). URL resolution is done by
 * {@link com.tallarix.common.util.ContextUtils}.
 */
public class ContextUtils
{
	/**
	 * The URL a path names: an absolute URL as it is, an absolute file path as a file: URL, a
	 * relative path against the context's document (or the working directory). Null for no path.
	 */
	public static URL getFromPath(IStyledElementContext context, String path) throws MalformedURLException
	{
		return com.tallarix.common.util.ContextUtils.getFromPath(context, path);
	}

	/** The local file a path names, or null if it names no local file. */
	public static File getAsFile(IStyledElementContext context, String path)
	{
		try
		{
			return toFile(getFromPath(context, path));
		}
		catch (MalformedURLException | IllegalArgumentException ex)
		{
			return null;
		}
	}

	/**
	 * A directory for a path: the path itself or its nearest existing parent directory; else the
	 * directory of the context's document. Null if there is no local directory.
	 */
	public static File getDirectory(IStyledElementContext context, String path)
	{
		File f = path != null && !path.trim().isEmpty() ? getAsFile(context, path) : null;
		while (f != null && !f.isDirectory())
		{
			f = f.getParentFile();
		}
		if (f != null)
		{
			return f;
		}
		File base = getBaseDirectory(context);
		return base != null && base.isDirectory() ? base : null;
	}

	/**
	 * The URI as a path relative to the directory of the context's document when both are local
	 * files on the same root ("/" separated); else the URI as text.
	 */
	public static String getRelativePath(IStyledElementContext context, URI uri)
	{
		if (uri == null)
		{
			return null;
		}
		File base = getBaseDirectory(context);
		if (base != null && "file".equalsIgnoreCase(uri.getScheme()))
		{
			try
			{
				Path target = Paths.get(uri).toAbsolutePath().normalize();
				Path from = base.toPath().toAbsolutePath().normalize();
				if (from.getRoot() != null && from.getRoot().equals(target.getRoot()))
				{
					return from.relativize(target).toString().replace(File.separatorChar, '/');
				}
			}
			catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException ex)
			{
				// not a local path
			}
		}
		return uri.toASCIIString();
	}

	/** The topmost context above (or the context itself). */
	public static IStyledElementContext getRootContext(IStyledElementContext context)
	{
		IStyledElementContext ctx = context;
		while (ctx != null)
		{
			IStyledElementContext parent = ctx.getParentContext();
			if (parent == null || parent == ctx)
			{
				break;
			}
			ctx = parent;
		}
		return ctx;
	}

	/** The directory of the context's document (or the working directory), if local. */
	private static File getBaseDirectory(IStyledElementContext context)
	{
		try
		{
			File dir = toFile(getFromPath(context, "."));
			return dir != null ? dir.getAbsoluteFile().toPath().normalize().toFile() : null;
		}
		catch (MalformedURLException ex)
		{
			return null;
		}
	}

	private static File toFile(URL url)
	{
		if (url == null || !"file".equalsIgnoreCase(url.getProtocol()))
		{
			return null;
		}
		try
		{
			return new File(url.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException ex)
		{
			return new File(url.getPath());
		}
	}
}
