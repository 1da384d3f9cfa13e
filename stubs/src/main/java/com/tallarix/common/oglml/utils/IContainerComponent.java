// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.awt.Component;

/** A compound component that names the sub-components styling and listeners apply to. */
public interface IContainerComponent
{
	public Component[] getSubComponents();
}
