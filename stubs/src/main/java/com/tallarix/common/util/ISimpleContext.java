// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

/**
 * A context that holds named attributes in scopes. The oglml styled-element context extends it.
 * Scope values: put with SCOPE_LOCAL (1) stores on this context, SCOPE_WINDOW (2) on the window's
 * root context; fetch scope 1 looks locally then in the parents, 2 only locally, 3 only in the parent.
 */
public interface ISimpleContext
{
	public interface AttributeScope
	{
		public static final int SCOPE_LOCAL = 1;
		public static final int SCOPE_WINDOW = 2;
	}

	public interface FetchScope
	{
		public static final int FETCH_SCOPE_LOCAL_OR_PARENT = 1;
		public static final int FETCH_SCOPE_LOCAL_ONLY = 2;
		public static final int FETCH_SCOPE_PARENT_ONLY = 3;
	}

	/** Same as getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, name). */
	public Object getAttribute(String name);

	public Object getAttribute(int fetchScope, String name);

	/** Returns the value previously held under the name in that scope, or null. */
	public Object putAttribute(int scope, String name, Object value);
}
