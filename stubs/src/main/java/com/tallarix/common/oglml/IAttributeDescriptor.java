// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/**
 * Describes one attribute an editor can offer. The class string names the value type, optionally
 * followed by ":min:max" for numbers (e.g. "int:0x0:0xFFFF").
 */
public interface IAttributeDescriptor
{
	public static final String CLASS_STRING = "string";
	public static final String CLASS_BOOLEAN = "boolean";
	public static final String CLASS_INT = "int";

	public String getAttributeID();

	public String getName();

	public Object getDefaultValue();

	public String getAttributeClass();

	public String getCategory();
}
