package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

/**
 * A server that shares devices with remote clients under virtual slot numbers (the OGP and JSON
 * share servers).
 */
public interface IGearProxyServer
{
	/**
	 * Shares a device, in the wanted slot if it is free, else in the next free one.
	 * 
	 * @return the slot the device is shared in.
	 */
	public Integer shareDevice(Integer wantedSlot, Device dev);

	/**
	 * Stops sharing a device.
	 * 
	 * @return the device, or null if it was not shared.
	 */
	public Device unshareDevice(Device dev);

	/**
	 * Stops sharing the device in a slot.
	 * 
	 * @return the device, or null if the slot was empty.
	 */
	public Device unshareDevice(Integer slotNumber);

	/**
	 * Shuts the server down.
	 */
	public void close();
}
