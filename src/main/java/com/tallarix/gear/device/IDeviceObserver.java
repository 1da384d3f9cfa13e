package com.tallarix.gear.device;

public interface IDeviceObserver
{
	/**
	 * Each observer states the least detail level it needs from the device.
	 */
	public DetailLevel getMinimumDetailLevel();
	
	/** Used to signal that the device cache is known to be incomplete and cannot at this time be relied on
	 * as complete -- implementations are expected to be able to handle the cache
	 * when it is in an incomplete state, though they may signal that their data may be unstable by
	 * implementing this method.
	 *@return true if unstable
	 */
	public default boolean isBuilding()
	{
		return false;
	}
	
}
