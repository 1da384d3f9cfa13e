// Plain stand-in for the OGLML engine's script introspection: written from this project's callers.
package com.tallarix.common.oglml.ogscript.editing;

import com.tallarix.common.oglml.OGLMLException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Looks up the functions defined in a script scope.
 */
public class ScriptInfo
{
	private final Scriptable scope;

	public ScriptInfo(Scriptable scope) throws OGLMLException
	{
		if (scope == null)
		{
			throw new OGLMLException("No script scope");
		}
		this.scope = scope;
	}

	/** The information on the function of that name in the scope (or its prototypes); null if there is none. */
	public FunctionInformation getFunctionInformation(String name) throws OGLMLException
	{
		if (name == null)
		{
			return null;
		}
		Object obj = ScriptableObject.getProperty(scope, name);
		if (obj instanceof Function)
		{
			return new FunctionInformation(name, (Function) obj);
		}
		return null;
	}
}
