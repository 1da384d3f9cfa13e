// Plain stand-in for the OGLML engine's script kinds: written from this project's callers.
package com.tallarix.common.oglml.ogscript.scripts;

/**
 * Kinds of script edited in a script area.
 */
public enum ScriptType
{
	TASK
}
