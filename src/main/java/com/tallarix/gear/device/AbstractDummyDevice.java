/*
 * Implements a device whose params and external objects are declared in an XML element, looking
 * first under that element's "meta" child. The constructor gives each device its own
 * DummyGearFrame and loads params before doInitDevice runs. Param changes are written back into
 * the XML: updateBackingXML replaces one param element and save rebuilds the whole params block.
 * Either one marks the window's "dirty-data" attribute, so the context handles the actual saving.
 * Commands run script functions attached to command params. External objects come from a cache map
 * or are built on request from "eo" elements.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.editing.FunctionInformation;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Device built around an XML {@link Element}: its params are loaded from
 * and saved back to that element.
 */
public abstract class AbstractDummyDevice extends Device implements ISaveableDevice, IMustBeClosed
{
	public static Logger				logger					= LoggerFactory.getLogger(AbstractDummyDevice.class);

	/**
	 * User-data key set on the params element in processParams and cleared again in close.
	 */
	public static final String			KEY_PARAMS_PROCESSED	= "processed"; //$NON-NLS-1$
	/**
	 * Serves as the update notification thread and runs the deferred change notification from
	 * refreshAll.
	 */
	protected IQueueThread				threads					= new QueueThread("XML Device Param Changer", 1, true, 30000);
	protected IStyledElementContext		context;
	protected Element					contextElement;
	/**
	 * Lets updateBackingXML find and replace a param's live element; each entry is updated
	 * whenever its element is replaced.
	 */
	protected Map<ObjectID, Element>	paramElementMap			= new HashMap<ObjectID, Element>();
	protected Element					paramsElement			= null;
	protected boolean					widgetsChecked			= false;
	/**
	 * Raw "eo" elements keyed by their parsed oid, turned into objects only when getExternalObject
	 * asks for them.
	 */
	protected Map<Integer, Element>		eoElementMap			= new HashMap<>();
	protected Map<ObjectID, ExternalObject> externalObjects     = new HashMap<>();

	public AbstractDummyDevice(Element contextElement)
	{
		// Uses slot 1 on a new frame with empty settings; close later closes this frame along with
		// the device.
		super(1, new DummyGearFrame(new ConnectionSettings()));
		this.contextElement = contextElement;
		processParams(contextElement);
		doInitDevice();
	}

	@Override
	public boolean isNameReplaced()
	{
		return true;
	}
	@Override
	protected boolean reallyExecuteCommand(Command c)
	{
		// Runs only commands whose param carries both a script Function and its
		// FunctionInformation; otherwise it returns false so the command is not treated as
		// handled.
		Param<?> cp = getCommand(c.getCommandID());
		if (cp != null)
		{
			Object f = cp.getClientProperty("COMMAND_FUNCTION"); //$NON-NLS-1$
			Object fi = cp.getClientProperty("FUNCTION_INFORMATION"); //$NON-NLS-1$
			if (f instanceof Function && fi instanceof FunctionInformation)
			{
				final Function func = (Function) f;
				final FunctionInformation info = (FunctionInformation) fi;
				Object result = ContextFactory.getGlobal().call(new ContextAction()
				{

					public Object run(Context cx)
					{
						// Arguments are matched by name in the order the function declares them,
						// and names missing from the command become null. For example, declared
						// ["a","b"] with command values {b:2} gives [null, 2]. If either side is
						// empty, no arguments are passed.
						String[] arguments = info.getArguments();
						Object[] argsToUse = null;
						Map<String, Object> argValues = c.getArguments();
						if (arguments != null && arguments.length != 0 && argValues != null && argValues.size() != 0)
						{
							argsToUse = new Object[arguments.length];
							for (int i = 0; i < argsToUse.length; i++)
							{
								argsToUse[i] = argValues.get(arguments[i]);
							}
						} else
						{
							argsToUse = Context.emptyArgs;
						}
						// The function is called with a null this, and its result is unwrapped to
						// plain Java values before it reaches the listener.
						Object result = func.call(cx, func.getParentScope(), null, argsToUse);
						return JsonParserUtils.getDefault().unwrap(result);
					}
				});
				ICommandResponseListener cl = c.getListener();
				if (cl != null)
				{
					cl.responseRecieved(c, true, result);
				}
				return true;
			}
		}
		return false;
	}

