// Plain stand-in for the OGLML engine's ogscript sub scope: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.ScriptableObject;

/**
 * A scope for one script run: its own variables, everything else looked up in the parent scope
 * (its prototype).
 */
public class SimpleSubScope extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	/** A sub scope of the context's scope. */
	public SimpleSubScope(IStyledElementContext context)
	{
		this(context != null ? context.getContextScope() : new OGScriptScope(null));
	}

	public SimpleSubScope(ScriptableObject parent)
	{
		if (parent != null)
		{
			setPrototype(parent);
		}
		setParentScope(null);
	}

	@Override
	public String getClassName()
	{
		return "SimpleSubScope";
	}
}
