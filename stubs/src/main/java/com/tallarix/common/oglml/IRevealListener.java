// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;

/** Receives requests to reveal (state 0) or hide (state 1) the elements with a given id. */
public interface IRevealListener
{
	public static final int STATE_REVEAL = 0;
	public static final int STATE_HIDE = 1;

	public void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus);

	/** Same request with no executing context; focus is passed on a reveal. */
	public default void revealStateChange(String id, int state)
	{
		revealStateChange(null, id, state, true);
	}
}
