// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/** Raised when a layout element cannot be built, or the engine cannot do what it was asked. */
public class OGLMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The layout element that caused the error, if known. */
	private final transient Element badElement;

	public OGLMLException()
	{
		this.badElement = null;
	}

	public OGLMLException(String message)
	{
		super(message);
		this.badElement = null;
	}

	public OGLMLException(Throwable cause)
	{
		super(cause);
		this.badElement = null;
	}

	public OGLMLException(String message, Throwable cause)
	{
		super(message, cause);
		this.badElement = null;
	}

	public OGLMLException(String message, Throwable cause, Element badElement)
	{
		super(message, cause);
		this.badElement = badElement;
	}

	public Element getBadElement()
	{
		return badElement;
	}
}
