// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

/**
 * The choice type of the parameter constraints (int choices and string-to-string choices). It is an
 * oglml NamedChoice, so constraint choices go straight into the oglml choice widgets.
 */
public class NamedChoice extends com.tallarix.common.oglml.utils.NamedChoice
{
	private static final long serialVersionUID = 1L;

	public NamedChoice(int value, String name)
	{
		super(Integer.valueOf(value), name);
	}

	public NamedChoice(String value, String name)
	{
		super(value, name);
	}
}
