// Plain stand-in for the OGLML engine's context factory registry: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.OGLMLException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Hands an element with a "contexttype" attribute to the IContextFactory registered for that type.
 * Factories are registered with registerContextFactory, or found by class name: the system
 * property "com.tallarix.common.oglml.contextfactory.TYPE" names the class for TYPE, and a few
 * known types have a default class name. Such classes need a public no-argument constructor and
 * are made once, on first use.
 */
public class ContextFactoryRegistry
{
	/** Prefix of the system properties that name a factory class per type. */
	public static final String PROPERTY_PREFIX = "com.tallarix.common.oglml.contextfactory.";

	/** Factory classes looked up by name when nothing else is registered for the type. */
	private static final Map<String, String> KNOWN_FACTORY_CLASSES = new HashMap<String, String>();
	static
	{
		KNOWN_FACTORY_CLASSES.put("opengear", "com.tallarix.gear.dashlight.contexts.OpenGearContextFactory");
	}

	private static ContextFactoryRegistry defaultRegistry;

	private final Map<String, IContextFactory> factories = new LinkedHashMap<String, IContextFactory>();

	public static synchronized ContextFactoryRegistry getDefault() throws OGLMLException
	{
		if (defaultRegistry == null)
		{
			defaultRegistry = new ContextFactoryRegistry();
		}
		return defaultRegistry;
	}

	public synchronized void registerContextFactory(String type, IContextFactory factory)
	{
		if (factory == null)
		{
			factories.remove(type);
		}
		else
		{
			factories.put(type, factory);
		}
	}

	/** The factory for a type, loading it by class name if needed; null if there is none. */
	public synchronized IContextFactory getContextFactory(String type) throws OGLMLException
	{
		if (type == null || type.isEmpty())
		{
			return null;
		}
		IContextFactory factory = factories.get(type);
		if (factory != null)
		{
			return factory;
		}
		String className = System.getProperty(PROPERTY_PREFIX + type, KNOWN_FACTORY_CLASSES.get(type));
		if (className == null)
		{
			return null;
		}
		try
		{
			Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
			if (!(obj instanceof IContextFactory))
			{
				throw new OGLMLException(className + " is not an IContextFactory");
			}
			factory = (IContextFactory) obj;
		}
		catch (ReflectiveOperationException | LinkageError ex)
		{
			throw new OGLMLException("Unable to load the context factory for " + type, ex);
		}
		factories.put(type, factory);
		return factory;
	}

	/** The types with a factory registered or loaded so far. */
	public synchronized String[] getRegisteredTypes()
	{
		return factories.keySet().toArray(new String[0]);
	}

	/**
	 * Without a "contexttype" the parent's sub context for the element. With one, the context made
	 * by that type's factory; when no factory exists for the type, a PlaceholderContext. Null when
	 * the parent is missing or closed, or when the factory makes none.
	 */
	public IStyledElementContext createContext(IStyledElementContext parent, Element element) throws OGLMLException
	{
		if (parent == null || parent.isClosed())
		{
			return null;
		}
		String type = element != null ? element.getAttribute("contexttype") : null;
		if (type == null || type.isEmpty())
		{
			return parent.createSubContext(element);
		}
		IContextFactory factory = getContextFactory(type);
		if (factory == null)
		{
			return new PlaceholderContext(parent, element.hasAttribute("objectid") ? element.getAttribute("objectid") : null, element, null);
		}
		return factory.createContext(parent, element);
	}

	/** Closes every factory made so far. */
	public synchronized void close()
	{
		for (IContextFactory f : factories.values())
		{
			try
			{
				f.close();
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
