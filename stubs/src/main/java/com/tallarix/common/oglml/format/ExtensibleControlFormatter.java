// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A control formatter that takes extra icon commands from registered sub-formatters. */
public class ExtensibleControlFormatter extends ControlFormatter
{
	private final List<AbstractIconSubFormatter> subFormatters = new CopyOnWriteArrayList<AbstractIconSubFormatter>();

	public ExtensibleControlFormatter()
	{
		super();
	}

	public ExtensibleControlFormatter(ControlFormatter parent, IStyledElementContext context)
	{
		super(parent, context);
	}

	public void registerSubFormatter(AbstractIconSubFormatter subFormatter)
	{
		if (subFormatter != null && !subFormatters.contains(subFormatter))
		{
			subFormatters.add(subFormatter);
		}
	}

	public void unregisterSubFormatter(AbstractIconSubFormatter subFormatter)
	{
		subFormatters.remove(subFormatter);
	}

	@Override
	protected List<AbstractIconSubFormatter> getSubFormatters()
	{
		return new ArrayList<AbstractIconSubFormatter>(subFormatters);
	}
}
