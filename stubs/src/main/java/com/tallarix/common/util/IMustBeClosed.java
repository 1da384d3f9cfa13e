// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

/** Something holding resources or listeners that its owner must release by calling close(). */
public interface IMustBeClosed
{
	public void close();
}
