package com.tallarix.gear.device.debug;

import com.tallarix.common.util.debug.IDebugMessageListener;
import com.tallarix.gear.ogp.OgpPacket;

/**
 * DebugInfo sends exception reports only to listeners of this type. Plain listeners receive only
 * messages.
 */
public interface IOGPDebugMessageListener extends IDebugMessageListener{

	/**
	 * Report an exception that has occurred to any listeners of this reporter.
	 * @param lastSent The last command that was sent
	 * @param lastReceived The last command that was received
	 * @param message The message describing the exception
	 * @param exception The exception that occurred
	 */
	public void reportException(OgpPacket lastSent, OgpPacket lastReceived, String message, Exception exception);

}
