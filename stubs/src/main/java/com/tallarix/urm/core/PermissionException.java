// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core;

/** Thrown when the active user lacks the permission an action needs. */
public class PermissionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PermissionException(String message)
	{
		super(message);
	}
}
