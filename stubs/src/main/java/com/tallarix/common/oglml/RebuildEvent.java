// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import java.util.EventObject;

/** Asks a reloadable container to rebuild; the source is the object whose change caused it. */
public class RebuildEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public RebuildEvent(Object source)
	{
		super(source);
	}
}
