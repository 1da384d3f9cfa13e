// Plain stand-in for the OGLML engine's container work queue: written from this project's callers.
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Work run on the UI thread after the building of a context tree. While a tree is paused (e.g.
 * subscriptions being made in the background) its work is held back; the pause count is kept in
 * the window attribute "OnLoadCount". Resuming the last pause posts the held work in order.
 */
public class OGLMLContainerWorkQueue
{
	/** A piece of queued work. */
	public interface OGLMLWork extends Runnable
	{
	}

	private static class QueueState
	{
		int pauses = 0;
		final List<Runnable> held = new ArrayList<Runnable>();
	}

	private static final Map<IStyledElementContext, QueueState> states = new WeakHashMap<IStyledElementContext, QueueState>();

	private OGLMLContainerWorkQueue()
	{
	}

	private static IStyledElementContext top(IStyledElementContext ctx)
	{
		IStyledElementContext t = ctx;
		while (t.getParentContext() != null)
		{
			t = t.getParentContext();
		}
		return t;
	}

	private static QueueState state(IStyledElementContext top)
	{
		QueueState s = states.get(top);
		if (s == null)
		{
			s = new QueueState();
			states.put(top, s);
		}
		return s;
	}

	/**
	 * Runs the work on the UI thread after what is queued there now, or holds it while the tree is
	 * paused. With runLater false, work asked for on the UI thread of an unpaused tree runs at once.
	 */
	public static void invokeLast(IStyledElementContext context, OGLMLWork work, boolean runLater)
	{
		if (work == null)
		{
			return;
		}
		if (context != null)
		{
			synchronized (states)
			{
				QueueState s = state(top(context));
				if (s.pauses > 0)
				{
					s.held.add(work);
					return;
				}
			}
		}
		if (!runLater && SwingUtilities.isEventDispatchThread())
		{
			work.run();
		}
		else
		{
			SwingUtilities.invokeLater(work);
		}
	}

	public static void pauseExecution(IStyledElementContext context) throws OGLMLException
	{
		if (context == null)
		{
			throw new OGLMLException("No context to pause");
		}
		IStyledElementContext top = top(context);
		int count;
		synchronized (states)
		{
			count = ++state(top).pauses;
		}
		top.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "OnLoadCount", Integer.valueOf(count));
	}

	public static void resumeExecution(IStyledElementContext context)
	{
		if (context == null)
		{
			return;
		}
		IStyledElementContext top = top(context);
		List<Runnable> toRun = null;
		int count;
		synchronized (states)
		{
			QueueState s = state(top);
			if (s.pauses > 0)
			{
				s.pauses--;
			}
			count = s.pauses;
			if (count == 0)
			{
				toRun = new ArrayList<Runnable>(s.held);
				s.held.clear();
			}
		}
		top.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "OnLoadCount", Integer.valueOf(count));
		if (toRun != null)
		{
			for (Runnable r : toRun)
			{
				SwingUtilities.invokeLater(r);
			}
		}
	}
}
