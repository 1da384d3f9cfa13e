// Plain stand-in for the OGLML engine's context interface: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.util.ISimpleContext;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

/**
 * One node of the context tree built while OGLML is turned into Swing components: scoped
 * attributes, the id registry, the element factory, clean-up and threading.
 *
 * @param <T> not used by any member; kept for the callers that parameterize the type
 */
public interface IStyledElementContext<T> extends ISimpleContext, ISelectionContext
{
	/** Scopes for putAttribute; the values are those of ISimpleContext.AttributeScope. */
	public interface AttributeScope extends ISimpleContext.AttributeScope
	{
	}

	/** Scopes for getAttribute; the values are those of ISimpleContext.FetchScope. */
	public interface FetchScope extends ISimpleContext.FetchScope
	{
	}

	/** Key of the local attribute holding the element that defined a context. */
	public static final String KEY_XML_ELEMENT = "com.tallarix.common.oglml.context.XMLElement";

	// ---- attributes
	public void putAttribute(int scope, String name, Object value, boolean notifyListeners);

	public IPropertyMap<String, Object> getNamedScope(String scopeName);

	public Object getNamedScopeAttribute(String scopeName, String name);

	public void putNamedScopeAttribute(String scopeName, String name, Object value) throws OGLMLException;

	// ---- tree
	public IStyledElementContext getParentContext();

	public IStyledElementContext createSubContext(Element element);

	public String getContextID();

	public IProductRootContext[] getProductRoots(String productType);

	public String[] getActiveProductTypes();

	public boolean isProductTypeActive(String productType);

	// ---- element ids
	public Collection<Object> getElementsById(String id);

	public void putElementById(String id, Object obj);

	public void removeElementById(String id, Object obj);

	// ---- engine hooks
	public IStyledElementFactory getOglmlElementFactory();

	public ControlFormatter getControlFormatter();

	public IExclusionStack getExclusionStack();

	public IReloadableContainer getRootContainer();

	public IRevealListener getRootRevealListener();

	public ScriptableObject getContextScope();

	// ---- rebuild
	public void rebuild(Object source, RebuildEvent evt);

	public void rebuildComplete(Object source, RebuildEvent evt);

	// ---- life cycle
	public void close();

	public boolean isClosed();

	/** Takes either kind of IMustBeClosed, a context, or an AutoCloseable. */
	public void addElementToCleanUp(Object obj);

	public void removeElementToCleanUp(Object obj);

	public void addPropertyChangeListener(String property, PropertyChangeListener listener);

	public void removePropertyChangeListener(String property, PropertyChangeListener listener);

	// ---- threads
	public boolean isUIThread();

	public void runInUIThread(Runnable r);

	public void runInUIThread(Runnable r, boolean wait);
}
