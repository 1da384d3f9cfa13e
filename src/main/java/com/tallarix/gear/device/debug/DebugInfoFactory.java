package com.tallarix.gear.device.debug;

import com.tallarix.common.util.debug.DebugReporterFactory;

public class DebugInfoFactory {
	private static IDebugInfo debugInfo;
	private static int debugInfoUserCount;

	/**
	 * The first start replaces the shared instance; each start hands it to the shared reporter. Stop calls are
	 * counted against starts.
	 */
	public static synchronized void startDebugInfo() {
		debugInfoUserCount++;
		if (debugInfoUserCount == 1) {
			debugInfo = new DebugInfo();
		}
		DebugReporterFactory.getShared().setDebugMessageListener(debugInfo);
	}
	public static synchronized void stopDebugInfo() {
		debugInfoUserCount--;
		// Clamped at zero so extra stop calls cannot leave the count negative.
		if (debugInfoUserCount <= 0) {
			debugInfo = null;
			debugInfoUserCount = 0;
			DebugReporterFactory.getShared().setDebugMessageListener(null);
		}
	}

	static {
		// Initialize the debug info object.
		debugInfo = new DebugInfo();
	}

	/**
	 * Returns null after the last stop until the next start.
	 */
	public static IDebugInfo getDebugInfo() {
		return debugInfo;
	}

	/**
	 * Prints an exception report out to the DebugInfo.
	 * @param message The exception message to be printed.
	 * @param exception The exception that was thrown.
	 */
	public static void reportException(String message, Exception exception) {
		IDebugInfo debugInfo = getDebugInfo();
		if (debugInfo != null) {
			debugInfo.reportException(null, null, message, exception);
		}
	}
}
