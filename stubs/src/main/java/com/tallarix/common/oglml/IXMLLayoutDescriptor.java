// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/** A layout held as an XML element. */
public interface IXMLLayoutDescriptor extends ILayoutDescriptor
{
	/** The layout element, or null when the layout could not be read. */
	public Element getLayoutElement();
}
