// Plain stand-in for the OGLML engine's script introspection: written from this project's callers.
package com.tallarix.common.oglml.ogscript.editing;

import com.tallarix.common.oglml.OGLMLException;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;

/**
 * The argument names of a script function and whether it returns a value, read from the function
 * (its declared parameters, else its decompiled source).
 */
public class FunctionInformation
{
	private static final Pattern ARGS = Pattern.compile("function\\s*[\\w$]*\\s*\\(([^)]*)\\)");
	private static final Pattern RETURN_VALUE = Pattern.compile("\\breturn\\s*[^;\\s}]");

	private final String name;
	private final Function function;
	private String[] arguments;
	private String source;

	public FunctionInformation(String name, Function function)
	{
		this.name = name;
		this.function = function;
	}

	public String getName()
	{
		return name;
	}

	public Function getFunction()
	{
		return function;
	}

	/** The declared parameter names, in order; empty when there are none. */
	public synchronized String[] getArguments()
	{
		if (arguments == null)
		{
			arguments = readArguments();
		}
		return arguments.clone();
	}

	/** True if the function's source has a return with a value. */
	public Boolean getHasReturn() throws OGLMLException
	{
		String src = getSource();
		if (src == null)
		{
			throw new OGLMLException("No source for function " + name);
		}
		return Boolean.valueOf(RETURN_VALUE.matcher(src).find());
	}

	private String[] readArguments()
	{
		if (function instanceof NativeFunction)
		{
			try
			{
				Method count = NativeFunction.class.getDeclaredMethod("getParamCount");
				Method argName = NativeFunction.class.getDeclaredMethod("getParamOrVarName", int.class);
				count.setAccessible(true);
				argName.setAccessible(true);
				int n = ((Integer) count.invoke(function)).intValue();
				String[] names = new String[n];
				for (int i = 0; i < n; i++)
				{
					names[i] = (String) argName.invoke(function, Integer.valueOf(i));
				}
				return names;
			}
			catch (ReflectiveOperationException | RuntimeException ex)
			{
				// fall back to the source below
			}
		}
		String src = getSource();
		if (src != null)
		{
			Matcher m = ARGS.matcher(src);
			if (m.find())
			{
				String list = m.group(1).trim();
				if (list.isEmpty())
				{
					return new String[0];
				}
				String[] parts = list.split(",");
				for (int i = 0; i < parts.length; i++)
				{
					parts[i] = parts[i].trim();
				}
				return parts;
			}
		}
		return new String[0];
	}

	private synchronized String getSource()
	{
		if (source == null && function != null)
		{
			try
			{
				source = ContextFactory.getGlobal().call(cx -> cx.decompileFunction(function, 0));
			}
			catch (RuntimeException ex)
			{
				source = null;
			}
		}
		return source;
	}
}
