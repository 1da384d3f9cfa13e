// Plain stand-in for the OGLML engine's ogscript global factory interface: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * Makes the object behind an ogscript global (e.g. "params") for one context.
 */
public interface IOGScriptObjectFactory
{
	public Object createGlobalObject(String name, IStyledElementContext context);

	/** Templates and palettes for the script editor; may be null. */
	public Object getGlobalScriptTemplates(String name, IStyledElementContext context);
}
