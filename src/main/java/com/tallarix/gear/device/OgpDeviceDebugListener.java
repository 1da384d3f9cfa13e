package com.tallarix.gear.device;

import com.tallarix.gear.ogp.OgpPacket;

/** Top level interface for OgpDevice debug listeners which receive any and all packets received by the device
 * while active.
 */
public interface OgpDeviceDebugListener
{
	/**
	 * Called for significant debug message which should never expire.
	 * @param packet the packet in question
	 */
	void debugMessageReceived(OgpPacket packet);
}
