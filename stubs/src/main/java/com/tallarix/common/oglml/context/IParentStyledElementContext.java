// Plain stand-in for the OGLML engine's context interfaces: written from this project's callers.
package com.tallarix.common.oglml.context;

/**
 * A context that keeps track of the contexts created below it.
 */
public interface IParentStyledElementContext
{
	public void registerSubContext(IStyledElementContext subContext);

	public void unregisterSubContext(IStyledElementContext subContext);
}
