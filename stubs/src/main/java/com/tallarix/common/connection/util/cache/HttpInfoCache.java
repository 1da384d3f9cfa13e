// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of URL resources, one {@link CacheableHttpInfo} per URL. It is Serializable so a
 * device's cache can be saved with the device. A soft cache holds its data through soft
 * references (the memory may be reclaimed); harden() holds them strongly until soften().
 */
public class HttpInfoCache implements ICacheableInfoFactory, Serializable
{
	private static final long serialVersionUID = 1L;
	private static HttpInfoCache defaultCache;

	private final Map<String, CacheableHttpInfo> entries = new LinkedHashMap<String, CacheableHttpInfo>();
	private final boolean soft;
	private transient IURLCacheControl control;
	private boolean forceCache;

	/** The shared soft cache. */
	public static synchronized HttpInfoCache getDefault()
	{
		if (defaultCache == null)
			defaultCache = new HttpInfoCache(true);
		return defaultCache;
	}

	/**
	 * A cache that holds its data strongly and asks control whether a URL must come from the cache.
	 */
	public HttpInfoCache(IURLCacheControl control)
	{
		this(false);
		this.control = control;
	}

	/**
	 * @param soft hold the data through soft references
	 */
	public HttpInfoCache(boolean soft)
	{
		this.soft = soft;
	}

	boolean isSoft()
	{
		return soft;
	}

	boolean isForced(URL url)
	{
		IURLCacheControl c = control;
		return forceCache || (c != null && c.forceCache(url));
	}

	/** When set, every entry answers from its held copy without fetching. */
	public boolean isForceCache()
	{
		return forceCache;
	}

	public void setForceCache(boolean forceCache)
	{
		this.forceCache = forceCache;
	}

	@Override
	public synchronized ICacheableInfo getCacheableInfo(String url) throws MalformedURLException
	{
		if (url == null)
			throw new MalformedURLException("null URL");
		CacheableHttpInfo info = entries.get(url);
		if (info == null)
		{
			info = new CacheableHttpInfo(url, this);
			entries.put(url, info);
		}
		return info;
	}

	@Override
	public synchronized boolean contains(String url)
	{
		CacheableHttpInfo info = entries.get(url);
		return info != null && info.getCached() != null;
	}

	@Override
	public synchronized boolean isEmpty()
	{
		for (CacheableHttpInfo info : entries.values())
		{
			if (info.getCached() != null)
				return false;
		}
		return true;
	}

	/**
	 * Forgets held copies: all of them, or (all false) those of entries that are not sticky.
	 */
	public synchronized void clearCache(boolean all)
	{
		for (CacheableHttpInfo info : entries.values())
		{
			if (all || !info.isSticky())
				info.clearCache();
		}
	}

	/**
	 * Copies the held data of other into this cache.
	 *
	 * @param overwrite replace data this cache already holds for a URL
	 */
	public void addAll(HttpInfoCache other, boolean overwrite)
	{
		if (other == null || other == this)
			return;
		List<CacheableHttpInfo> theirs;
		synchronized (other)
		{
			theirs = new ArrayList<CacheableHttpInfo>(other.entries.values());
		}
		for (CacheableHttpInfo from : theirs)
		{
			ConnectionInfo data = from.getCached();
			if (data == null)
				continue;
			try
			{
				CacheableHttpInfo to = (CacheableHttpInfo) getCacheableInfo(from.getURL());
				if (overwrite || to.getCached() == null)
				{
					to.setCached(data);
					to.setSticky(to.isSticky() || from.isSticky());
				}
			}
			catch (MalformedURLException e)
			{
				// cannot happen: the URL was accepted by other
			}
		}
	}

	/** Holds every entry's data strongly, e.g. while the cache is serialized. */
	public synchronized void harden()
	{
		for (CacheableHttpInfo info : entries.values())
			info.harden();
	}

	/** Undoes harden() for a soft cache. */
	public synchronized void soften()
	{
		for (CacheableHttpInfo info : entries.values())
			info.soften();
	}

	/**
	 * Writes this cache (with all data held now) to a new temporary file in dir (the system
	 * temporary directory when null).
	 */
	public File dumpToTempFile(File dir) throws IOException
	{
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File f = File.createTempFile("httpcache", ".ser", dir);
		harden();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f))))
		{
			out.writeObject(this);
		}
		catch (IOException e)
		{
			f.delete();
			throw e;
		}
		finally
		{
			soften();
		}
		return f;
	}

	/** Reads a cache written by dumpToTempFile. */
	public static HttpInfoCache restoreFromTempFile(File f) throws IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f))))
		{
			Object o = in.readObject();
			if (!(o instanceof HttpInfoCache))
				throw new IOException(f + " does not hold an HttpInfoCache");
			return (HttpInfoCache) o;
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
}
