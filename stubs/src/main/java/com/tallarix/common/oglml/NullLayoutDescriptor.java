// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** Stands for "no layout". */
public class NullLayoutDescriptor implements ILayoutDescriptor
{
	public NullLayoutDescriptor()
	{
	}
}
