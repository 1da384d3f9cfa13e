// Plain stand-in for the OGLML engine's task queue: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * The tasks of one element (e.g. the task children of a param), run in order as ogscript with
 * "this" bound to the caller's object (a Scriptable, or a Java object that is wrapped) and "event" to the triggering event.
 */
public class OGScriptTaskQueue
{
	private static class Task
	{
		final IStyledElementContext context;
		final Element element;

		Task(IStyledElementContext context, Element element)
		{
			this.context = context;
			this.element = element;
		}
	}

	private final String name;
	private final Object owner;
	private final Object data;
	private final List<Task> tasks = new ArrayList<Task>();

	/**
	 * @param name a name for the queue used in script errors; may be null
	 * @param owner kept for the caller; may be null
	 * @param data kept for the caller; may be null
	 */
	public OGScriptTaskQueue(String name, Object owner, Object data)
	{
		this.name = name;
		this.owner = owner;
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public Object getOwner()
	{
		return owner;
	}

	public Object getData()
	{
		return data;
	}

	public synchronized void addTask(IStyledElementContext context, Element task)
	{
		if (task != null)
		{
			tasks.add(new Task(context, task));
		}
	}

	public synchronized int getTaskCount()
	{
		return tasks.size();
	}

	/**
	 * Runs every task's text. The tasks run on the calling thread when onUIThread is true (the
	 * caller is on the UI thread), else they are posted to the UI thread.
	 */
	public void executeTasks(IStyledElementContext context, GPIEvent event, Object thisObj, boolean onUIThread)
	{
		final List<Task> toRun;
		synchronized (this)
		{
			toRun = new ArrayList<Task>(tasks);
		}
		Runnable r = () -> {
			for (Task t : toRun)
			{
				IStyledElementContext ctx = t.context != null ? t.context : context;
				if (ctx != null && ctx.isClosed())
				{
					continue;
				}
				String script = t.element.getTextContent();
				if (script != null && !script.trim().isEmpty())
				{
					OGScriptElementFactory.evaluate(ctx, script, name != null ? name : "task", thisObj, event);
				}
			}
		};
		if (onUIThread || SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}
}
