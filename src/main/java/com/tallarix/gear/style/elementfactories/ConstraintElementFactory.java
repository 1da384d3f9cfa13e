/*
 * Handles "constraint" elements, which never produce a component. Each one with an id is loaded
 * into a Constraint for the context's device and stored under that id in a constraint table kept
 * in the context. getConstraintTable finds the nearest table in this context or its parents. When
 * asked to create one, it builds tables up the parent chain, so each new HierarchyHashMap is
 * linked to its parent's.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.Constraint;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;

public class ConstraintElementFactory extends AbstractDeviceElementFactory {
	
	public static final String TAG_NAME = "constraint";

	public ConstraintElementFactory() {
		super();
	}

	public static Map<String, Constraint> getConstraintTable(IStyledElementContext context) {
		return getConstraintTable(context, false);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Constraint> getConstraintTable(IStyledElementContext context, boolean create) {
		// The lookup also searches parents, so an existing parent table is returned and filled
		// instead of a local one being created.
		Object obj = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "ContextConstraints");
		if (obj instanceof Map)
			return (Map) obj;
		if (create) {
			Map<String, Constraint> parentMap = context.getParentContext() == null ? null : getConstraintTable(
					context.getParentContext(), true); // Fetch parent if possible so things can be checked into it
			Map<String, Constraint> cTable = new HierarchyHashMap(parentMap, false, true);
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "ContextConstraints", cTable);
			return cTable;
		}
		return null;
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		// First we get the existing Constraint table for this context or create it here
		if (!element.hasAttribute("id"))
			return null;
		Map<String, Constraint> cTable = getConstraintTable(context, true); // If we don't have a table yet, then we
																			// should make it

		try {
			// getDevice throws OGLMLException when no device is found. A null constraint is not
			// stored, and an IOException is rethrown wrapped.
			Constraint c = XMLDevice.loadConstraint(getDevice(context), element, cTable, getDevice(context));
			if (c != null)
				cTable.put(element.getAttribute("id"), c);
		} catch (IOException e) {
			throw new OGLMLException(e);
		}
		return null;
	}

}
