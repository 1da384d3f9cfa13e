// Plain stand-in for the OGLML engine's base context: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * Base context: local attributes with lookup through the parents, named scopes, an id registry,
 * product roots, a clean-up list, rebuild and onload routing on the UI thread, selection
 * persistence, an exclusion stack and a Rhino scope. Subclasses override what they share with
 * their parent.
 */
public abstract class AbstractStyledElementContext implements IStyledElementContext, IParentStyledElementContext
{
	/** Local attribute holding the ogscript globals map (name to object or IOGScriptObjectFactory). */
	public static final String KEY_OGSCRIPT_GLOBALS = "ogscriptGlobals";
	/** Local attribute holding the ogscript handler processors map (handle to processor). */
	public static final String KEY_OGSCRIPT_HANDLERS = "ogscriptHandlerProcessors";
	/** Local attribute holding the queued onload runnables (a List of Runnable). */
	public static final String KEY_ONLOAD = "OnLoad";
	/** Local attribute that makes onloads wait until runOnLoads is called on this context. */
	public static final String KEY_WAIT_TO_LOAD = "waitToLoad";

	private final IStyledElementContext parent;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, IPropertyMap<String, Object>> namedScopes = new LinkedHashMap<String, IPropertyMap<String, Object>>();
	private final Map<String, List<Object>> idMap = new HashMap<String, List<Object>>();
	private final List<Object> cleanUp = new ArrayList<Object>();
	private final List<IStyledElementContext> subContexts = new CopyOnWriteArrayList<IStyledElementContext>();
	private final Map<String, List<PropertyChangeListener>> listeners = new HashMap<String, List<PropertyChangeListener>>();
	private final Map<String, ISelectionPersists> selectionPersists = new LinkedHashMap<String, ISelectionPersists>();
	private ISelectionInfo nonUISelection;
	private IExclusionStack exclusionStack;
	private ControlFormatter controlFormatter;
	private ScriptableObject contextScope;
	private volatile boolean closed = false;
	private boolean idRoot = false;
	private boolean productRoot = false;
	private boolean onLoadsDone = false;

	/** True while the context is closed as part of a rebuild. */
	protected boolean isRebuilding = false;

	public AbstractStyledElementContext()
	{
		this(null);
	}

	public AbstractStyledElementContext(IStyledElementContext parent)
	{
		this.parent = parent;
		if (parent instanceof IParentStyledElementContext)
		{
			((IParentStyledElementContext) parent).registerSubContext(this);
		}
	}

	// ------------------------------------------------------------------ attributes

