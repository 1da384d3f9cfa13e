// Plain stand-in for the OGLML engine's placeholder context: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.RebuildEvent;

import org.w3c.dom.Element;

/**
 * Stands in for a product root whose data source could not be found, so the layout can still be
 * built and edited. Its product type is the "contexttype" of its element.
 */
public class PlaceholderContext extends AbstractStyledElementContext implements IProductRootContext
{
	/** What to do when the user asks to restore the missing data source. */
	public interface RestoreDataSourceAction
	{
		public void attemptRestore(IStyledElementContext context);
	}

	private final String primaryIdentifier;
	private final Element definingElement;
	private final RestoreDataSourceAction restoreAction;

	public PlaceholderContext(IStyledElementContext parentContext, String primaryIdentifier, Element definingElement, RestoreDataSourceAction restoreAction)
	{
		super(parentContext);
		this.primaryIdentifier = primaryIdentifier;
		this.definingElement = definingElement;
		this.restoreAction = restoreAction;
		setProductRoot(true);
		if (definingElement != null)
		{
			putAttribute(AttributeScope.SCOPE_LOCAL, KEY_XML_ELEMENT, definingElement);
			if (definingElement.hasAttribute("id"))
			{
				putAttribute(AttributeScope.SCOPE_LOCAL, "ContextID", definingElement.getAttribute("id"));
			}
		}
	}

	public String getPrimaryIdentifier()
	{
		return primaryIdentifier;
	}

	@Override
	public String getRootObjectType()
	{
		return definingElement != null && definingElement.hasAttribute("objecttype") ? definingElement.getAttribute("objecttype") : null;
	}

	public Element getDefiningElement()
	{
		return definingElement;
	}

	public RestoreDataSourceAction getRestoreAction()
	{
		return restoreAction;
	}

	/** Runs the restore action, if there is one. */
	public void attemptRestore()
	{
		if (restoreAction != null)
		{
			restoreAction.attemptRestore(this);
		}
	}

	/** Asks the parent, on the UI thread, to rebuild so the real context can replace this one. */
	public void doRebuild(Object source)
	{
		if (isClosed())
		{
			return;
		}
		runInUIThread(() -> {
			IStyledElementContext p = getParentContext();
			if (p != null && !isClosed())
			{
				Object src = source != null ? source : this;
				p.rebuild(src, new RebuildEvent(src));
			}
		});
	}
}
