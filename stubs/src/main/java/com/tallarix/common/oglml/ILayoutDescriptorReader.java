// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import java.io.IOException;

/** Reads layout descriptors from some source. */
public interface ILayoutDescriptorReader
{
	/** Reads the descriptor from the reader's own source. */
	public ILayoutDescriptor getLayoutDescriptor() throws IOException;

	/** A descriptor for the layout held in the external object with this id. */
	public ILayoutDescriptor getLayoutDescriptor(int externalID) throws IOException;

	/** A descriptor for the layout at this URL (or the XML text itself). */
	public ILayoutDescriptor getLayoutDescriptor(String url) throws IOException;

	/** The part of the descriptor with this element id; the whole descriptor for no id. */
	public ILayoutDescriptor getLayoutDescriptor(String id, ILayoutDescriptor descriptor);
}
