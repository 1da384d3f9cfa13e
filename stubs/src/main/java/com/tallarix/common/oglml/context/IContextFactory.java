// Plain stand-in for the OGLML engine's context factory interface: written from this project's callers.
package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * Makes the context for elements of one "contexttype".
 */
public interface IContextFactory
{
	/** The new context below the parent, or null if none can be made. */
	public IStyledElementContext createContext(IStyledElementContext parent, Element contextElement);

	/** Display name of the context type. */
	public String getName(String type);

	/** Display description of one data source of this type. */
	public String getDescription(IStyledElementContext parent, String type, String objectID);

	public void close();
}
