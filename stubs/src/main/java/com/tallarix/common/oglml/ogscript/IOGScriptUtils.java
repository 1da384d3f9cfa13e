// Plain stand-in for the OGLML engine's ogscript helper interface: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

/**
 * Helpers a host gives to scripts (context attribute "OGScriptUtils").
 */
public interface IOGScriptUtils
{
	public void debug(String str);

	public String getCurrentUser();
}
