package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>
 * DeviceTable</code> is a table of devices that is indexed by slot number.
 *
 * DeviceTable uses a ConcurrentHashMap as the base map, so the table may be
 * updated while it is being iterated. Putting a device into an occupied slot
 * replaces the previous device.
 */
public class DeviceTable implements Iterable<Device>
{
    /** The wrapping map */
    private Map<Integer, Device> map;

    /** 
     * Construct a new <code>DeviceTable</code>.
     */
    public DeviceTable()
    {
        map = new ConcurrentHashMap<Integer, Device>();
    }

    /** 
     * Put a new value in the table using a specified slot number as the index.
     *
     * @param slot the slot to use as the index.
     * @param device the <code>Device</code> to be placed in this slot.
     * @return the <code>Device</code> object that was previously in this 
     *  slot, if any.
     */
    public Device put(int slot, Device device)
    {
        // Replaces any device already in the slot. ConcurrentHashMap rejects a null device with a
        // NullPointerException.
        return map.put(getKey(slot), device);
    }

    /**
     * Put a new value in the table using the <code>Device</code>'s slot 
     * number as the index.
     *
     * @param device the <code>Device</code> to be placed in this slot.
     * @return the <code>Device</code> object that was previously in this 
     *  slot, if any.
     */
    public Device put(Device device)
    {
        // A null device is ignored and null is returned.
        if (device != null)
        {
            return put(device.getSlot(), device);
        }

        return null;
    }

    /** Get the <code>Device</code> in a specified slot (by index). */
    public Device get(int slot)
    {
        return map.get(getKey(slot));
    }

    /** Remove the <code>Device</code> in a specified slot (by index). */
    public Device remove(int slot)
    {
        return map.remove(getKey(slot));
    }

    public Device remove(Device device)
    {
        if (device != null)
        {
            // Removes whatever occupies the device's slot, even if it is a different Device
            // object.
            return remove(device.getSlot());
        }

        return null;
    }

    /** Remove all the elements from the table. */
    public void clear()
    {
        map.clear();
    }

    /** Get the number of elements in the table. */
    public int size()
    {
        return map.size();
    }

    /** An Iterator for Devices in the table. */
    public Iterator<Device> iterator()
    {
        // Weakly consistent: never throws ConcurrentModificationException, and may or may not
        // reflect concurrent puts and removes.
        return map.values().iterator();
    }
    
    /** An Iterator for keys ... position of devices in the table. */
    public Iterator<Integer> keys()
    {
        return map.keySet().iterator();
    }
    
    /** Helper method to get a key object from a slot number. */
    public static Integer getKey(int slot)
    {
        // Keys compare by equals, so a fresh Integer still finds the entry.
        return new Integer(slot);
    }
}
