// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import java.awt.Component;
import java.util.Collection;

/** Finds the Swing components that stand for an element (for example one found by id). */
public interface IComponentCollector
{
	/** Adds to the collector the components that stand for comp. */
	public void collectComponents(Object comp, Collection<Component> collector);
}
