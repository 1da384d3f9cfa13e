// Plain stand-in for the OGLML engine's context matcher: written from this project's callers.
package com.tallarix.common.oglml.context;

/**
 * Finds the product root of one type (e.g. "opengear") for a context.
 */
public class ContextMatcher
{
	private final String productType;

	public ContextMatcher(String productType)
	{
		this.productType = productType;
	}

	public String getProductType()
	{
		return productType;
	}

	/** The nearest root of this type at or above the context; null if none. */
	public IProductRootContext getNearestRoot(IStyledElementContext context)
	{
		for (IStyledElementContext c = context; c != null; c = c.getParentContext())
		{
			if (ProductRootManager.isRootOfType(c, productType))
			{
				return (IProductRootContext) c;
			}
		}
		return null;
	}

	/**
	 * The root of this type with the given id (its context id or primary identifier): first among
	 * the roots above the context, then anywhere in the tree. A null or empty id gives the nearest
	 * root.
	 */
	public IProductRootContext getRoot(IStyledElementContext context, String id)
	{
		if (id == null || id.isEmpty())
		{
			return getNearestRoot(context);
		}
		if (context == null)
		{
			return null;
		}
		for (IProductRootContext root : ProductRootManager.getRootsAbove(context, productType, true, true))
		{
			if (matches(root, id))
			{
				return root;
			}
		}
		IStyledElementContext top = context;
		while (top.getParentContext() != null)
		{
			top = top.getParentContext();
		}
		for (IProductRootContext root : ProductRootManager.getRootsBelow(top, productType, true))
		{
			if (matches(root, id))
			{
				return root;
			}
		}
		return null;
	}

	/** The id other elements use for the root: its context id, else its primary identifier. */
	public String getNearestRootIdentifier(IProductRootContext root)
	{
		if (root == null)
		{
			return null;
		}
		String id = root.getContextID();
		return id != null ? id : root.getPrimaryIdentifier();
	}

	/** True if the id is the root's context id or primary identifier. */
	public boolean matches(IProductRootContext root, String id)
	{
		if (root == null || id == null)
		{
			return false;
		}
		return id.equals(root.getContextID()) || id.equals(root.getPrimaryIdentifier());
	}
}
