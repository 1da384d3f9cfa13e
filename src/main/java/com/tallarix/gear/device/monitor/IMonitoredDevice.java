package com.tallarix.gear.device.monitor;

/**
 * A device that the device monitor pool services: it is kept online, initialized when it comes
 * online, and serviced (queued changes sent) by the pool's worker threads.
 */
public interface IMonitoredDevice
{
	/**
	 * Whether the device is currently online.
	 */
	public boolean isOnline();

	/**
	 * Whether the device has been initialized (its parameters are known).
	 */
	public boolean isInitialized();

	/**
	 * Initializes the device. The pool calls this on its initialization worker for devices that
	 * are online but not initialized.
	 */
	public void initDevice();

	/**
	 * Checks the device's online state, taking it offline when it has been silent too long.
	 * 
	 * @return true if the device is online.
	 */
	public boolean tickOnline();

	/**
	 * Performs one unit of pending work for the device.
	 * 
	 * @return true if work was done (more may remain).
	 */
	public boolean serviceDevice();
}
