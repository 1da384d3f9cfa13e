// Plain stand-in for the OGLML engine's default element factory: written from this project's callers.
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dispatches on the tag name to the factories registered with setElementFactory (marking what they
 * return, see applyContainerAttributes). The shared instance (getDefault) builds any other tag,
 * but those the context's own factory registers, as a plain JPanel holding the components of its
 * child elements (a label as a JLabel showing its name), each built through the context's element factory; an element with a
 * "contexttype" gets its own context from the ContextFactoryRegistry first. Other instances return
 * null for tags they have no factory for, leaving the fallback to their caller.
 */
public class DefaultElementFactory implements IStyledElementFactory
{
	private static DefaultElementFactory defaultFactory;

	private final Map<String, IStyledElementFactory> factories = new ConcurrentHashMap<String, IStyledElementFactory>();

	public static synchronized DefaultElementFactory getDefault()
	{
		if (defaultFactory == null)
		{
			defaultFactory = new DefaultElementFactory();
			defaultFactory.setElementFactory("ogscript", new OGScriptElementFactory());
		}
		return defaultFactory;
	}

	/** Registers the factory for a tag; null removes it. */
	public void setElementFactory(String tag, IStyledElementFactory factory)
	{
		if (tag == null)
		{
			return;
		}
		if (factory == null)
		{
			factories.remove(tag);
		}
		else
		{
			factories.put(tag, factory);
		}
	}

	public IStyledElementFactory getElementFactory(String tag)
	{
		return tag != null ? factories.get(tag) : null;
	}

	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException
	{
		if (element == null || context == null)
		{
			return null;
		}
		IStyledElementFactory factory = factories.get(element.getTagName());
		if (factory != null && factory != this)
		{
			return applyContainerAttributes(element, context, factory.getStyledElement(element, context));
		}
		if (this != getDefault())
		{
			return null;
		}
		IStyledElementFactory own = context.getOglmlElementFactory();
		if (own != this && own instanceof DefaultElementFactory && ((DefaultElementFactory) own).getElementFactory(element.getTagName()) != null)
		{
			return null; // a tag the context's own factory registers is left to it
		}
		return applyContainerAttributes(element, context, new Component[] { createContainer(element, context) });
	}

	/** A JLabel for a label; else a JPanel with the components of the child elements, built in the element's own context if it defines one. */
	protected Component createContainer(Element element, IStyledElementContext context) throws OGLMLException
	{
		if ("label".equals(element.getTagName()))
		{
			return new JLabel(element.getAttribute("name"));
		}
		IStyledElementContext childContext = context;
		if (element.hasAttribute("contexttype"))
		{
			Object reg = context.getAttribute("contextFactoryRegistry");
			ContextFactoryRegistry registry = (reg instanceof ContextFactoryRegistry) ? (ContextFactoryRegistry) reg : ContextFactoryRegistry.getDefault();
			IStyledElementContext created = registry.createContext(context, element);
			if (created != null && created != context)
			{
				childContext = created;
				context.addElementToCleanUp(created);
			}
		}
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setOpaque(false);
		panel.setName(element.getTagName());
		panel.putClientProperty("populatedContext", childContext);
		panel.putClientProperty("XMLElement", element);
		IStyledElementFactory childFactory = childContext.getOglmlElementFactory();
		if (childFactory == null)
		{
			childFactory = this;
		}
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n instanceof Element)
			{
				Component[] comps = childFactory.getStyledElement((Element) n, childContext);
				if (comps != null)
				{
					for (Component c : comps)
					{
						if (c != null)
						{
							panel.add(c);
						}
					}
				}
			}
		}
		return panel;
	}

	/** Applies applyContainerAttributes to each component; null stays null. */
	protected Component[] applyContainerAttributes(Element element, IStyledElementContext context, Component[] comps)
	{
		if (comps == null)
		{
			return null;
		}
		for (int i = 0; i < comps.length; i++)
		{
			comps[i] = applyContainerAttributes(element, context, comps[i]);
		}
		return comps;
	}

	/**
	 * Marks the component with the client properties "XMLElement" and "populatedContext" (unless
	 * already set) and registers it in the context under its id: the "id" client property, or else
	 * the element's fixed "id" attribute when the component has no "skipid" property.
	 */
	protected Component applyContainerAttributes(Element element, IStyledElementContext context, Component comp)
	{
		return markComponent(element, context, comp);
	}

	static Component markComponent(Element element, IStyledElementContext context, Component comp)
	{
		if (!(comp instanceof JComponent) || element == null || context == null)
		{
			return comp;
		}
		JComponent jc = (JComponent) comp;
		if (jc.getClientProperty("XMLElement") == null)
		{
			jc.putClientProperty("XMLElement", element);
		}
		if (jc.getClientProperty("populatedContext") == null)
		{
			jc.putClientProperty("populatedContext", context);
		}
		Object id = jc.getClientProperty("id");
		if (id == null && element.hasAttribute("id") && jc.getClientProperty("skipid") == null)
		{
			id = BasicIDFixer.fix(element.getAttribute("id"), context);
		}
		if (id instanceof String && !((String) id).isEmpty())
		{
			context.putElementById((String) id, jc);
		}
		return comp;
	}
}
