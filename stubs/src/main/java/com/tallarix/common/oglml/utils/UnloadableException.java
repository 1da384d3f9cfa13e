// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

/** Raised when an unloadable page cannot be unloaded or reloaded. */
public class UnloadableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnloadableException()
	{
	}

	public UnloadableException(String message)
	{
		super(message);
	}

	public UnloadableException(Throwable cause)
	{
		super(cause);
	}

	public UnloadableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
