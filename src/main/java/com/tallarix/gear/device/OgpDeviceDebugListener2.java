package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

public interface OgpDeviceDebugListener2 extends OgpDeviceDebugListener {

	/**
	 * Reports initialisation as progress out of total, together with the key being processed.
	 */
	public void initUpdate(final int progress,final int total,final ObjectID currentKey);
	
	/**
	 * Called for general debug messages.
	 * @param message the associated debug message
	 */
	public void debugMessage(String message);

	
}
