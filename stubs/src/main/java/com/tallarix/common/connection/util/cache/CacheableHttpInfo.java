// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The cache entry for one URL (http, https, file, jar ...). A fetch sends If-None-Match and
 * If-Modified-Since for the held copy; "304 Not Modified" (or an unchanged file time) answers
 * with the held copy. A failed fetch can fall back to the held copy, and a forced cache answers
 * from it without fetching.
 */
public class CacheableHttpInfo implements ICacheableInfo, Serializable
{
	private static final long serialVersionUID = 1L;
	/** Connect and read timeout when the caller gives none. */
	private static final int DEFAULT_TIMEOUT_MS = 10000;

	private final String url;
	private final HttpInfoCache owner;
	private ConnectionInfo hard;
	private transient SoftReference<ConnectionInfo> soft;
	private boolean sticky;
	private transient boolean forceCache;

	/**
	 * @param owner the cache this entry belongs to (gives soft holding and forcing); may be null
	 */
	public CacheableHttpInfo(String url, HttpInfoCache owner) throws MalformedURLException
	{
		new URL(url);
		this.url = url;
		this.owner = owner;
	}

	public String getURL()
	{
		return url;
	}

	@Override
	public ConnectionInfo attemptConnection() throws IOException
	{
		return attemptConnection(true);
	}

	@Override
	public ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException
	{
		return attemptConnection(DEFAULT_TIMEOUT_MS, useCacheIfConnectFails);
	}

	/**
	 * @param timeoutMs connect and read timeout; 0 waits as long as it takes
	 * @param useCacheIfConnectFails answer with the held copy when the fetch fails
	 * @return the data (isModified() tells whether they are new), or null when there are none
	 */
	public ConnectionInfo attemptConnection(int timeoutMs, boolean useCacheIfConnectFails) throws IOException
	{
		URL u = new URL(url);
		ConnectionInfo cached = getCached();
		if (cached != null && isForced(u))
			return fromCache(cached);
		try
		{
			return fetch(u, timeoutMs, cached);
		}
		catch (IOException e)
		{
			if (useCacheIfConnectFails && cached != null)
				return fromCache(cached);
			throw e;
		}
	}

	private boolean isForced(URL u)
	{
		return forceCache || (owner != null && owner.isForced(u));
	}

	private static ConnectionInfo fromCache(ConnectionInfo cached)
	{
		cached.setModified(false);
		return cached;
	}

	private ConnectionInfo fetch(URL u, int timeoutMs, ConnectionInfo cached) throws IOException
	{
		URLConnection c = u.openConnection();
		c.setUseCaches(false);
		if (timeoutMs > 0)
		{
			c.setConnectTimeout(timeoutMs);
			c.setReadTimeout(timeoutMs);
		}
		if (c instanceof HttpURLConnection)
		{
			HttpURLConnection h = (HttpURLConnection) c;
			if (cached != null)
			{
				if (cached.geteTag() != null)
					h.setRequestProperty("If-None-Match", cached.geteTag());
				if (cached.getLastModified() > 0)
					h.setIfModifiedSince(cached.getLastModified());
			}
			int code = h.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null)
			{
				h.disconnect();
				return fromCache(cached);
			}
			if (code < 200 || code >= 300)
			{
				h.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}
		}
		else if (cached != null && cached.getLastModified() > 0 && c.getLastModified() == cached.getLastModified())
		{
			return fromCache(cached);
		}
		ConnectionInfo info = new ConnectionInfo();
		try (InputStream in = c.getInputStream())
		{
			info.setData(in.readAllBytes());
		}
		info.setLastModified(Math.max(0, c.getLastModified()));
		info.seteTag(c.getHeaderField("ETag"));
		info.setModified(true);
		setCached(info);
		return info;
	}

	/** The held copy, or null. */
	public synchronized ConnectionInfo getCached()
	{
		if (hard != null)
			return hard;
		return soft == null ? null : soft.get();
	}

	synchronized void setCached(ConnectionInfo info)
	{
		if (owner != null && owner.isSoft() && info != null)
		{
			hard = null;
			soft = new SoftReference<ConnectionInfo>(info);
		}
		else
		{
			hard = info;
			soft = null;
		}
	}

	/** Holds the copy strongly (so it is written when serialized). */
	synchronized void harden()
	{
		hard = getCached();
		soft = null;
	}

	/** Holds the copy softly again when the owning cache is a soft one. */
	synchronized void soften()
	{
		if (hard != null && owner != null && owner.isSoft())
			setCached(hard);
	}

	@Override
	public synchronized void clearCache()
	{
		hard = null;
		soft = null;
	}

	@Override
	public boolean isForceCache()
	{
		return forceCache;
	}

	@Override
	public void setForceCache(boolean forceCache)
	{
		this.forceCache = forceCache;
	}

	@Override
	public boolean isSticky()
	{
		return sticky;
	}

	@Override
	public void setSticky(boolean sticky)
	{
		this.sticky = sticky;
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	@Override
	public String toString()
	{
		return url;
	}
}
