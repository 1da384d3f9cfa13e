// Plain stand-in for the OGLML engine's ogscript handler interface: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Installs the script of an ogscript element for one handle (e.g. "onchange").
 */
public interface IOGScriptHandlerProcessor
{
	/** What attatchHandler did. */
	public enum HandleInstalled
	{
		NOT_HANDLED, HANDLED, RUN_ON_LOAD
	}

	public HandleInstalled attatchHandler(String handle, String script, Element element, IStyledElementContext context, Component comp);
}
