// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** Offers descriptors for the attributes (or format prefixes) it understands. */
public interface IAttributeDescriptorProvider
{
	public String[] getAttributeIDs();

	/** The descriptor for the attribute, or null if unknown. */
	public IAttributeDescriptor getDescriptor(String attributeID);
}
