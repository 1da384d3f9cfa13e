// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.net.URL;

/**
 * Tells a cache when it must answer from its stored copy instead of fetching.
 */
public interface IURLCacheControl
{
	boolean forceCache(URL url);
}
