// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

/**
 * A page that can drop its built contents while hidden (unload) and build them again (reload).
 * An "unloaded" property change is fired when the state changes.
 */
public interface IUnloadable
{
	/** True if the page must never be unloaded. */
	public boolean isKeepAlive();

	/** True if the page can be unloaded now. */
	public boolean isUnloadable();

	public boolean isUnloaded();

	public void unload() throws UnloadableException;

	public void reload() throws UnloadableException;
}
