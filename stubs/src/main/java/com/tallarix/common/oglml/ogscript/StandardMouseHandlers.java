// Plain stand-in for the OGLML engine's script handlers: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.Component;

/**
 * Makes the runnables behind script handlers of components.
 */
public class StandardMouseHandlers
{
	private StandardMouseHandlers()
	{
	}

	/**
	 * A runnable that runs the script in the context with "this" bound to the component; null for
	 * a blank script.
	 *
	 * @param helper not used by this stand-in
	 */
	public static ScriptRunnable createRunnable(IStyledElementContext context, Component component, String script, Object helper, String name)
	{
		if (script == null || script.trim().isEmpty())
		{
			return null;
		}
		return new ScriptRunnable(context, component, script, name);
	}
}