	public Object getAttribute(String name)
	{
		return getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, name);
	}

	/**
	 * Local lookup checks the local attributes, then the values of the named scopes of this
	 * context. The parent lookup asks the parent with getAttribute(name).
	 */
	public Object getAttribute(int fetchScope, String name)
	{
		if (fetchScope != FetchScope.FETCH_SCOPE_PARENT_ONLY)
		{
			Object obj = getLocalAttribute(name);
			if (obj != null || fetchScope == FetchScope.FETCH_SCOPE_LOCAL_ONLY)
			{
				return obj;
			}
		}
		IStyledElementContext p = getParentContext();
		return p != null ? p.getAttribute(name) : null;
	}

	private Object getLocalAttribute(String name)
	{
		synchronized (attributes)
		{
			Object obj = attributes.get(name);
			if (obj != null)
			{
				return obj;
			}
		}
		synchronized (namedScopes)
		{
			for (IPropertyMap<String, Object> scope : namedScopes.values())
			{
				Object obj = scope.get(name);
				if (obj != null)
				{
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * SCOPE_WINDOW stores on the top context of the tree, any other scope on this context. A null
	 * value removes the attribute. Returns the previous value.
	 */
	public Object putAttribute(int scope, String name, Object value)
	{
		if (scope == AttributeScope.SCOPE_WINDOW)
		{
			IStyledElementContext top = getTopContext();
			if (top != this)
			{
				return top.putAttribute(AttributeScope.SCOPE_LOCAL, name, value);
			}
		}
		synchronized (attributes)
		{
			if (value == null)
			{
				return attributes.remove(name);
			}
			return attributes.put(name, value);
		}
	}

	/** As putAttribute; with notifyListeners the property listeners of the storing context are told. */
	public void putAttribute(int scope, String name, Object value, boolean notifyListeners)
	{
		Object old = putAttribute(scope, name, value);
		if (notifyListeners)
		{
			IStyledElementContext target = (scope == AttributeScope.SCOPE_WINDOW) ? getTopContext() : this;
			if (target instanceof AbstractStyledElementContext)
			{
				((AbstractStyledElementContext) target).firePropertyChange(name, old, value);
			}
		}
	}

	/** The top of the tree (the window's context). */
	protected IStyledElementContext getTopContext()
	{
		IStyledElementContext top = this;
		while (top.getParentContext() != null)
		{
			top = top.getParentContext();
		}
		return top;
	}

	/** Creates (or returns the existing) named scope on this context; SCOPE_WINDOW creates it on the top context. */
	public IPropertyMap<String, Object> createNamedScope(int scope, String scopeName)
	{
		if (scope == AttributeScope.SCOPE_WINDOW)
		{
			IStyledElementContext top = getTopContext();
			if (top != this && top instanceof AbstractStyledElementContext)
			{
				return ((AbstractStyledElementContext) top).createNamedScope(AttributeScope.SCOPE_LOCAL, scopeName);
			}
		}
		synchronized (namedScopes)
		{
			IPropertyMap<String, Object> map = namedScopes.get(scopeName);
			if (map == null)
			{
				map = new NamedScope();
				namedScopes.put(scopeName, map);
			}
			return map;
		}
	}

	/** The nearest named scope of that name, here or above; null if there is none. */
	public IPropertyMap<String, Object> getNamedScope(String scopeName)
	{
		synchronized (namedScopes)
		{
			IPropertyMap<String, Object> map = namedScopes.get(scopeName);
			if (map != null)
			{
				return map;
			}
		}
		IStyledElementContext p = getParentContext();
		return p != null ? p.getNamedScope(scopeName) : null;
	}

	public Object getNamedScopeAttribute(String scopeName, String name)
	{
		IPropertyMap<String, Object> map = getNamedScope(scopeName);
		return map != null ? map.get(name) : null;
	}

	public void putNamedScopeAttribute(String scopeName, String name, Object value) throws OGLMLException
	{
		IPropertyMap<String, Object> map = getNamedScope(scopeName);
		if (map == null)
		{
			throw new OGLMLException("No scope named " + scopeName);
		}
		if (value == null)
		{
			map.remove(name);
		}
		else
		{
			map.put(name, value);
		}
	}

	/** Names of the named scopes held by this context. */
	protected Set<String> getNamedScopeNames()
	{
		synchronized (namedScopes)
		{
			return new LinkedHashSet<String>(namedScopes.keySet());
		}
	}

	private static class NamedScope extends java.util.concurrent.ConcurrentHashMap<String, Object> implements IPropertyMap<String, Object>
	{
		private static final long serialVersionUID = 1L;
	}

	// ------------------------------------------------------------------ property change

	public void addPropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (listener == null)
		{
			return;
		}
		synchronized (listeners)
		{
			List<PropertyChangeListener> l = listeners.get(property);
			if (l == null)
			{
				l = new CopyOnWriteArrayList<PropertyChangeListener>();
				listeners.put(property, l);
			}
			l.add(listener);
		}
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		synchronized (listeners)
		{
			List<PropertyChangeListener> l = listeners.get(property);
			if (l != null)
			{
				l.remove(listener);
			}
		}
	}

	/** Tells the listeners of that property (and those registered for null, i.e. all) of a change; always fires. */
	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		List<PropertyChangeListener> all = new ArrayList<PropertyChangeListener>();
		synchronized (listeners)
		{
			List<PropertyChangeListener> l = listeners.get(property);
			if (l != null)
			{
				all.addAll(l);
			}
			if (property != null && listeners.get(null) != null)
			{
				all.addAll(listeners.get(null));
			}
		}
		if (all.isEmpty())
		{
			return;
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (PropertyChangeListener l : all)
		{
			l.propertyChange(evt);
		}
	}

	// ------------------------------------------------------------------ tree

	public IStyledElementContext getParentContext()
	{
		return parent;
	}

	/** A plain child context that shares everything with this one but its local attributes. */
	public IStyledElementContext createSubContext(Element element)
	{
		SubContext sub = new SubContext(this);
		if (element != null)
		{
			sub.putAttribute(AttributeScope.SCOPE_LOCAL, KEY_XML_ELEMENT, element);
		}
		return sub;
	}

	/** The local "ContextID" attribute. */
	public String getContextID()
	{
		Object id = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextID");
		return id != null ? id.toString() : null;
	}

	public void registerSubContext(IStyledElementContext subContext)
	{
		if (subContext != null && subContext != this && !subContexts.contains(subContext))
		{
			subContexts.add(subContext);
		}
	}

	public void unregisterSubContext(IStyledElementContext subContext)
	{
		subContexts.remove(subContext);
	}

	/** The contexts registered below this one. */
	public IStyledElementContext[] getSubContexts()
	{
		return subContexts.toArray(new IStyledElementContext[0]);
	}

	// ------------------------------------------------------------------ product roots

	public void setProductRoot(boolean productRoot)
	{
		this.productRoot = productRoot;
	}

	public boolean isProductRoot()
	{
		return productRoot && (this instanceof IProductRootContext);
	}

	/** Overridden by product roots. */
	public String getRootObjectType()
	{
		return null;
	}

	/**
	 * The product types of this root: the names of its named scopes and the "contexttype" of the
	 * element that defined it. Empty for a context that is not a product root.
	 */
	public Set<String> getProductTypes()
	{
		Set<String> types = new LinkedHashSet<String>();
		if (!isProductRoot())
		{
			return types;
		}
		types.addAll(getNamedScopeNames());
		Object elem = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_XML_ELEMENT);
		if (elem instanceof Element && ((Element) elem).hasAttribute("contexttype"))
		{
			types.add(((Element) elem).getAttribute("contexttype"));
		}
		return types;
	}

	/** The product roots of that type (any type for null) at and below this context. */
	public IProductRootContext[] getProductRoots(String productType)
	{
		return ProductRootManager.getRootsBelow(this, productType, true);
	}

	/** The product types of the roots at and above this context. */
	public String[] getActiveProductTypes()
	{
		Set<String> types = new LinkedHashSet<String>();
		for (IStyledElementContext c = this; c != null; c = c.getParentContext())
		{
			types.addAll(ProductRootManager.getProductTypes(c));
		}
		return types.toArray(new String[types.size()]);
	}

	public boolean isProductTypeActive(String productType)
	{
		for (String t : getActiveProductTypes())
		{
			if (t.equals(productType))
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ ids

	/** True when ids are registered on this context rather than passed to the parent. */
	public boolean isIdRoot(String id)
	{
		return idRoot || productRoot || getParentContext() == null;
	}

	public void setIdRoot(boolean idRoot) throws OGLMLException
	{
		this.idRoot = idRoot;
	}

	public Collection<Object> getElementsById(String id)
	{
		if (!isIdRoot(id))
		{
			return getParentContext().getElementsById(id);
		}
		synchronized (idMap)
		{
			List<Object> l = idMap.get(id);
			return (l == null || l.isEmpty()) ? null : new ArrayList<Object>(l);
		}
	}

	public void putElementById(String id, Object obj)
	{
		if (id == null || obj == null)
		{
			return;
		}
		if (!isIdRoot(id))
		{
			getParentContext().putElementById(id, obj);
			return;
		}
		synchronized (idMap)
		{
			List<Object> l = idMap.get(id);
			if (l == null)
			{
				l = new ArrayList<Object>();
				idMap.put(id, l);
			}
			if (!l.contains(obj))
			{
				l.add(obj);
			}
		}
	}

	public void removeElementById(String id, Object obj)
	{
		if (id == null)
		{
			return;
		}
		if (!isIdRoot(id))
		{
			getParentContext().removeElementById(id, obj);
			return;
		}
		synchronized (idMap)
		{
			List<Object> l = idMap.get(id);
			if (l != null)
			{
				l.remove(obj);
				if (l.isEmpty())
				{
					idMap.remove(id);
				}
			}
		}
	}

	// ------------------------------------------------------------------ engine hooks

	public IStyledElementFactory getOglmlElementFactory()
	{
		IStyledElementContext p = getParentContext();
		return p != null ? p.getOglmlElementFactory() : DefaultElementFactory.getDefault();
	}

	public ControlFormatter getControlFormatter()
	{
		IStyledElementContext p = getParentContext();
		if (p != null)
		{
			return p.getControlFormatter();
		}
		if (controlFormatter == null)
		{
			controlFormatter = ControlFormatter.createForContext(null, this);
		}
		return controlFormatter;
	}

	public IExclusionStack getExclusionStack()
	{
		IStyledElementContext p = getParentContext();
		if (p != null)
		{
			return p.getExclusionStack();
		}
		synchronized (this)
		{
			if (exclusionStack == null)
			{
				exclusionStack = new SimpleExclusionStack();
			}
			return exclusionStack;
		}
	}

	public IReloadableContainer getRootContainer()
	{
		IStyledElementContext p = getParentContext();
		return p != null ? p.getRootContainer() : null;
	}

	public IRevealListener getRootRevealListener()
	{
		IStyledElementContext p = getParentContext();
		return p != null ? p.getRootRevealListener() : null;
	}

	// ------------------------------------------------------------------ ogscript

	/**
	 * Collects the ogscript globals and handler processors through the install hooks and keeps
	 * them as the local attributes "ogscriptGlobals" and "ogscriptHandlerProcessors".
	 */
	public void initOGScript()
	{
		Map<String, Object> globals = new LinkedHashMap<String, Object>();
		installOGScriptGlobals(globals);
		putAttribute(AttributeScope.SCOPE_LOCAL, KEY_OGSCRIPT_GLOBALS, globals);
		Map<String, IOGScriptHandlerProcessor> processors = new LinkedHashMap<String, IOGScriptHandlerProcessor>();
		installOGScriptHandlerProcessors(processors);
		putAttribute(AttributeScope.SCOPE_LOCAL, KEY_OGSCRIPT_HANDLERS, processors);
		synchronized (this)
		{
			contextScope = null;
		}
	}

	/** Hook: add the ogscript globals of this context (objects or IOGScriptObjectFactory). */
	protected void installOGScriptGlobals(Map<String, Object> globalsMap)
	{
	}

	/** Hook: add the handler processors of this context, keyed by handle name (e.g. "onchange"). */
	protected void installOGScriptHandlerProcessors(Map<String, IOGScriptHandlerProcessor> processorMap)
	{
	}

	/** The handler processor for a handle name, here or above; null if none. */
	@SuppressWarnings("unchecked")
	public IOGScriptHandlerProcessor getOGScriptHandlerProcessor(String handle)
	{
		for (IStyledElementContext c = this; c != null; c = c.getParentContext())
		{
			Object map = c.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_OGSCRIPT_HANDLERS);
			if (map instanceof Map<?, ?>)
			{
				IOGScriptHandlerProcessor p = ((Map<String, IOGScriptHandlerProcessor>) map).get(handle);
				if (p != null)
				{
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The Rhino scope of this context, made on first use: the top context gets an OGScriptScope
	 * with the standard objects, any other a SimpleSubScope over the parent's scope. The globals
	 * from initOGScript are defined in it (factories, also those installed above, are asked for
	 * an object for this context).
	 */
	public ScriptableObject getContextScope()
	{
		synchronized (this)
		{
			if (contextScope != null)
			{
				return contextScope;
			}
		}
		IStyledElementContext p = getParentContext();
		ScriptableObject parentScope = p != null ? p.getContextScope() : null;
		final ScriptableObject scope = parentScope != null ? new SimpleSubScope(parentScope) : new OGScriptScope(null);
		// This context's globals, plus the factories installed above it: each context gets its own object from them.
		final Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (IStyledElementContext c = this; c != null; c = c.getParentContext())
		{
			Object globals = c.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_OGSCRIPT_GLOBALS);
			if (globals instanceof Map<?, ?>)
			{
				for (Map.Entry<?, ?> e : ((Map<?, ?>) globals).entrySet())
				{
					if (!map.containsKey(e.getKey()) && (c == this || e.getValue() instanceof IOGScriptObjectFactory))
					{
						map.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		if (!map.isEmpty())
		{
			ContextFactory.getGlobal().call(cx -> {
				for (Map.Entry<?, ?> e : map.entrySet())
				{
					Object value = e.getValue();
					String name = String.valueOf(e.getKey());
					if (value instanceof IOGScriptObjectFactory)
					{
						value = ((IOGScriptObjectFactory) value).createGlobalObject(name, this);
					}
					if (value != null)
					{
						ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
					}
				}
				return null;
			});
		}
		synchronized (this)
		{
			if (contextScope == null)
			{
				contextScope = scope;
			}
			return contextScope;
		}
	}

	// ------------------------------------------------------------------ onload

	/** Queues an onload on this context; once onloads have run here it is posted to the UI thread instead. */
	public void queueOnLoad(Runnable r)
	{
		if (r == null)
		{
			return;
		}
		synchronized (this)
		{
			if (!onLoadsDone)
			{
				getOnLoadList(true).add(r);
				return;
			}
		}
		SwingUtilities.invokeLater(r);
	}

	@SuppressWarnings("unchecked")
	private List<Runnable> getOnLoadList(boolean create)
	{
		Object o = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_ONLOAD);
		if (o instanceof List<?>)
		{
			return (List<Runnable>) o;
		}
		if (!create)
		{
			return null;
		}
		List<Runnable> l = new CopyOnWriteArrayList<Runnable>();
		putAttribute(AttributeScope.SCOPE_LOCAL, KEY_ONLOAD, l);
		return l;
	}

	/**
	 * Runs the queued onloads of this context and of the contexts below it, on the UI thread, in
	 * the order they were queued. Later onloads of this context run as they come.
	 */
	public void runOnLoads(Object source) throws OGLMLException
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> {
				try
				{
					runOnLoads(source);
				}
				catch (OGLMLException ex)
				{
					ex.printStackTrace();
				}
			});
			return;
		}
		List<Runnable> toRun = new ArrayList<Runnable>();
		collectOnLoads(toRun);
		for (Runnable r : toRun)
		{
			try
			{
				r.run();
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void collectOnLoads(List<Runnable> toRun)
	{
		synchronized (this)
		{
			onLoadsDone = true;
			List<Runnable> l = getOnLoadList(false);
			if (l != null)
			{
				toRun.addAll(l);
				l.clear();
			}
		}
		for (IStyledElementContext sub : subContexts)
		{
			if (sub instanceof AbstractStyledElementContext && !sub.isClosed())
			{
				((AbstractStyledElementContext) sub).collectOnLoads(toRun);
			}
		}
	}

	// ------------------------------------------------------------------ rebuild

	/**
	 * Rebuilds on the UI thread: the source itself when it is a reloadable container, otherwise the
	 * root container. Nothing happens on a closed context.
	 */
	public void rebuild(Object source, RebuildEvent evt)
	{
		if (isClosed())
		{
			return;
		}
		final IReloadableContainer container = (source instanceof IReloadableContainer) ? (IReloadableContainer) source : getRootContainer();
		if (container == null)
		{
			return;
		}
		final RebuildEvent event = evt != null ? evt : new RebuildEvent(source != null ? source : this);
		runInUIThread(() -> {
			try
			{
				container.rebuild(event);
			}
			catch (OGLMLException ex)
			{
				ex.printStackTrace();
			}
		});
	}

	/** Called by the host when a build has finished: runs the onloads and tells "RebuildComplete" listeners. */
	public void rebuildComplete(Object source, RebuildEvent evt)
	{
		try
		{
			runOnLoads(source);
		}
		catch (OGLMLException ex)
		{
			ex.printStackTrace();
		}
		firePropertyChange("RebuildComplete", null, source);
	}

	// ------------------------------------------------------------------ life cycle

	/** Closes the sub contexts and the clean-up list (last added first) and detaches from the parent. */
	public void close()
	{
		synchronized (this)
		{
			if (closed)
			{
				return;
			}
			closed = true;
		}
		for (IStyledElementContext sub : subContexts)
		{
			closeObject(sub);
		}
		subContexts.clear();
		List<Object> toClose;
		synchronized (cleanUp)
		{
			toClose = new ArrayList<Object>(cleanUp);
			cleanUp.clear();
		}
		for (int i = toClose.size() - 1; i >= 0; i--)
		{
			closeObject(toClose.get(i));
		}
		synchronized (idMap)
		{
			idMap.clear();
		}
		IStyledElementContext p = getParentContext();
		if (p instanceof IParentStyledElementContext)
		{
			((IParentStyledElementContext) p).unregisterSubContext(this);
		}
	}

	private static void closeObject(Object obj)
	{
		try
		{
			if (obj instanceof com.tallarix.common.util.IMustBeClosed)
			{
				((com.tallarix.common.util.IMustBeClosed) obj).close();
			}
			else if (obj instanceof IStyledElementContext)
			{
				((IStyledElementContext) obj).close();
			}
			else if (obj instanceof AutoCloseable)
			{
				((AutoCloseable) obj).close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isClosed()
	{
		return closed;
	}

	/** A closed context closes the object at once. */
	public void addElementToCleanUp(Object obj)
	{
		if (obj == null)
		{
			return;
		}
		synchronized (cleanUp)
		{
			if (!closed)
			{
				cleanUp.add(obj);
				return;
			}
		}
		closeObject(obj);
	}

	public void removeElementToCleanUp(Object obj)
	{
		synchronized (cleanUp)
		{
			cleanUp.remove(obj);
		}
	}

	// ------------------------------------------------------------------ threads

	public boolean isUIThread()
	{
		return SwingUtilities.isEventDispatchThread();
	}

	public void runInUIThread(Runnable r)
	{
		runInUIThread(r, false);
	}

	public void runInUIThread(Runnable r, boolean wait)
	{
		if (r == null)
		{
			return;
		}
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else if (wait)
		{
			try
			{
				SwingUtilities.invokeAndWait(r);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException ex)
			{
				ex.getCause().printStackTrace();
			}
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	// ------------------------------------------------------------------ selection

	/** True when selections are kept by the parent: a context below the top that is neither a product nor an id root. */
	private boolean delegatesSelection()
	{
		return getParentContext() != null && !productRoot && !idRoot;
	}

	/** Keeps the selection to hand to the ISelectionPersists registered later. */
	public void setNonUIPersistentSelection(ISelectionInfo info)
	{
		if (delegatesSelection())
		{
			getParentContext().setNonUIPersistentSelection(info);
			return;
		}
		synchronized (selectionPersists)
		{
			nonUISelection = info;
		}
	}

	/** Registers a selection holder; if a kept selection has an entry for it, it is restored now. */
	public void putNonUIPersistentSelection(String contextID, ISelectionPersists persists)
	{
		if (delegatesSelection())
		{
			getParentContext().putNonUIPersistentSelection(contextID, persists);
			return;
		}
		ISelectionInfo toRestore = null;
		synchronized (selectionPersists)
		{
			if (persists == null)
			{
				selectionPersists.remove(contextID);
				return;
			}
			selectionPersists.put(contextID, persists);
			if (nonUISelection != null)
			{
				toRestore = nonUISelection.get(contextID);
			}
		}
		if (toRestore != null)
		{
			persists.restoreSelectionInfo(toRestore);
		}
	}

	/** The selection of every registered holder, keyed by the id it was registered with. */
	public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose)
	{
		if (delegatesSelection())
		{
			return getParentContext().getNonUIPersistentSelection(toClose);
		}
		Map<String, ISelectionPersists> copy;
		synchronized (selectionPersists)
		{
			copy = new LinkedHashMap<String, ISelectionPersists>(selectionPersists);
		}
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		for (Map.Entry<String, ISelectionPersists> e : copy.entrySet())
		{
			ISelectionInfo sub = e.getValue().persistSelectionInfo(toClose);
			if (sub != null)
			{
				info.put(e.getKey(), sub);
			}
		}
		return info;
	}

	/**
	 * The context made by createSubContext: everything but the local attributes comes from the
	 * parent; ids and selections go to the parent unless it is made an id root.
	 */
	private static class SubContext extends AbstractStyledElementContext
	{
		SubContext(IStyledElementContext parent)
		{
			super(parent);
		}
	}
}
