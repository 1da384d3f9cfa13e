// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

/**
 * Tree model that can hide the nodes not matching a search text.
 */
public interface ICanBeTextFiltered
{
	/**
	 * @param filterText the text to match; null or empty shows everything
	 */
	void applyFilter(String filterText);
}
