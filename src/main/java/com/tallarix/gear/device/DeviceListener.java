package com.tallarix.gear.device;

/**
 * A listener for changes that may occur to devices or objects associated with a device.
 * 
 * 
 */
public interface DeviceListener
{
	/**
	 * Invoked when a device is closed.
	 * 
	 * @param d The device changed.
	 */
	public void deviceClosed(Device d);

	/**
     * Invoked when a particular device's synchronization status changes. The
     * status could indicate that the device is currently synching, is not, or
     * is in some error state, such as out of sync.
	 * 
	 * @param d The device changed.
	 */
	public void statusChanged(Device d);
		
	/**
	 * Invoked when something about a device has changed other than its online
	 * status. For example, the list of constraints and parameters for the device
	 * may have been updated.
	 * 
	 * @param d The <tt>Device</tt> changed.
	 */
	public void deviceChanged(Device d);
	
}
