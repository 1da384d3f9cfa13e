/*
 * A Swing panel that instantiates a reusable widget from a WidgetDescriptor. init resolves the
 * descriptor from the widgetid attribute and then calls rebuild. rebuild closes the previous
 * widget context and creates a new one, publishes the widget, base OID and parameters into it, and
 * builds the body from the descriptor's cached XML or its src include, placing the first component
 * in the center. Scripts reach functions defined in that body through call. The panel registers
 * itself on its DOM element under "widget" and clears that entry on close.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;
import com.tallarix.common.oglml.elementfactories.IncludeReloadableContainer;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Element;

public class Widget extends JPanel implements IReloadableContainer, IMustBeClosed {
	
	/**
	 * Thrown by init when the widget ID is missing or empty, or when no registry has a descriptor
	 * for it.
	 */
	public static class WidgetException extends OGLMLException {
		
		private static final long serialVersionUID = 3181973096077521512L;

		public WidgetException() {
		}

		public WidgetException(String message, Throwable cause,
				Element badElement) {
			super(message, cause, badElement);
		}

		public WidgetException(String message, Throwable cause) {
			super(message, cause);
		}

		public WidgetException(String message) {
			super(message);
		}

		public WidgetException(Throwable cause) {
			super(cause);
		}
		
	}


	private static final long serialVersionUID = 4830761927598942345L;
	
	private IncludeReloadableContainer include;
	private Element widgetElement;
	private IStyledElementContext parentContext;
	/**
	 * Set from the contextid attribute; when present it is the parent of the widget context and
	 * the first registry searched.
	 */
	private IStyledElementContext altContext;
	/**
	 * Replaced by every rebuild, which closes the previous one first.
	 */
	private IStyledElementContext widgetContext;
	/**
	 * Read from the built component's "populatedContext" client property; call looks up script
	 * functions in its scope, and it is null when no body was built.
	 */
	private IStyledElementContext widgetComponentContext;
	private WidgetDescriptor descriptor;
	private String baseOID;
	
	private WidgetParamHelper widgetParamHelper = null;
	/**
	 * Created lazily on the first non-null put and discarded by every rebuild, so stored objects
	 * do not survive a rebuild.
	 */
	private Map<String, Object> objectMap;
	
	
	
	
	public Widget(Element widgetElement, IStyledElementContext parentContext) throws OGLMLException {
		if (widgetElement.hasAttribute("name")) {
			// If the id cannot be resolved to a non-null name, the panel keeps its default name.
			String name = BasicIDFixer.fix(widgetElement.getAttribute("name"),parentContext); // attempts to convert to variable or other
			if (name != null){
				setName(name);			
			}
		}
		this.widgetElement = widgetElement;
		this.parentContext = parentContext;
		// Records this panel on the element; close clears the entry. The constructor builds
		// nothing, and init must run before rebuild because rebuild uses the descriptor.
		NodeDataTracker.getNodeDataTracker(widgetElement).setUserData(widgetElement, "widget", this);
		setLayout(new BorderLayout());
	}
	
	
	
	/**
	 * Returns null before the first rebuild, or when the context has no local FullyQualifiedID
	 * attribute.
	 */
	public String getFullyQualifiedContextId() {
		if (widgetContext != null) {
			Object ret = widgetContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "FullyQualifiedID");
			if (ret != null) {
				return ret.toString();
			}
		}
		return null;
	}
	
	
	public String getElementId() {
		if (widgetElement.hasAttribute("id")) {
			return BasicIDFixer.fix(widgetElement.getAttribute("id"), parentContext);
		}
		return null;
	}



	public WidgetDescriptor getDescriptor() {
		return descriptor;
	}



	public String getWidgetId() {
		if (widgetElement.hasAttribute("widgetid")) {
			return BasicIDFixer.fix(widgetElement.getAttribute("widgetid"), parentContext);
		}
		return null;
	}
	
	/**
	 * Stores an object under a key that this widget can use for anything it wants.
	 * Can be a Swing component.
	 * 
	 * Useful if you need a direct reference to something you created for some other
	 * purpose. Passing a null value removes the entry.
	 * 
	 * @param key
	 * @param val
	 */
	public void putObject(String key, Object val){
		if (key == null){
			return;
		}
		if (objectMap == null && val != null){
			objectMap = new HashMap<String, Object>();
		}
		if (val == null){
			if (objectMap != null){
				objectMap.remove(key);
			}
		} else { 
			objectMap.put(key, val);
		}
	}
	
	public Object getObject(String key){
		if (key == null || objectMap == null){
			return null;
		}
		return objectMap.get(key);
	}
	

	
	public String getBaseOid(){
		return baseOID;
	}
	
	
	
	
	/**
	 * The path is resolved against the context's widgeturl URL, so a relative path is taken from
	 * that URL's directory. It returns null when the context is missing or closed, or when
	 * widgeturl is not a URL.
	 */
	public String getWidgetRelativeURL(String path) throws MalformedURLException,
			URISyntaxException {
		if (widgetContext != null && !widgetContext.isClosed()){
			Object urlObj = widgetContext.getAttribute("widgeturl");
			if (urlObj instanceof URL){
				URL url = (URL)urlObj;
				return new URL(url, path).toURI().toASCIIString().replace(" ", "%20");
			}
		}
		return null;
	
	}



	public void setBaseOid(String baseOID) {
		// Without a live context the raw value is kept unresolved, and the next rebuild publishes
		// it as is; with one, it is resolved against the parent context and republished.
		this.baseOID = baseOID;
		if (widgetContext != null && !widgetContext.isClosed()){
			this.baseOID = BasicIDFixer.fix(baseOID,parentContext);
			widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "baseOID", this.baseOID, true);
		}
	}




	public ParamScriptable getConfigParam(final Object oid, int index) {
		// Returns null when there is no OID or the widget context is missing or closed; otherwise
		// the OID is converted and looked up through the default param source.
		if (oid == null || (widgetContext == null || widgetContext.isClosed())){
			return null;
		}
		ObjectID realOid = OIDUtils.getFrom(oid);
		Param<?> p = DefaultParamSource.getParamSource().getParam(widgetContext, realOid);
		return new ParamScriptable(widgetContext, p, index);
	}

	
	public Object call(final String method, final Object argsObj) {
		return ContextFactory.getGlobal().call(new ContextAction() {
			public Object run(Context cx) {
				Object[] realArgs = null;
				Object myArgs = argsObj;
				// A script-wrapped value is unwrapped first. An Object[] becomes the argument list
				// and anything else, null included, becomes a single argument, so call("f", 5)
				// invokes f(5).
				if (argsObj instanceof Wrapper) {
					myArgs = ((Wrapper)myArgs).unwrap();
				}
				if (myArgs instanceof Object[]) {
					realArgs = (Object[])myArgs;
				} else {
					realArgs = new Object[]{myArgs};
				}
				IStyledElementContext contextWithinWidget = widgetComponentContext;
				// The function is looked up in the scope of the built body's context, not the
				// widget context. A missing context, scope or function, or a thrown exception,
				// gives null.
				if (contextWithinWidget == null || contextWithinWidget.isClosed()) {
					return null;
				}
				try {
					ScriptableObject scope = contextWithinWidget.getContextScope();
					if (scope == null) {
						return null;
					}
					Object myMethod = ScriptableObject.getProperty(scope, method);
					if (!(myMethod instanceof Function)) {
						return null;
					}
					return ((Function)myMethod).call(cx, scope, null, realArgs);
					
					
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		});
	}
	
	public void init() throws OGLMLException {
		altContext = null;
		// contextid is resolved to a context root through a ContextMatcher, and that root becomes
		// the alternate parent.
		if (widgetElement.hasAttribute("contextid")) {
			ContextMatcher contextMatcher = new ContextMatcher("opengear");
			altContext = contextMatcher.getRoot(parentContext, BasicIDFixer.fix(widgetElement.getAttribute("contextid"),parentContext));
		}
		String widgetID = BasicIDFixer.fix( widgetElement.getAttribute("widgetid"),parentContext);
		if (widgetID == null || widgetID.isEmpty()) {
			throw new WidgetException("No widget ID");
		}
		// Lookup order is the alternate context's local registry, then the parent context's local
		// registry, then the shared global registry. A miss in the alternate registry still falls
		// through to the other two.
		WidgetDescriptor desc = null;
		if (altContext != null) {
			WidgetRegistry reg = (WidgetRegistry)altContext.getAttribute("com.tallarix.gear.LocalWidgetRegistry");
			if (reg != null) {
				desc = reg.getWidgetDescriptor(widgetID);
			}
		} 
		
		if (desc == null) {
			WidgetRegistry reg = (WidgetRegistry)parentContext.getAttribute("com.tallarix.gear.LocalWidgetRegistry");
			if (reg != null) {
				desc = reg.getWidgetDescriptor(widgetID);
			}
			if (desc == null) {
				desc = GlobalWidgetRegistry.getSharedRegistry().getWidgetDescriptor(widgetID);	
			} 
		}
		
		if (desc == null) {
			throw new WidgetException ("Unable to locate descriptor for widget " + widgetID);
		}
		descriptor = desc;
		// A baseoid attribute replaces any value set earlier through setBaseOid.
		if (widgetElement.hasAttribute("baseoid")) {
			this.baseOID = BasicIDFixer.fix(widgetElement.getAttribute("baseoid"),parentContext);
		}
		rebuild(null);
	}
	
	public Object getParentObject() {
		return getParent();
	}
	private void findContext(Component comp) {
		// Reset first, so a component without the property cannot leave a stale context from an
		// earlier build.
		widgetComponentContext = null;
		if (comp instanceof JComponent) {
			Object myContext = ((JComponent) comp ).getClientProperty("populatedContext");
			if (myContext instanceof IStyledElementContext){
				widgetComponentContext = (IStyledElementContext)myContext;
			}
		}
		
	}
	
	@Override
	public boolean rebuild(RebuildEvent evt) throws OGLMLException {
		if (widgetContext != null) {
			widgetContext.close();
		}
		if (getComponentCount() > 0) {
			removeAll();
		}
		// A registry stored on the parent context is used when present; otherwise the default
		// registry is.
		Object factoryReg = parentContext.getAttribute("contextFactoryRegistry");
		if (!(factoryReg instanceof ContextFactoryRegistry)){
			factoryReg = ContextFactoryRegistry.getDefault();
		}
		objectMap = null;
		widgetContext = ((ContextFactoryRegistry)factoryReg).createContext(altContext != null ? altContext : parentContext, widgetElement);
		// If the registry creates no context while an alternate context exists, a placeholder
		// context carrying the alternate context's ID is used instead.
		if (widgetContext == null && altContext != null) {
			widgetContext = new PlaceholderContext(parentContext,altContext.getContextID(), widgetElement, null);
		}	
		if (widgetContext instanceof AbstractStyledElementContext) {
			((AbstractStyledElementContext) widgetContext).setIdRoot(true);
		}
		
		
		
		
		try {
			descriptor.updateBaseURL(widgetContext);
		} catch (MalformedURLException e1) {
			throw new OGLMLException(e1);
		}
		// The panel itself is published so code inside the widget can reach it through the
		// context.
		widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "widget", this);
		if (baseOID != null) {
			widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);
		}
		
		try {
			// A new helper is made per rebuild, so parameter values are taken from the element
			// again each time.
			widgetParamHelper = new WidgetParamHelper(widgetElement);
			widgetParamHelper.initializeWidget(widgetContext, descriptor.getParams());
			Element elem = descriptor.getCachedXML();
			if (elem != null) {
				// An absent widgetroot attribute reads as an empty string, so the flag is set
				// unless the attribute is exactly "false".
				if (!"false".equals(elem.getAttribute("widgetroot"))) {
					widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "WidgetRootContainer", Boolean.TRUE);
				}
				// The factory gets an imported or deep-cloned copy, so building never alters the
				// descriptor's cached element.
				if (elem.getOwnerDocument() != widgetElement.getOwnerDocument()) {
					elem = (Element) widgetElement.getOwnerDocument().importNode(elem, true);			
				} else {
					elem = (Element) elem.cloneNode(true);
				}
				Component[] comp = widgetContext.getOglmlElementFactory().getStyledElement(elem, widgetContext);
				if (comp != null && comp.length > 0) {
					findContext(comp[0]);
					add(comp[0], BorderLayout.CENTER);
				} else {
					widgetComponentContext = null;
				}
			} else if (descriptor.getSrc() != null) {
				// The previous include is closed before it is replaced with one loaded from the
				// descriptor's src.
				if (include != null) {
					include.close();
				}
				include = new IncludeReloadableContainer(widgetElement, widgetContext, descriptor.getSrc());
				include.rebuild(evt);
				// Only the first component is added; any others are ignored.
				Component[] comp = include.getComponents();
				if (comp != null && comp.length > 0) {
					findContext(comp[0]);
					add(comp[0], BorderLayout.CENTER);
				} else {
					widgetComponentContext = null;
				}
			} else {
				// With neither cached XML nor src, the panel stays empty.
				widgetComponentContext = null;
			}
		} catch (IOException e) {
			throw new OGLMLException(e);
		}
		repaint();
		return true;
	}

	@Override
	public void close() {
		// The include and the widget context are closed, and the element's back-reference is cleared.
		if (include != null) {
			include.close();
		}
		if (widgetContext != null && !widgetContext.isClosed()) {
			widgetContext.close();
		}
		NodeDataTracker.getNodeDataTracker(widgetElement).setUserData(widgetElement, "widget", null);
	}
	
}
