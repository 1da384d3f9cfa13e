// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection;

import java.util.List;

/**
 * Finds frames on the network.
 */
public interface IConnectionFinder
{
	/**
	 * @param forceRefresh ask again instead of using remembered answers
	 * @return a new, modifiable list; the caller sorts it and removes from it
	 */
	List<ConnectionSettings> getConnections(boolean forceRefresh);
}
