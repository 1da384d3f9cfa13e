// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.utils.XMLUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A layout read from a URL the first time its element is asked for. The URL is fetched through the
 * cache factory when one is given (which also knows device URLs such as eo://), else opened
 * directly. A URL base may be given to resolve a relative URL. The document element carries the
 * source URL as user data "srcurl".
 */
public class URLLayoutDescriptor implements IXMLLayoutDescriptor
{
	private static final Logger cat = LoggerFactory.getLogger(URLLayoutDescriptor.class);

	private final String url;
	private final Object base;
	private final ICacheableInfoFactory cache;
	private Element layoutElement;
	private boolean loaded = false;

	public URLLayoutDescriptor(String url, Object base, ICacheableInfoFactory cache)
	{
		this.url = url;
		this.base = base;
		this.cache = cache;
	}

	public String getURL()
	{
		return url;
	}

	public synchronized boolean isInitialized()
	{
		return layoutElement != null;
	}

	public synchronized Element getLayoutElement()
	{
		if (!loaded)
		{
			loaded = true;
			layoutElement = load();
		}
		return layoutElement;
	}

	/** Forgets the loaded layout so the next request reads it again. */
	public synchronized void reset()
	{
		loaded = false;
		layoutElement = null;
	}

	private Element load()
	{
		if (url == null)
		{
			return null;
		}
		URL sourceURL = null;
		try
		{
			sourceURL = (base instanceof URL) ? new URL((URL)base, url) : new URL(url);
		}
		catch (MalformedURLException ex)
		{
			// a device URL with no URL handler; the cache still knows how to fetch it
		}
		String fetch = sourceURL != null ? sourceURL.toExternalForm() : url;
		InputStream in = null;
		try
		{
			if (cache != null)
			{
				ICacheableInfo info = cache.getCacheableInfo(fetch);
				ConnectionInfo ci = info != null ? info.attemptConnection() : null;
				in = ci != null ? ci.getInputStream() : null;
			}
			else if (sourceURL != null)
			{
				in = sourceURL.openStream();
			}
			if (in == null)
			{
				return null;
			}
			Document doc = XMLUtils.getSecuredDocumentBuilder().parse(in);
			Element elem = doc.getDocumentElement();
			if (elem != null && sourceURL != null)
			{
				elem.setUserData("srcurl", sourceURL, null);
			}
			return elem;
		}
		catch (Exception ex)
		{
			cat.warn("Unable to read layout from " + fetch + ": " + ex.getMessage());
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}
}
