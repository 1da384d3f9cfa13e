/*
 * Contract that DeviceManager implements: register, unregister and list devices, resolve an
 * identifier string to a device, and expose the device class manager.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.deviceclasses.DeviceClassManager;

import java.util.Collection;

public interface IDeviceManager {

    public Collection<Device> getRegisteredDevices();

    public void registerDevice(Device device);

    public void unregisterDevice(Device device);

    public Device locateDevice(String deviceIdentifier);

    public DeviceClassManager getDeviceClassManager();

}
