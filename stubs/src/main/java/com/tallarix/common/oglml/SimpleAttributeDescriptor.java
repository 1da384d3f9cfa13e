// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** A plain attribute descriptor holding its five values. */
public class SimpleAttributeDescriptor implements IAttributeDescriptor
{
	private final String attributeID;
	private final String name;
	private final Object defaultValue;
	private final String attributeClass;
	private final String category;

	public SimpleAttributeDescriptor(String attributeID, String name, Object defaultValue, String attributeClass, String category)
	{
		this.attributeID = attributeID;
		this.name = name;
		this.defaultValue = defaultValue;
		this.attributeClass = attributeClass;
		this.category = category;
	}

	public String getAttributeID()
	{
		return attributeID;
	}

	public String getName()
	{
		return name;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public String getAttributeClass()
	{
		return attributeClass;
	}

	public String getCategory()
	{
		return category;
	}

	@Override
	public String toString()
	{
		return name != null ? name : attributeID;
	}
}
