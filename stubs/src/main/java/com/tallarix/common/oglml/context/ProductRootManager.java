// Plain stand-in for the OGLML engine's product root lookup: written from this project's callers.
package com.tallarix.common.oglml.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Finds the product roots (IProductRootContext) of a context tree.
 */
public class ProductRootManager
{
	private ProductRootManager()
	{
	}

	/**
	 * The product types of a context: empty unless it is a product root. For contexts not based on
	 * AbstractStyledElementContext, the "contexttype" of its defining element.
	 */
	public static Collection<String> getProductTypes(IStyledElementContext ctx)
	{
		if (ctx instanceof AbstractStyledElementContext)
		{
			return ((AbstractStyledElementContext) ctx).getProductTypes();
		}
		if (ctx instanceof IProductRootContext)
		{
			Set<String> types = new LinkedHashSet<String>();
			Object elem = ctx.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, IStyledElementContext.KEY_XML_ELEMENT);
			if (elem instanceof Element && ((Element) elem).hasAttribute("contexttype"))
			{
				types.add(((Element) elem).getAttribute("contexttype"));
			}
			return types;
		}
		return Collections.emptySet();
	}

	/** True if the context is a product root of that type (of any type when productType is null). */
	public static boolean isRootOfType(IStyledElementContext ctx, String productType)
	{
		if (!(ctx instanceof IProductRootContext))
		{
			return false;
		}
		if (ctx instanceof AbstractStyledElementContext && !((AbstractStyledElementContext) ctx).isProductRoot())
		{
			return false;
		}
		return productType == null || getProductTypes(ctx).contains(productType);
	}

	/**
	 * The product roots from the context up to the top, nearest first.
	 *
	 * @param productType a type name to match, or null for any type
	 * @param includeSelf whether the context itself may be returned
	 * @param skipClosed whether closed contexts are left out
	 */
	public static IProductRootContext[] getRootsAbove(IStyledElementContext ctx, Object productType, boolean includeSelf, boolean skipClosed)
	{
		List<IProductRootContext> found = new ArrayList<IProductRootContext>();
		String type = productType != null ? productType.toString() : null;
		for (IStyledElementContext c = includeSelf ? ctx : (ctx != null ? ctx.getParentContext() : null); c != null; c = c.getParentContext())
		{
			if (isRootOfType(c, type) && !(skipClosed && c.isClosed()))
			{
				found.add((IProductRootContext) c);
			}
		}
		return found.toArray(new IProductRootContext[found.size()]);
	}

	/** The product roots of that type (any type for null) below the context, depth first. */
	public static IProductRootContext[] getRootsBelow(IStyledElementContext ctx, String productType, boolean includeSelf)
	{
		List<IProductRootContext> found = new ArrayList<IProductRootContext>();
		if (ctx != null)
		{
			collectBelow(ctx, productType, includeSelf, found);
		}
		return found.toArray(new IProductRootContext[found.size()]);
	}

	private static void collectBelow(IStyledElementContext ctx, String productType, boolean includeSelf, List<IProductRootContext> found)
	{
		if (includeSelf && !ctx.isClosed() && isRootOfType(ctx, productType))
		{
			found.add((IProductRootContext) ctx);
		}
		if (ctx instanceof AbstractStyledElementContext)
		{
			for (IStyledElementContext sub : ((AbstractStyledElementContext) ctx).getSubContexts())
			{
				collectBelow(sub, productType, true, found);
			}
		}
	}

	/**
	 * The product roots above the source context that the target context does not have above it,
	 * compared by type and primary identifier.
	 */
	public static IProductRootContext[] getMissingContexts(IStyledElementContext target, IStyledElementContext source)
	{
		IProductRootContext[] sourceRoots = getRootsAbove(source, null, true, true);
		IProductRootContext[] targetRoots = getRootsAbove(target, null, true, true);
		List<IProductRootContext> missing = new ArrayList<IProductRootContext>();
		for (IProductRootContext s : sourceRoots)
		{
			boolean present = false;
			for (IProductRootContext t : targetRoots)
			{
				if (t == s || (sameString(t.getPrimaryIdentifier(), s.getPrimaryIdentifier())
						&& !Collections.disjoint(getProductTypes(t), getProductTypes(s))))
				{
					present = true;
					break;
				}
			}
			if (!present)
			{
				missing.add(s);
			}
		}
		return missing.toArray(new IProductRootContext[missing.size()]);
	}

	private static boolean sameString(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
