// Plain stand-in for the OGLML engine's ogscript scope: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * A top-level Rhino scope with the standard objects. Built for a context, it also sees that
 * context's ogscript globals (the context scope is its prototype).
 */
public class OGScriptScope extends ScriptableObject
{
	private static final long serialVersionUID = 1L;

	private final transient IStyledElementContext context;

	public OGScriptScope(IStyledElementContext context)
	{
		this.context = context;
		ContextFactory.getGlobal().call(cx -> cx.initStandardObjects(this));
		if (context != null)
		{
			ScriptableObject ctxScope = context.getContextScope();
			if (ctxScope != null && ctxScope != this)
			{
				setPrototype(ctxScope);
			}
		}
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	@Override
	public String getClassName()
	{
		return "OGScriptScope";
	}

	/** Makes a Java object visible to scripts of this scope under a name. */
	public void putGlobal(String name, Object value)
	{
		ContextFactory.getGlobal().call(cx -> {
			ScriptableObject.putProperty(this, name, Context.javaToJS(value, this));
			return null;
		});
	}
}
