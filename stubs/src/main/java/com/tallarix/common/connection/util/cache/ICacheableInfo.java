// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.io.IOException;

/**
 * One cached resource.
 */
public interface ICacheableInfo
{
	/** As attemptConnection(true). */
	ConnectionInfo attemptConnection() throws IOException;

	/**
	 * Fetches the resource (or confirms the held copy is current).
	 *
	 * @param useCacheIfConnectFails answer with the held copy when the fetch fails
	 * @return the data, or null when there is none
	 */
	ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException;

	/** Forgets the held copy. */
	void clearCache();

	/** When set, a held copy is returned without fetching. */
	boolean isForceCache();

	void setForceCache(boolean forceCache);

	/** A sticky entry keeps its copy when its cache is cleared without "all". */
	boolean isSticky();

	void setSticky(boolean sticky);
}
