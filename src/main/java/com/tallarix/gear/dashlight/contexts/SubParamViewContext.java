/*
 * Child context that delegates most work to its parent. State queries (read-only, status, rights
 * lock, editability, menu builder, view factory) go to the parent when it is an IParamViewContext
 * and otherwise fall back to false or null. Element IDs, the root container, the reveal listener,
 * the exclusion stack and selection persistence always go to the parent. It registers with a
 * parent that accepts sub-contexts when constructed and unregisters on close. Attributes are read
 * locally before the parent, and only scope 2 writes stay local.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IParentStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.param.Param;

import java.util.Collection;

public class SubParamViewContext extends AbstractParamViewContext {
	// --------------------------------
	// MEMBERS
	// --------------------------------
	private ControlFormatter formatter  = null;
	private IStyledElementContext parent;
	
	/**
	 * The parent must be non-null because its formatter is read. Registration happens before the
	 * formatter exists, so the parent holds this context before construction finishes.
	 */
	public SubParamViewContext(IStyledElementContext parent) throws IllegalArgumentException {
		this.parent = parent;
		if (parent instanceof IParentStyledElementContext) 
			((IParentStyledElementContext)parent).registerSubContext(this);

		// Each sub-context gets its own formatter, derived from the parent's and bound to this
		// context.
		formatter = ControlFormatter.createForContext(parent.getControlFormatter(), this);
	}

	protected IStyledElementContext getParent() {
		return parent;
	}

	protected IParamViewContext getParentAsParamViewContext() {
		IStyledElementContext c = getParent();
		if (c instanceof IParamViewContext)
			return (IParamViewContext)c;

		return null;
	}

	// --------------------------------
	// METHODS IParamViewContext
	// --------------------------------
	public boolean isRightsLocked(Param<?> p) {
		// Without a param view parent no param is rights-locked.
		IParamViewContext parent = getParentAsParamViewContext();
		if (parent != null)
			return parent.isRightsLocked(p);
		else
			return false;
	}

	public boolean isParamViewEditable(Param<?> p) {
		// Without a param view parent nothing is editable.
		IParamViewContext parentContext = getParentAsParamViewContext();
		if (parentContext != null)
			return parentContext.isParamViewEditable(p);
		else
			return false;
	}
	
	public boolean isReadOnly() {
        IParamViewContext parent = getParentAsParamViewContext();
        if (parent != null)
            return parent.isReadOnly();
        else
            return false;
	}
	
	public boolean isStatus() {
        IParamViewContext parent = getParentAsParamViewContext();
        if (parent != null)
            return parent.isStatus();
        else
            return false;
	}

	public ControlFormatter getControlFormatter() {
		return formatter;
	}
	
	// --------------------------------
	// METHODS IStyledElementContext
	// --------------------------------
	public IStyledElementFactory getOglmlElementFactory() {
		return parent.getOglmlElementFactory();
	}

	public void close() {
		// The base close runs first and closes this context's views. Only then is the context
		// removed from the parent.
		super.close();

		IStyledElementContext parent = getParent();
		if (parent instanceof IParentStyledElementContext)
			((IParentStyledElementContext)parent).unregisterSubContext(this);
	}

	public IMenuBuilder getMenuBuilder() {
		IParamViewContext parent = getParentAsParamViewContext();
		if (parent != null)
			return parent.getMenuBuilder();
		else
			return null;
	}

	public DataViewFactory getViewFactory() {
		IParamViewContext parent = getParentAsParamViewContext();
		if (parent != null)
			return parent.getViewFactory();
		else
			return null;
	}
	
	public IReloadableContainer getRootContainer() {
		return parent.getRootContainer();
	}

	public IRevealListener getRootRevealListener() {
		return parent.getRootRevealListener();
	}

	/**
	 * IDs live in the parent's map, so views registered here by ID are visible to the parent and
	 * its other sub-contexts.
	 */
	public Collection<Object> getElementsById(String id) {
		return parent.getElementsById(id);
	}

	public void putElementById(String id, Object obj) {
		parent.putElementById(id, obj);
	}

	public void removeElementById(String id, Object obj) {
		parent.removeElementById(id, obj);
	}
	
	// Scope 2 is this context only, scope 3 is the parent only
	public Object getAttribute(int fetchScope, String name) {
		// The parent-only scope skips the local lookup, and the local-only scope never reaches the
		// parent. Any other scope tries local first, then the parent.
		if (fetchScope != IStyledElementContext.FetchScope.FETCH_SCOPE_PARENT_ONLY) {
			Object obj = super.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, name);
			if (obj != null) return obj;
		}
		
		if (fetchScope != IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY)
			return parent.getAttribute(name);
		
		return null;
	}
	
	public Object putAttribute(int scope, String name, Object value) {
		// Every scope other than 2 is handed to the parent unchanged, so such writes land on the
		// parent, not here.
		if (scope == 2)
			return super.putAttribute(scope, name, value);
			
		return parent.putAttribute(scope, name, value);
	}

	public IExclusionStack getExclusionStack() {
		return parent.getExclusionStack();
	}

	/**
	 * Selection persistence is kept by the parent, so sub-contexts share it.
	 */
	public void setNonUIPersistentSelection(ISelectionInfo selectionInfo) {
		parent.setNonUIPersistentSelection(selectionInfo);
	}

	public void putNonUIPersistentSelection(String id, ISelectionPersists sp) {
		parent.putNonUIPersistentSelection(id, sp);
	}

	public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose) {
		return parent.getNonUIPersistentSelection(toClose);
	}
}
