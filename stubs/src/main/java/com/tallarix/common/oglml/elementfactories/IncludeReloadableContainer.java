// Plain stand-in for the OGLML engine's include container: written from this project's callers.
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the OGLML document found at a URL in a sub context of its own, and builds it again on
 * rebuild. A relative source is resolved against the context's "srcurl" URL, else as a file. The
 * built components replace the previous ones in their Swing parent. Registered in the context
 * under the element's id.
 */
public class IncludeReloadableContainer implements IReloadableContainer, IMustBeClosed
{
	private final Element element;
	private final IStyledElementContext context;
	private final String src;
	private final String id;
	private IStyledElementContext includeContext;
	private Component[] components = new Component[0];
	private boolean closed = false;

	public IncludeReloadableContainer(Element element, IStyledElementContext context, String src) throws OGLMLException
	{
		if (context == null)
		{
			throw new OGLMLException("No context for include");
		}
		this.element = element;
		this.context = context;
		this.src = src;
		String fixedID = null;
		if (element != null && element.hasAttribute("id"))
		{
			fixedID = BasicIDFixer.fix(element.getAttribute("id"), context);
		}
		this.id = fixedID;
		if (id != null && !id.isEmpty())
		{
			context.putElementById(id, this);
		}
		context.addElementToCleanUp(this);
	}

	/** The components of the last build. */
	public Component[] getComponents() throws OGLMLException
	{
		return components.clone();
	}

	public String getSrc()
	{
		return src;
	}

	public Object getParentObject()
	{
		return context;
	}

	/** Loads and builds the source again; the previous sub context is closed. */
	public synchronized boolean rebuild(RebuildEvent evt) throws OGLMLException
	{
		if (closed || context.isClosed())
		{
			return false;
		}
		URL url = resolve();
		Element root;
		try (InputStream in = url.openStream())
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in, url.toExternalForm());
			root = doc.getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new OGLMLException("Unable to load " + url, ex, element);
		}
		if (includeContext != null)
		{
			includeContext.close();
		}
		includeContext = context.createSubContext(root);
		includeContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "srcurl", url);
		Component[] built = includeContext.getOglmlElementFactory().getStyledElement(root, includeContext);
		if (built == null)
		{
			built = new Component[0];
		}
		replaceInParent(components, built);
		components = built;
		return true;
	}

	private void replaceInParent(Component[] oldComps, Component[] newComps)
	{
		if (oldComps.length == 0 || oldComps[0] == null || oldComps[0].getParent() == null)
		{
			return;
		}
		Container parent = oldComps[0].getParent();
		int index = -1;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			if (parent.getComponent(i) == oldComps[0])
			{
				index = i;
				break;
			}
		}
		for (Component c : oldComps)
		{
			if (c != null && c.getParent() == parent)
			{
				parent.remove(c);
			}
		}
		for (Component c : newComps)
		{
			if (index < 0 || index > parent.getComponentCount())
			{
				parent.add(c);
			}
			else
			{
				parent.add(c, index++);
			}
		}
		parent.revalidate();
		parent.repaint();
	}

	private URL resolve() throws OGLMLException
	{
		String path = BasicIDFixer.fix(src, context);
		if (path == null || path.isEmpty())
		{
			throw new OGLMLException("No source to include", null, element);
		}
		try
		{
			Object base = context.getAttribute("srcurl");
			if (base instanceof URL)
			{
				return new URL((URL) base, path);
			}
			if (path.indexOf(":/") > 1)
			{
				return new URL(path);
			}
			return new File(path).toURI().toURL();
		}
		catch (MalformedURLException ex)
		{
			throw new OGLMLException("Bad include source " + path, ex, element);
		}
	}

	/** Closes the sub context and removes the id registration. */
	public synchronized void close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		if (includeContext != null)
		{
			includeContext.close();
			includeContext = null;
		}
		if (id != null && !id.isEmpty())
		{
			context.removeElementById(id, this);
		}
	}
}
