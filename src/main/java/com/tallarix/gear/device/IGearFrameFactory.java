package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.IOException;

/**
 * Internal API for classes that can create GearFrames of some kind.
 *
 */
public interface IGearFrameFactory
{
	/**
	 * Creates a frame from the given settings. Failures are thrown as IOException.
	 */
	public GearFrame createFrame(ConnectionSettings settings) throws IOException;
}
