// Replacement for the maker's lnf library, which cannot be had: written from this project's callers.
package com.tallarix.common.lnf.util;

import java.io.Serializable;

/** A serializable holder for a drag-and-drop payload; readers unwrap the public field. */
public class SerializableWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Object wrapped;

	public SerializableWrapper(Object wrapped)
	{
		this.wrapped = wrapped;
	}
}
