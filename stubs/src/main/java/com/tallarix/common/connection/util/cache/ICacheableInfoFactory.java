// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;

/**
 * Hands out the cache entry for a URL.
 */
public interface ICacheableInfoFactory
{
	ICacheableInfo getCacheableInfo(String url) throws MalformedURLException;

	/** True when data for the URL is held. */
	boolean contains(String url);

	/** True when no data is held. */
	boolean isEmpty();
}
