// Plain stand-in for the OGLML engine's script runnable: written from this project's callers.
package com.tallarix.common.oglml.ogscript.scripts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;

import java.awt.Component;

/**
 * Runs one handler script. The caller sets event before each run; scripts see it as "event" and
 * the component as "this".
 */
public class ScriptRunnable implements Runnable
{
	/** The event of the current run (e.g. an ActionEvent). */
	public Object event;

	private final IStyledElementContext context;
	private final Component component;
	private final String script;
	private final String name;

	public ScriptRunnable(IStyledElementContext context, Component component, String script, String name)
	{
		this.context = context;
		this.component = component;
		this.script = script;
		this.name = name;
	}

	public String getScript()
	{
		return script;
	}

	public void run()
	{
		if (context != null && context.isClosed())
		{
			return;
		}
		OGScriptElementFactory.evaluate(context, script, name, component, event);
	}
}
