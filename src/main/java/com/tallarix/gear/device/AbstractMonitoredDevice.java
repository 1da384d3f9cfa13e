package com.tallarix.gear.device;

import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;

/**
 * Base class for devices that register a <code>DeviceMonitor</code> with
 * the device monitor pool.
 */
public abstract class AbstractMonitoredDevice extends Device implements IMonitoredDevice
{
    
    /** The monitor for this device. */
    private DeviceMonitor monitor;
    
    /** Constructor that takes slot number and GearFrame object. */
    public AbstractMonitoredDevice(int slotNum, GearFrame frame)
    {
        super(slotNum, frame);
    }
     
    @Override
    public void close()
    {
        stopDevice();
        super.close();
        stopDevice();
    }
    
    /** Create and register the device monitor unless the device is closed. */
    protected void startDeviceMonitor()
    {
        // Dont start a monitor for a closed device...
        if (isClosed())
            return;
        
        // A closed device never gets a monitor, so notifyServiceNeeded does nothing for it unless
        // a monitor was started before the close.
        monitor = new DeviceMonitor(this);
        if (monitor != null)
            dmp.addDevice(monitor);
    }
    
    /** Notify the device monitor of a service request from this device. */
    protected void notifyServiceNeeded()
    {
        // The field is read once into a local, so the null check and the call act on the same
        // monitor.
        DeviceMonitor dm = monitor;
        if (dm != null)
            dm.notifyServiceNeeded();
    }
    
    /** Unregister the device monitor. */
    protected void stopDevice()
    {
        // This unregisters the monitor from the pool but keeps the reference, so
        // notifyServiceNeeded still reaches it afterwards.
        if (monitor != null)
            dmp.removeDevice(monitor);
    }     
}
