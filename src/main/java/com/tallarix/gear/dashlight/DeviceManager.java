/*
 * Keeps a map of registered devices keyed by primary identifier and resolves identifier strings to
 * devices by trying three sources in turn: that map, then the class-device lookup for identifiers
 * starting with "services.", then the devices of each frame returned by the DashboardSettings
 * singleton. Registration and removal synchronize on the map, while locateDevice reads it without
 * taking that lock.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.deviceclasses.DeviceClassManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeviceManager implements IDeviceManager {
    /**
     * Keyed by each device's primary identifier, so registering a second device with the same
     * identifier replaces the first.
     */
    private final Map<String, Device> registeredDevices = new HashMap<String, Device>();

    private final DeviceClassManager deviceClasses = new DeviceClassManager(); 

    @Override
    public Collection<Device> getRegisteredDevices(){
        // Returns the map's live values view, not a copy, so it reflects later registrations and
        // removals.
        return registeredDevices.values();
    }

    @Override
    public void registerDevice(Device device) {
        synchronized(registeredDevices)
        {
            registeredDevices.put(device.getPrimaryIdentifier(), device);
        }
    }

    @Override
    public void unregisterDevice(Device device){
        synchronized(registeredDevices){
            String deviceIdentifier = device.getPrimaryIdentifier();
            // Removes the entry only when it holds this same instance, so unregistering a device
            // that a newer one with the same identifier has replaced leaves the newer one
            // registered.
            if (registeredDevices.get(deviceIdentifier) == device) {
                registeredDevices.remove(deviceIdentifier);
            }
        }
    }

    @Override
    public Device locateDevice(String deviceIdentifier) {
        Device device = registeredDevices.get(deviceIdentifier);
        if (device != null) {
            return device;
        }
        if (isServiceDevice(deviceIdentifier)) {
            device = getServiceClassDevice(deviceIdentifier);
            if (device != null) {
                return device;
            }
        }
        // The frame search gets a lowercased identifier, so "Frame1.Card" is searched as
        // "frame1.card".
        return locateDeviceInFrame(deviceIdentifier.toLowerCase());
    }

    @Override
    public DeviceClassManager getDeviceClassManager() {
        return deviceClasses;
    }

    private boolean isServiceDevice(String deviceIdentifier) {
        return deviceIdentifier.startsWith("services.");
    }

    private Device getServiceClassDevice(String deviceIdentifier) {
        // Strips the prefix, e.g. "services.router" becomes "router"; a null answer from the class
        // manager lets locateDevice fall through to the frame search.
        String newDeviceIdentifier = deviceIdentifier.substring("services.".length());
        return deviceClasses.getClassDevice(newDeviceIdentifier, false);   // we don't want to create a device here...
    }

    private Device locateDeviceInFrame(String deviceIdentifier) {
        for (GearFrame frame : DashboardSettings.getFrameConnectionManager().getFrames()) {
            // The rewritten identifier carries over to the next frame, so a substitution made for
            // one frame stays in effect for every later frame in the loop.
            deviceIdentifier = getUpdatedDeviceIdentifier(deviceIdentifier, frame);
            Device matchedDevice = findMatchingDevice(deviceIdentifier, frame.getDevices());
            if (matchedDevice != null) {
                return matchedDevice;
            }
        }
        return null;
    }

    private String getUpdatedDeviceIdentifier(String deviceIdentifier, GearFrame frame) {
        if (frame.getPrimaryIdentifier() != null && deviceIdentifier.contains(frame.getPrimaryIdentifier().toLowerCase())) {
            return deviceIdentifier;
        }
        String[] secondaryIDs = frame.getSecondaryIdentifiers();
        if (secondaryIDs == null) {
            return deviceIdentifier;
        }
        for (String secondaryID : secondaryIDs) {
            if (frame.getPrimaryIdentifier() != null && deviceIdentifier.contains(secondaryID.toLowerCase())) {
                deviceIdentifier = deviceIdentifier.replace(secondaryID.toLowerCase(), frame.getPrimaryIdentifier());
                break;
            }
        }
        return deviceIdentifier;
    }

    private Device findMatchingDevice(String deviceIdentifier, DeviceTable devices) {
        for (Device checkDevice : devices) {
            // The comparison ignores case because the identifier was lowercased, while a
            // substituted primary identifier keeps its original case.
            if (deviceIdentifier.compareToIgnoreCase(checkDevice.getPrimaryIdentifier()) == 0) {
                return checkDevice;
            }
        } 
        return null;
    }

}
