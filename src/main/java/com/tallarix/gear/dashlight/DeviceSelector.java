/*
 * Lets a component read and change the currently active device and register other selectors as
 * listeners for changes.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

public interface DeviceSelector
{
	public Device getActiveDevice();
	
	public void setActiveDevice(Device device);
	
	public void addDeviceSelectListener(DeviceSelector listener);
	public void removeDeviceSelectListener(DeviceSelector listener);
}
