/*
 * Loads widget descriptors from a file, a directory, a URL, a stream, an XML string or a DOM
 * element. It keeps the attributes read from each descriptor element. Every getDescriptors
 * overload ends in the Element overload, which builds one WidgetDescriptor per descriptor element;
 * each constructor then calls init to copy attributes into fields. A descriptor can then test
 * whether params in a context suit it, by struct type or by object type. It writes its resolved
 * URLs into a context, and looks up its config and params sections through XPath, caching the
 * results. addAttributesToEditor uses those sections to build an editor panel, and descriptors
 * sort by widget id and then by version.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.connection.util.VersionComparator;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext.AttributeScope;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.oglml.utils.ParserWithInput;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ParamStruct;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;

public class WidgetDescriptor implements Comparable<WidgetDescriptor>, ITagEditorProvider {
	/**
	 * A null or missing file gives null. A directory is scanned one level deep: only plain files
	 * whose name ends in ".widgetdescriptor" (any case) are parsed, and an IOException on one file
	 * is printed and skipped so the rest still load. A plain file is parsed with its URI as the
	 * source, and the stream is closed in finally even when parsing throws.
	 */
	public static WidgetDescriptor[] getDescriptors(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			ArrayList<WidgetDescriptor> ret = new ArrayList<WidgetDescriptor>();
			for(File f: file.listFiles()) {
				if (f.isDirectory() || !f.getName().toLowerCase().endsWith(".widgetdescriptor")) {
					continue;
				}
				try {
					WidgetDescriptor[] found = getDescriptors(f);
					if (found != null) {
						for (WidgetDescriptor d: found) {
							ret.add(d);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret.toArray(new WidgetDescriptor[ret.size()]);
		}
		InputStream is = new FileInputStream(file);
		try {
			return getDescriptors(file.toURI().toASCIIString(), is);
		} finally {
			is.close();
		}
	}
	
	public static WidgetDescriptor[] getDescriptors(URL url) throws IOException {
		InputStream is = url.openStream();
		try {
			return getDescriptors(url.toExternalForm(), is);
		} finally {
			is.close();
		}
	}
	
	public static WidgetDescriptor[] getDescriptors(String src, InputStream is) throws IOException {
		ParserWithInput pwi = ParserWithInput.getParserWithInput();
		// The raw stream is wrapped by EncPanelUtils before it is handed to the parser.
		LSInput input = pwi.createInput(EncPanelUtils.getDefault().initInputStream(is));
		Element dElement = pwi.getParser().parse(input).getDocumentElement();
		return getDescriptors(src, dElement);
	}
	
	/**
	 * Read in descriptors from a string
	 */
	public static WidgetDescriptor[] getDescriptors(String src, String xml) {
		ParserWithInput pwi = ParserWithInput.getParserWithInput();
		LSInput input = pwi.createInput(xml);
		Element dElement = pwi.getParser().parse(input).getDocumentElement();
		return getDescriptors(src, dElement);
	}
	
	/**
	 * When src is null, the root's baseurl attribute becomes the source. A root that is itself a
	 * widgetdescriptor gives a single result. Otherwise every widgetdescriptor element below it,
	 * at any depth, gives one descriptor, in document order.
	 */
	public static WidgetDescriptor[] getDescriptors(String src, Element dElement) {
		if (dElement != null && src == null && dElement.hasAttribute("baseurl")) {
			src = dElement.getAttribute("baseurl");
		}
		if ("widgetdescriptor".equals(dElement.getTagName())) {
			return new WidgetDescriptor[]{new WidgetDescriptor(src, dElement)};
		}
		NodeList nl = dElement.getElementsByTagName(WidgetElementFactory.TAG_NAME_WIDGET_DESCRIPTOR);
		WidgetDescriptor[] descs = new WidgetDescriptor[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i ++) {
			descs[i] = new WidgetDescriptor(src, (Element)nl.item(i));
		}
		return descs;
	}
	
	/**
	 * Created on the first non-null put, so it stays null for descriptors that never store a
	 * property.
	 */
	private Map<String, Object> properties;
	private String widgetID;
	private String name;
	private String objectType;
	private String structType;
	private boolean hidden;
	private boolean localOnly;
	
	private boolean cacheEnabled;
	private boolean inheritSrc;
	
	private String version;
	
	/**
	 * Location the descriptor was loaded from; src (the baseurl attribute or setSrc) is resolved
	 * against it in updateBaseURL and getIconURL.
	 */
	private String descriptorSrc;
	
	private String src;
	private Element descriptorXML;
	
	/**
	 * Filled by the first XPath lookup in the matching getter. A lookup that finds nothing leaves
	 * the field null, so the lookup runs again on the next call.
	 */
	private Element cachedXML;
	
	private Element cachedConfig;
	private Element cachedParams;
	
	public WidgetDescriptor(String src) {
		descriptorSrc = src;
	}
	
	public WidgetDescriptor(String src, InputStream is) {
		this(src);
		
		ParserWithInput pwi = ParserWithInput.getParserWithInput();
		LSInput input = pwi.createInput(is);
		Element descriptorXML = pwi.getParser().parse(input).getDocumentElement();

		init(descriptorXML);
	}
	
	public WidgetDescriptor(String src, Element descriptorXML) {
		this(src);
		init(descriptorXML);
	}
	
	/**
	 * A null key is ignored and a null value removes the key, so getProperty returns null both for
	 * an absent key and for a removed one.
	 */
	public void putProperty(String key, Object value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			if (properties != null) {
				this.properties.remove(key);
			}
		} else {
			if (properties == null) {
				properties = new HashMap<String, Object>();
			}
			properties.put(key, value);
		}
	}
	
	public Object getProperty(String key) {
		if (properties == null) {
			return null;
		}
		return properties.get(key);
	}
	
	protected void init(Element descriptorXML) {
		// baseurl is used only when no src has been set yet.
		if (descriptorXML != null && this.getSrc() == null && descriptorXML.hasAttribute("baseurl")) {
			this.src = descriptorXML.getAttribute("baseurl");
		}
		
		this.descriptorXML = descriptorXML;
		widgetID = descriptorXML.getAttribute("id");
		if (descriptorXML.hasAttribute("name")) {
			name = descriptorXML.getAttribute("name");
		} else {
			name = widgetID;
		}
		
		if (descriptorXML.hasAttribute("objecttype")) {
			objectType = descriptorXML.getAttribute("objecttype");
		}
		
		if (descriptorXML.hasAttribute("structtype")) {
			structType = descriptorXML.getAttribute("structtype");
		}
		
		// hidden, local and inheritsrc are true only for the exact text "true". Caching is on
		// unless the attribute is exactly "false", so a missing cache attribute leaves it enabled.
		hidden = "true".equals(descriptorXML.getAttribute("hidden"));
		
		localOnly = "true".equals(descriptorXML.getAttribute("local"));
		
		cacheEnabled = !"false".equals(descriptorXML.getAttribute("cache"));
		inheritSrc = "true".equals(descriptorXML.getAttribute("inheritsrc"));
		
		if (descriptorXML.hasAttribute("version")) {
			version = descriptorXML.getAttribute("version");
		} else {
			// Without a version attribute each load gets a fresh "0.0.0." string built from the
			// clock, so two unversioned loads of the same id still carry different versions.
			version = "0.0.0." + System.currentTimeMillis();
		}
	}
	
	public Param<?>[] getAvailableParams(IStyledElementContext ctx) {
		return getAvailableParams(ctx, false);
	}
	
	/**
	 * Searches the local param table of the context's owner first. It then searches the device's
	 * params, but only if a device is found and initialized. The LinkedHashSet drops duplicates
	 * and keeps local params ahead of device params. An OGLMLException ends the search and
	 * whatever was collected so far is returned.
	 */
	public Param<?>[] getAvailableParams(IStyledElementContext ctx, boolean returnOnFirst) {
		//Walk up & over contexts looking for any applicable params
		Set<Param<?>> retParams = new LinkedHashSet<Param<?>>();
		try {
			@SuppressWarnings("unchecked")
			HierarchyHashMap<ObjectID, Param<?>> localParamTable = ContextParamOwner.getLocalOwner(ctx).getLocalParamTable();
			if (localParamTable != null) {
				for(ObjectID id: localParamTable.getCombinedKeySet()) {
					Param<?> p = localParamTable.get(id);
					if (isCompatible(p)) {
						retParams.add(p);
						if (returnOnFirst) {
							break;
						}
					}
				}
			}
			// With returnOnFirst, the device is searched only when the local table gave nothing,
			// and each loop stops at its first compatible param.
			if (!returnOnFirst || retParams.isEmpty()) {
				Device d = new DeviceContextMatcher().getDevice(ctx);
				if (d != null && d.isInitialized()) {
					ParamTable pt = d.getParams();
					if (pt != null) {
						for(Param<?> p: pt) {
							if (isCompatible(p)) {
								retParams.add(p);
								if (returnOnFirst) {
									break;
								}
							}
						}
					}
				}
			}
		} catch (OGLMLException e) {
			//Ignored; whatever was collected so far is returned
		}
		return retParams.toArray(new Param[retParams.size()]);
	}
	
	/**
	 * Walk up & over contexts looking for any applicable params
	 */
	public boolean containsType(IStyledElementContext ctx) throws OGLMLException {
		Param<?>[] ps = getAvailableParams(ctx, true);
		if (ps != null && ps.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if the given param is compatible with the config params of this widget descriptor
	 */
	public boolean isCompatible(Param<?> p) {
		if (p == null) {
			return false;
		}
		//No struct type means any param is accepted
		if (getStructType() == null) {
			return true;
		}
		//Check by structType
		if (p != null && (p.getType() == Param.PARAM_MAP_PARAM || p.getType() == Param.PARAM_MAP_ARRAY_PARAM) && getStructType().equals(((ParamStruct)p).getStructType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks to see if any of the parameters available for the given context are compatible with this descriptor
	 */
	public boolean isCompatible(IStyledElementContext ctx, boolean allowGeneric) throws OGLMLException {
		//Checking by struct type is a simple case
		String structType = getStructType();
		// Unlike isCompatible(Param), an empty struct type counts as unset here and falls through
		// to the object-type test.
		if (structType != null && !structType.isEmpty()) {
			Param<?>[] ps = getAvailableParams(ctx, true);
			if (ps != null && ps.length > 0) {
				return true;
			}
			return false;
		}
		//Try by object type
		String objType = getObjectType();
		if (objType != null && !objType.isEmpty()) {
			IParamSource paramSource = DefaultParamSource.getParamSource();
			// The object type is compared with the first value of the context's product-name
			// param.
			Param<?> p = (Param<?>) paramSource.getParam(ctx, OIDUtils.getFrom(CommonOids.PRODUCT_NAME));
			//See if the name matches the objectType
			if (p != null && objType.equals(p.getValue(0))) {
				return true;
			} else {
				return false;
			}
		}
		// Reached only when neither a struct type nor an object type is set.
		return allowGeneric;
	}
	
	public String getWidgetID() {
		return widgetID;
	}

	/**
	 * Apply the base URL to the given context
	 */
	public void updateBaseURL(IStyledElementContext ctx) throws MalformedURLException {
		// Spaces become %20 before URL parsing. With both sources, src is resolved relative to
		// descriptorSrc: for example, "file:/a/b.widgetdescriptor" with "img/" gives
		// "file:/a/img/". srcurl is written only when inheritSrc is false, and widgeturl is
		// written whenever a URL is built.
		String src = getSrc();
		String descriptorSrc = getDescriptorSrc();
		if (src != null) {
			src = src.replace(" ", "%20");
		}
		if (descriptorSrc != null) {
			descriptorSrc = descriptorSrc.replace(" ", "%20");
		}
		if (src != null) {
			if (descriptorSrc != null) {
				src = src.replace(" ", "%20");
				URL url = new URL(new URL(descriptorSrc), src);
				if (!inheritSrc) {
					ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", url);
				}
				ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "widgeturl", url);
			} else if (src.indexOf(":/") > 0) {
				if (!inheritSrc) {
					ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", new URL(src));
				}
				ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "widgeturl", new URL(src));
			}
		} else {
			if (descriptorSrc != null) {
				if (!inheritSrc) {
					ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", new URL(descriptorSrc));
				}
				ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "widgeturl", new URL(descriptorSrc));
			}
		}
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public URL getIconURL() {
		// The icon attribute is resolved against the descriptor source. The result is null when
		// there is no source, no icon attribute, or a malformed URL.
		String descriptorSrc = getDescriptorSrc();
		if (descriptorSrc == null || !descriptorXML.hasAttribute("icon")) {
			return null;
		}
		descriptorSrc = descriptorSrc.replace(" ", "%20");
		
		String iconSrc = descriptorXML.getAttribute("icon");
		try {
			return new URL(new URL(descriptorSrc), iconSrc);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public void setWidgetID(String widgetID) {
		this.widgetID = widgetID;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getStructType() {
		return structType;
	}

	public void setStructType(String structType) {
		this.structType = structType;
	}

	public boolean isLocalOnly() {
		return localOnly;
	}

	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isInheritSrc() {
		return inheritSrc;
	}

	public void setInheritSrc(boolean inheritSrc) {
		this.inheritSrc = inheritSrc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDescriptorSrc() {
		return descriptorSrc;
	}

	public void setDescriptorSrc(String descSrc) {
		this.descriptorSrc = descSrc;
	}

	public Element getDescriptorXML() {
		return descriptorXML;
	}

	public void setDescriptorXML(Element descriptorXML) {
		this.descriptorXML = descriptorXML;
	}
	
	public Element getCachedXML() throws IOException {
		// Computed only when the descriptor has no src attribute, from its first oglml child. With
		// a src attribute, the result is whatever setCachedXML stored.
		if (cachedXML == null && !descriptorXML.hasAttribute("src")) {
			try {
				XPathFactory fact = XPathFactory.newInstance();
				XPath path = fact.newXPath();
				cachedXML = (Element)path.evaluate("oglml", descriptorXML, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				throw new IOException("Unable to find cached XML", e);
			}
		}
		return cachedXML;
	}

	public void setCachedXML(Element cachedXML) {
		this.cachedXML = cachedXML;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(WidgetDescriptor o) {
		// Sorts by widget id, and by version through VersionComparator when the ids are equal.
		int comp = getWidgetID().compareTo(o.getWidgetID());
		if (comp == 0) {
			return VersionComparator.getDefault().compare(getVersion(), o.getVersion());
		}
		return comp;
	}
	
	public Element getParams() {
		if (cachedParams == null) {
			try {
				XPathFactory fact = XPathFactory.newInstance();
				XPath path = fact.newXPath();
				// Takes the first config/params element. An XPath error is printed and gives null.
				cachedParams = (Element)path.evaluate("config/params", descriptorXML, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return cachedParams;
	}
	
	protected Element getConfigXML() {
		if (cachedConfig == null) {
			try {
				XPathFactory fact = XPathFactory.newInstance();
				XPath path = fact.newXPath();
				// Takes the first config/oglml element. An XPath error is printed and gives null.
				cachedConfig = (Element)path.evaluate("config/oglml", descriptorXML, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return cachedConfig;
	}
	
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		boolean useOglml = false;
		Element elem = getConfigXML();
		Element paramsElement = getParams();
		// Returns false when the descriptor has neither a config oglml section nor a params
		// section.
		if (elem == null && paramsElement == null) {
			return false;
		}
		if (elem != null) {
			useOglml = true;
			// The config is cloned so that rendering and editing never change the descriptor's own
			// DOM.
			elem = (Element) elem.cloneNode(true);
		} else {
			// With params only, an empty "device" element from the params document serves as the
			// dummy device's root.
			elem = paramsElement.getOwnerDocument().createElement("device");
		}
		
		final OpenGearContextFactory.DummyDevice dd = new OpenGearContextFactory.DummyDevice(elem);
		IStyledElementContext parent = null;
		if (editor.getAcceptor() != null) {
			parent = editor.getAcceptor().getContext();
		}
		final DevicePageContext dpc = new DevicePageContext(parent, dd, elem);
		// The dummy device is closed together with the page context that wraps it.
		dpc.addElementToCleanUp(new IMustBeClosed() {
			@Override
			public void close() {
				dd.close();
			}
		});
		
		String name = getName();
		if (name == null) {
			name = "Widget";
		}
		
		JPanel panel = editor.getComponentForCategory("Tag Attributes", name + " Configuration");
		Component[] comps = null;
		
		final WidgetParamHelper helper = new WidgetParamHelper(editor.getExistingElement());
		
		try {
			// The helper reads parameter definitions from the params element into the page
			// context. With oglml, waitToLoad is set before the components are built, and
			// runOnLoads runs only after every component has been added to the panel.
			Param<?>[] params = helper.initializeWidget(dpc, paramsElement);
			if (useOglml) {
				dpc.putAttribute(AttributeScope.SCOPE_LOCAL, "waitToLoad", true);
				comps = dpc.getOglmlElementFactory().getStyledElement(elem, dpc);
				for (Component c: comps) {
					ExistingElementOGLMLEditor.addParameter(panel, c.getName(), c, true, false);
				}
				dpc.runOnLoads(null);
			} else if (params != null) {
				ArrayList<Param<?>> onesToAdd = new ArrayList<Param<?>>(params.length);
				for(Param<?> p: params) {
					// Params whose config property e.show is exactly "false" are left out of the
					// simple editor.
					String editorShow = p.getConfigProperty("e.show");
					if (!"false".equals(editorShow)) {
						onesToAdd.add(p);
					}
				}
				helper.simpleAddParamsToEditor(editor, dpc, onesToAdd.toArray(new Param<?>[onesToAdd.size()]));
			}
		} catch (OGLMLException | ParamViewException e) {
			e.printStackTrace();
			dpc.close();
			return false;
		}
		// An oglml config that yields no components counts as nothing to edit.
		if (useOglml && (comps == null || comps.length == 0)) {
			dpc.close();
			return false;
		}
		//Make sure we close the context when the editor is done with it
		editor.addElementToCleanUp(new IMustBeClosed() {
			@Override
			public void close() {
				dpc.close();
			}
		});
		
		// When the editor replaces the element, the helper writes its current values into the
		// replacement; a null replacement passes through unchanged.
		editor.addReplacementFixer(new IReplacementFixer() {
			@Override
			public String getFixerID() {
				return null;
			}
			
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)
					throws OGLMLException {
				if (replacement == null) {
					return null;
				}
				helper.storeValuesTo(replacement);
				return replacement;
			}
		});
		
		return true;
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// True only when a config oglml section exists; a descriptor with only a params section
		// returns false here.
		if (getConfigXML() != null) {
			return true;
		}
		return false;
	}
}
