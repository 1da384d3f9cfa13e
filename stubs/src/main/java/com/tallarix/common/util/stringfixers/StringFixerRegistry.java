// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rewrites strings read from device files against a context (for example to substitute ids). Each
 * registered fixer is applied in registration order to the result of the one before; with none
 * registered the string is returned unchanged.
 */
public class StringFixerRegistry
{
	/** One rewriting step. */
	public interface IStringFixer
	{
		public String fixID(String str, ISimpleContext context);
	}

	private static final StringFixerRegistry singleton = new StringFixerRegistry();

	private final List<IStringFixer> fixers = new CopyOnWriteArrayList<IStringFixer>();

	public static StringFixerRegistry getSingleton()
	{
		return singleton;
	}

	public void registerFixer(IStringFixer fixer)
	{
		if (fixer != null && !fixers.contains(fixer))
		{
			fixers.add(fixer);
		}
	}

	public String fixID(String str, ISimpleContext context)
	{
		if (str == null)
		{
			return null;
		}
		String result = str;
		for (IStringFixer fixer : fixers)
		{
			result = fixer.fixID(result, context);
		}
		return result;
	}
}
