// Plain stand-in for the layout editor's selection interface: written from this project's callers.
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The place in a layout the editor works on: its element, document, component and context.
 */
public interface ISelectionAcceptor
{
	/** Context attribute under which the editor keeps the acceptor of a context. */
	public static final String KEY_DROP_ACCEPTOR = "com.tallarix.common.graphnav.ui.ISelectionAcceptor.DropAcceptor";

	public IStyledElementContext getContext();

	public Element getElement();

	public Document getDocument();

	public Component getComponent();

	/** Marks the layout as changed. */
	public void markContextDirty();

	/** Makes the next rebuild rebuild everything. */
	public void makeNextRebuildComplete();

	public void triggerRebuild(boolean complete);
}
