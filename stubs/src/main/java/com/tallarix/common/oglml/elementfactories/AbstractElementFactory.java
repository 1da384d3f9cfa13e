// Plain stand-in for the OGLML engine's element factory base: written from this project's callers.
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Base for element factories: marking built components with their element and context, and
 * applying the element's "style".
 */
public abstract class AbstractElementFactory implements IStyledElementFactory
{
	/** A GPI listener that is closed with its context. */
	public abstract static class CloseableGPIListener implements IMustBeClosed
	{
		public abstract void gpiNotify(GPIEvent e);
	}

	/** Marks the component (client properties "XMLElement", "populatedContext", id registration) and returns it. */
	protected Component applyContainerAttributes(Element element, IStyledElementContext context, Component comp) throws OGLMLException
	{
		return DefaultElementFactory.markComponent(element, context, comp);
	}

	/** Applies the element's fixed "style" attribute through the context's control formatter. */
	protected void fixComponentStyle(Element element, IStyledElementContext context, Component comp) throws OGLMLException
	{
		if (comp == null || element == null || context == null || !element.hasAttribute("style"))
		{
			return;
		}
		String style = BasicIDFixer.fix(element.getAttribute("style"), context);
		ControlFormatter formatter = context.getControlFormatter();
		if (style != null && !style.isEmpty() && formatter != null)
		{
			formatter.formatControl("<" + style + ">", comp);
		}
	}

	protected void fixComponentStyle(Element element, IStyledElementContext context, Component[] comps) throws OGLMLException
	{
		if (comps == null)
		{
			return;
		}
		for (Component c : comps)
		{
			fixComponentStyle(element, context, c);
		}
	}

	/**
	 * Makes the component selectable as a whole in the layout editor: it is marked with its
	 * element and context like any built container.
	 */
	protected void checkLasso(Element element, IStyledElementContext context, Component comp) throws OGLMLException
	{
		if (comp instanceof JComponent)
		{
			JComponent jc = (JComponent) comp;
			if (jc.getClientProperty("XMLElement") == null)
			{
				jc.putClientProperty("XMLElement", element);
			}
			if (jc.getClientProperty("populatedContext") == null)
			{
				jc.putClientProperty("populatedContext", context);
			}
		}
	}
}