	protected NodeList getDeviceConfigElement(String tagName)
	{
		NodeList childNodes = null;
		try
		{
			XPathFactory fact = XPathFactory.newInstance();
			XPath path = fact.newXPath();
			// Looks under "meta" first and falls back to direct children only when that finds
			// nothing; an XPath error leaves the result null.
			childNodes = (NodeList) path.evaluate("meta/" + tagName, contextElement, XPathConstants.NODESET);
			if (childNodes == null || childNodes.getLength() == 0)
			{
				childNodes = (NodeList) path.evaluate(tagName, contextElement, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException e)
		{
		}
		return childNodes;
	}

	protected void processParams(Element elem)
	{
		NodeList childNodes = getDeviceConfigElement("params");
		if (childNodes == null)
			return;
		Map<String, Constraint> constraintMap = new HashMap<>();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Element e = (Element) childNodes.item(i);
			// Only the first params block directly under contextElement or under its direct "meta"
			// child is used, and the loop returns after it.
			if (e.getParentNode() == contextElement || 
					(((Element) e.getParentNode()).getTagName().equals("meta") && e.getParentNode().getParentNode() == contextElement))
			{
				paramsElement = e;
				NodeDataTracker.getNodeDataTracker(e).setUserData(e, KEY_PARAMS_PROCESSED, Boolean.TRUE);

				NodeList paramNodes = e.getChildNodes();
				for (int j = 0; j < paramNodes.getLength(); j++)
				{
					Node paramNode = paramNodes.item(j);
					if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("param"))
					{
						// One constraint map is passed to every loadParam call in the block; a
						// param that loads as null gets no element mapping.
						Param<?> p = XMLDevice.loadParam(this, this, (Element) paramNode, constraintMap);
						if (p != null)
						{
							paramElementMap.put(p.getOid(), (Element) paramNode);
						}
					} else if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("eo"))
					{
						// "eo" entries inside the params block are also registered for lazy
						// external object loading.
						int oid = StringParseUtils.parseInt(((Element) paramNode).getAttribute("oid"));
						eoElementMap.put(oid, (Element) paramNode);
					}
				}
				return;
			}
		}
	}

	public abstract void requestParamChange(Param<?> param, int index, Object value) throws ParameterEncodingException;

	protected abstract void initDeviceWidgets();

	@Override
	public void close()
	{
		if (paramsElement != null)
		{
			// Clears the processed marker so the element no longer counts as processed once this
			// device is gone.
			NodeDataTracker.getNodeDataTracker(paramsElement).setUserData(paramsElement, KEY_PARAMS_PROCESSED, null);
		}
		if (!isClosed())
			super.close();
		// The frame is closed only when it is still open, so a second close does not close it
		// again.
		if(!getFrame().isClosed()) {
			getFrame().closeGearFrame(3);
		}
	}

	@Override public abstract void requestParamChange(Param<?> param, Object value) throws ParameterEncodingException;

	@Override
	public String getHardwareIdentifier()
	{
		return null;
	}

	public abstract void setOwnerContext(IStyledElementContext node);

	@Override
	public boolean rebuildParameter(ObjectID oid)
	{
		return true;
	}

	@Override
	public IQueueThread getUpdateNotificationThread()
	{
		return threads;
	}

	protected void updateBackingXML(Param<?> param)
	{
		Element paramElement = paramElementMap.get(param.getOid());
		// After save, mapped elements still point at the detached old block, so their parent no
		// longer matches paramsElement.
		if (paramElement != null && paramsElement != null && paramElement.getParentNode() != paramsElement)
		{
			// The params block was rewritten by save(), so write the whole block again.
			save();
			return;
		}
		boolean privateElement = false;
		// A param without a mapping can carry its own element in the "element" client property,
		// and that element is rewritten the same way.
		if (paramElement == null)
		{

			Object pElemObj = param.getClientProperty("element");
			if (pElemObj != null && pElemObj instanceof Element)
			{
				privateElement = true;
				paramElement = (Element) pElemObj;
			}
		}
		if (paramElement != null)
		{
			// A new element with the same tag is filled from the param and swapped into the old
			// one's place, so its position among siblings is kept.
			Element newParam = paramElement.getOwnerDocument().createElement(paramElement.getTagName());
			DeviceSaver.dumpParam(paramElement.getOwnerDocument(), newParam, param, false);
			paramElement.getParentNode().replaceChild(newParam, paramElement);
			if (privateElement)
			{
				param.putClientProperty("element", newParam);
			}
			// The map is pointed at the new element, which also registers a param that used a
			// private element.
			paramElementMap.put(param.getOid(), newParam);
		}
		// The window is marked dirty only when an element was actually rewritten.
		if (context != null && paramElement != null)
		{
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
		}
	}

	@Override
	public int getDataSafeEnabledState()
	{
		/*
		 * No data safety on these devices...
		 */
		return GearFrame.DS_CODE_UNAVAILABLE;
	}

	@Override
	public void refreshAll()
	{
		// reboot here only sends a change notification, so an IOException falls back to sending it
		// later on the queue thread with any error ignored.
		try
		{
			reboot();
		} catch (IOException e)
		{
			// The GUI still needs to update itself
			Runnable myRunnable = new Runnable()
			{
				public void run()
				{
					try
					{
						notifyDeviceChanged();
					} catch (Exception e2)
					{
					}
					;
				}
			};
			threads.invokeLater(myRunnable);
		}
	}

	@Override
	public boolean isInitialized()
	{
		return true;
	}

	@Override
	public void reboot() throws IOException
	{
		this.notifyDeviceChanged();
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public boolean save()
	{
		/*
		 * XML based dashboard uses the context's dirty tracker to handle its
		 * data saving.
		 */
		if (contextElement != null)
		{
			// Builds a fresh params block from the current param values; when contextElement is
			// null nothing is written and true is still returned.
			Element newParams = contextElement.getOwnerDocument().createElement("params");
			if (newParams != null)
			{
				DeviceSaver.dumpParams(newParams.getOwnerDocument(), newParams, getParams(), false);
			}
			if (paramsElement != null)
			{
				// An old block that has already been detached cannot be replaced, so save reports
				// failure and changes nothing.
				if (paramsElement.getParentNode() == null)
				{
					return false;
				}
				paramsElement.getParentNode().replaceChild(newParams, paramsElement);
			} else
			{
				Element metaNode = null;
				// getElementsByTagName searches all descendants, so only a "meta" that is a direct
				// child of contextElement is accepted.
				NodeList metaNodes = contextElement.getElementsByTagName("meta");
				if (metaNodes.getLength() != 0)
				{
					for (int i = 0; i < metaNodes.getLength(); i++)
					{
						if (metaNodes.item(i).getParentNode() == contextElement)
						{
							metaNode = (Element) metaNodes.item(i);
							break;
						}
					}
				}
				if (metaNode == null)
				{
					// When there is no such meta, one is created as the first child, and the new
					// params block goes first inside it.
					metaNode = contextElement.getOwnerDocument().createElement("meta");
					if (contextElement.hasChildNodes())
					{
						contextElement.insertBefore(metaNode, contextElement.getFirstChild());
					} else
					{
						contextElement.appendChild(metaNode);
					}
				}
				if (metaNode.hasChildNodes())
				{
					metaNode.insertBefore(newParams, metaNode.getFirstChild());
				} else
				{
					metaNode.appendChild(newParams);
				}
			}
			// Old map entries now point at elements outside this block, which sends the next
			// updateBackingXML call back through save.
			paramsElement = newParams;
			if (context != null)
			{
				// Mark the window's data dirty so it gets saved
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
			}
		}
		return true;
	}

	@Override
	public boolean markDirty()
	{
		/*
		 * XML based dashboard uses the context's dirty tracker to handle its
		 * data saving.
		 */
		return false;
	}

	@Override
	public boolean isSaveableRoot()
	{
		return true;
	}

	@Override
	public boolean isAutoSave()
	{
		return false;
	}

	@Override
	public String getNameOverride()
	{
		return getGridName(true);
	}

	@Override
	public String getLongName()
	{
		return getGridName(false);
	}

	private String getGridName(boolean getShortName)
	{
		StringBuffer sb = new StringBuffer("Params for "); //$NON-NLS-1$
		if (context == null)
		{
			if (getShortName)
				return super.getNameOverride();
			else
				return super.getLongName();
		}
		// Without a context or a "srcurl" URL, the base names are used. Otherwise a path such as
		// /a/b/main.grid gives "Params for main.grid" as the short name and "Params for
		// /a/b/main.grid" as the long one.
		URL url = (URL) context.getAttribute("srcurl"); //$NON-NLS-1$
		if (url == null)
		{
			if (getShortName)
				return super.getNameOverride();
			else
				return super.getLongName();
		}
		String name = url.getPath();
		if (getShortName)
		{

			int index = name.lastIndexOf('/');
			if (index >= 0)
			{

				name = name.substring(index + 1);
			}
		}
		sb.append(name);
		return sb.toString();
	}

	protected void processExternalObjects(Element elem)
	{
		// Reads only the "eo" entries of the first externalobjects block placed like the params
		// block.
		NodeList childNodes = getDeviceConfigElement("externalobjects");
		if (childNodes == null)
			return;
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Element e = (Element) childNodes.item(i);
			if (e.getParentNode() == contextElement || 
					(((Element) e.getParentNode()).getTagName().equals("meta") && e.getParentNode().getParentNode() == contextElement))
			{
				NodeList paramNodes = e.getChildNodes();
				for (int j = 0; j < paramNodes.getLength(); j++)
				{
					Node paramNode = paramNodes.item(j);
					if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("eo"))
					{
						int oid = StringParseUtils.parseInt(((Element) paramNode).getAttribute("oid"));
						eoElementMap.put(oid, (Element) paramNode);
					}
				}
				return;
			}
		}
	}

	public void removeExternalObject(ExternalObject eo)
	{
		this.removeExternalObject(eo.getOid()); 
	}

	/**
	 * Removes only the cached object; its "eo" element stays, so a later getExternalObject builds
	 * it again from the XML.
	 */
	public void removeExternalObject(ObjectID oid)
	{
		externalObjects.remove(oid);

	}

	public ExternalObject putExternalObject(ExternalObject eo)
	{
		if (eo != null)
		{
			externalObjects.put(eo.getOid(), eo);
		}
		return eo;
	}


	/**
	 * Builds the object through ExternalObjectCreator and returns it; nothing here adds it to
	 * externalObjects.
	 */
	public ExternalObject putExternalObject(int oid, String typeStr, URL data) throws IOException
	{
		return ExternalObjectCreator.getDefault().createExternalObject(oid, typeStr, data);
	}


	public ExternalObject putExternalObject(int oid, String typeStr, InputStream data) throws IOException
	{
		return ExternalObjectCreator.getDefault().createExternalObject(oid, typeStr, data);
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException
	{
		// Cached objects come first; the cache key is the ObjectID made from the int oid.
		ExternalObject eo = externalObjects.get(OIDUtils.getFrom(oid));
		if(eo != null)
		{
			return eo;
		}
		Element eoElement = eoElementMap.get(oid);
		if(eoElement != null)
		{
			try
			{
				String eoType = eoElement.getAttribute("type");
				if(eoElement.hasAttribute("url")) 
				{
					// The url attribute is resolved through the context, and a path that does not
					// resolve yields null.
					URL url = ContextUtils.getFromPath(context, eoElement.getAttribute("url"));
					if(url!= null)
					{
						return putExternalObject(oid, eoType, url);
					}
					else
					{
						return null;
					}
				}
				else if("base64".equals(eoElement.getAttribute("encoding")))
				{
					String content = eoElement.getTextContent();
					if (content == null || content.isEmpty())
					{
						return null;
					}
					InputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(content));
					// Boolean.valueOf treats only "true", in any case, as true, so a missing zip
					// attribute means plain base64.
					if (Boolean.valueOf(eoElement.getAttribute("zip")).booleanValue())
					{
						inputStream = new GZIPInputStream(inputStream);
					}
					return putExternalObject(oid, eoType, inputStream);
				}
				else
				{
					// An element with neither a url attribute nor base64 encoding yields null.
					return null;
				}
			} catch (IOException e)
			{
				// A read or decode IOException is logged and the method falls through to return
				// null.
				e.printStackTrace();
				logger.error("Error getting external object", e);
			}
		}
		return null;

	}

	@Override
	public ExternalObject getExternalObject(int oid) throws ExternalObjectException
	{ 
		// Delegates to the full overload with no caching and no refresh.
		return this.getExternalObject(oid, false, false);
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException
	{ 
		return this.getExternalObject(oid, storeInCache, false);
	}

}
