// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util.debug;

/**
 * Holds the application's debug message listener. getDebugMessageListener() never returns null:
 * it returns a forwarder that passes each message to the listener set at that moment, or writes it
 * to standard output when none is set.
 */
public class DebugReporterFactory
{
	private static final DebugReporterFactory shared = new DebugReporterFactory();

	private volatile IDebugMessageListener listener;

	private final IDebugMessageListener forwarder = new IDebugMessageListener()
	{
		public void reportMessage(String message)
		{
			IDebugMessageListener l = listener;
			if (l != null)
			{
				l.reportMessage(message);
			}
			else
			{
				System.out.println(message);
			}
		}
	};

	public static DebugReporterFactory getShared()
	{
		return shared;
	}

	/** Sets the listener that receives messages; null removes it. */
	public void setDebugMessageListener(IDebugMessageListener listener)
	{
		this.listener = listener;
	}

	public IDebugMessageListener getDebugMessageListener()
	{
		return forwarder;
	}
}
