// Plain stand-in for the layout editor's editor of an existing element: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * The editor of an element already in the layout.
 */
public class ExistingElementOGLMLEditor extends AbstractOGLMLEditor
{
	private final Element existingElement;
	private final Component componentBeingEdited;

	public ExistingElementOGLMLEditor(ISelectionAcceptor acceptor, Element existingElement, Component componentBeingEdited)
	{
		super(acceptor);
		this.existingElement = existingElement;
		this.componentBeingEdited = componentBeingEdited;
	}

	public Element getExistingElement()
	{
		return existingElement;
	}

	public Component getComponentBeingEdited()
	{
		return componentBeingEdited;
	}
}
