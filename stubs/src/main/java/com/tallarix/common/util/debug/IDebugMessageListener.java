// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util.debug;

/** Receives debug text. */
public interface IDebugMessageListener
{
	public void reportMessage(String message);
}
