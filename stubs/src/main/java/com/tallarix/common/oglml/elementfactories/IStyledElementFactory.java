// Plain stand-in for the OGLML engine's element factory interface: written from this project's callers.
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Turns one OGLML element into Swing components.
 */
public interface IStyledElementFactory
{
	/** The components for the element; null when this factory does not build it. */
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException;
}
