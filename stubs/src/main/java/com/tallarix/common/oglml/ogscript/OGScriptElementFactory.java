// Plain stand-in for the OGLML engine's ogscript element factory: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * The "ogscript" tag and the static ogscript services of a context. An ogscript element with
 * handles="onload" (or no handles) runs its text once the context has loaded; any other handle is
 * given to the IOGScriptHandlerProcessor the context installed for it. The GPI, HTTP and VDCP
 * services are plain stand-ins that only keep what they are given.
 */
public class OGScriptElementFactory implements IStyledElementFactory
{
	/** Context attribute of a local GPIService. */
	public static final String KEY_GPI_SERVICE = "GPIService";
	/** Context attribute holding the port given to getLocalHttpService. */
	public static final String KEY_HTTP_PORT = "HttpTriggerPort";
	/** Context attribute holding the port given to getLocalVDCPService. */
	public static final String KEY_VDCP_PORT = "VDCPPort";

	private static final GPIService globalGPIService = new GPIService();

	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException
	{
		String script = element.getTextContent();
		String handles = element.hasAttribute("handles") ? BasicIDFixer.fix(element.getAttribute("handles"), context) : null;
		if (script == null || script.trim().isEmpty())
		{
			return new Component[0];
		}
		String name = element.hasAttribute("id") ? "ogscript " + element.getAttribute("id") : "ogscript";
		if (handles == null || handles.trim().isEmpty() || "onload".equals(handles.trim()))
		{
			addOnLoad(context, () -> evaluate(context, script, name, null, null));
			return new Component[0];
		}
		for (String handle : handles.split("[,;]"))
		{
			handle = handle.trim();
			IOGScriptHandlerProcessor processor = (context instanceof AbstractStyledElementContext)
					? ((AbstractStyledElementContext) context).getOGScriptHandlerProcessor(handle) : null;
			if (processor != null)
			{
				IOGScriptHandlerProcessor.HandleInstalled result = processor.attatchHandler(handle, script, element, context, null);
				if (result == IOGScriptHandlerProcessor.HandleInstalled.RUN_ON_LOAD)
				{
					addOnLoad(context, () -> evaluate(context, script, name, null, null));
				}
			}
		}
		return new Component[0];
	}

	/**
	 * Queues a runnable to run once the context has loaded: on the nearest context (this one or
	 * above) whose local "waitToLoad" is set, else on the top context, whose onloads run when its
	 * host reports the build complete.
	 */
	public static void addOnLoad(IStyledElementContext context, Runnable r)
	{
		if (r == null)
		{
			return;
		}
		IStyledElementContext target = context;
		for (IStyledElementContext c = context; c != null; c = c.getParentContext())
		{
			target = c;
			Object wait = c.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, AbstractStyledElementContext.KEY_WAIT_TO_LOAD);
			if (Boolean.TRUE.equals(wait) || "true".equals(wait))
			{
				break;
			}
		}
		if (target instanceof AbstractStyledElementContext)
		{
			((AbstractStyledElementContext) target).queueOnLoad(r);
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	/** The GPI service of the context (nearest "GPIService" attribute); with create, a new local one if none. */
	public static GPIService getLocalGPIService(IStyledElementContext context, boolean create)
	{
		return getLocalGPIService(context, create, false);
	}

	/** As getLocalGPIService(context, create); with global, the one service shared by all contexts. */
	public static GPIService getLocalGPIService(IStyledElementContext context, boolean create, boolean global)
	{
		if (global)
		{
			if (context != null)
			{
				context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, KEY_GPI_SERVICE, globalGPIService);
			}
			return globalGPIService;
		}
		if (context == null)
		{
			return create ? new GPIService() : null;
		}
		Object obj = context.getAttribute(KEY_GPI_SERVICE);
		if (obj instanceof GPIService)
		{
			return (GPIService) obj;
		}
		if (!create)
		{
			return null;
		}
		GPIService service = new GPIService();
		context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, KEY_GPI_SERVICE, service);
		return service;
	}

	/** Stand-in: keeps the port in the context attribute "HttpTriggerPort"; no server is started. */
	public static void getLocalHttpService(IStyledElementContext context, int port) throws IOException
	{
		if (context != null)
		{
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, KEY_HTTP_PORT, Integer.valueOf(port));
		}
	}

	/** Stand-in: keeps the port in the context attribute "VDCPPort"; no server is started. */
	public static void getLocalVDCPService(IStyledElementContext context, int port)
	{
		if (context != null)
		{
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, KEY_VDCP_PORT, Integer.valueOf(port));
		}
	}

	/**
	 * Runs a script in a new sub scope of the context, with "this" bound to thisObj (the scope when
	 * null) and "event" to the event. Errors are printed, reported to the debug listener and give null.
	 */
	public static Object evaluate(IStyledElementContext context, String script, String sourceName, Object thisObj, Object event)
	{
		if (script == null)
		{
			return null;
		}
		try
		{
			return ContextFactory.getGlobal().call(cx -> {
				ScriptableObject scope = new SimpleSubScope(context);
				ScriptableObject.putProperty(scope, "event", Context.javaToJS(event, scope));
				Scriptable thisScriptable;
				if (thisObj == null)
				{
					thisScriptable = scope;
				}
				else if (thisObj instanceof Scriptable)
				{
					thisScriptable = (Scriptable) thisObj;
				}
				else
				{
					thisScriptable = Context.toObject(thisObj, scope);
				}
				Function f = cx.compileFunction(scope, "function(){\n" + script + "\n}", sourceName != null ? sourceName : "ogscript", 0, null);
				return f.call(cx, scope, thisScriptable, Context.emptyArgs);
			});
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
			com.tallarix.common.oglml.debug.DebugReporterFactory.getShared().getDebugMessageListener().reportMessage("OGScript exception in " + (sourceName != null ? sourceName : "ogscript") + ": " + ex.getMessage());
			return null;
		}
	}
}
