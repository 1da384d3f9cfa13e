// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.debug;

import com.tallarix.common.util.debug.IDebugMessageListener;

/**
 * The engine's access to the application's debug message listener. It shares the holder of
 * {@link com.tallarix.common.util.debug.DebugReporterFactory}, so a listener set there (or here)
 * receives the messages of both.
 */
public class DebugReporterFactory
{
	private static final DebugReporterFactory shared = new DebugReporterFactory();

	public static DebugReporterFactory getShared()
	{
		return shared;
	}

	/** A listener that passes each message to the shared listener (never null). */
	public IDebugMessageListener getDebugMessageListener()
	{
		return com.tallarix.common.util.debug.DebugReporterFactory.getShared().getDebugMessageListener();
	}

	public void setDebugMessageListener(IDebugMessageListener listener)
	{
		com.tallarix.common.util.debug.DebugReporterFactory.getShared().setDebugMessageListener(listener);
	}
}
