/*
 * Keeps a two-way map between slot numbers and shared devices, chooses free slots, and leaves the
 * actual publishing to subclasses through reallyShareDevice and reallyUnshareDevice. Each
 * effective share or unshare snapshots the device list before the change. It then fires a
 * "ShardDeviceList" property change carrying the old and new snapshots.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.gear.device.Device;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractGearProxyServer implements IGearProxyServer {

	private PropertyChangeSupport propSupport;
	/**
	 * Maps slot to device, while reverseMap maps device to slot. shareDevice and unshareDevice
	 * update both so they stay in step.
	 */
	private Map<Integer, Device> sharedDevices;
	private Map<Device, Integer> reverseMap;

	protected AbstractGearProxyServer() {
		sharedDevices = new ConcurrentHashMap<Integer, Device>();
		reverseMap  = new ConcurrentHashMap<Device, Integer>();
		propSupport = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener pl) {
		propSupport.addPropertyChangeListener(pl);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener pl) {
		propSupport.addPropertyChangeListener(propertyName, pl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pl) {
		propSupport.removePropertyChangeListener(pl);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener pl) {
		propSupport.removePropertyChangeListener(propertyName, pl);
	}
	
	public Device getSharedDevice(Integer slot) {
		Device retDevice = null;
		if(sharedDevices != null)
			retDevice = sharedDevices.get(slot);
		return retDevice;
	}

	@SuppressWarnings("unchecked")
	public ObjectChoice<Device>[] getSharedDevices() {
		Map.Entry<Integer, Device>[] tmpCopy = null;
		// The entries are copied into an array while holding the map's lock, so the loop below
		// works on a fixed snapshot.
		synchronized(sharedDevices) {
			tmpCopy = (Map.Entry<Integer, Device>[])sharedDevices.entrySet().toArray(new Map.Entry[sharedDevices.size()]);
		}
		ObjectChoice<Device>[] retValues = new ObjectChoice[tmpCopy.length];
		for(int i = 0; i < tmpCopy.length; i++) {
			Map.Entry<Integer, Device> se = tmpCopy[i];
			// Example: a device in slot 3 becomes "Virtual Slot 3: " followed by its long name,
			// with 3 as the key and the device as the value.
			retValues[i] = new ObjectChoice<Device>("Virtual Slot " + se.getKey()+": "+se.getValue().getLongName(), se.getKey(), se.getValue());
		}
		return retValues;
	}

	protected abstract void reallyShareDevice(Integer slot, Device dev);

	/**
	 * Probes upward from wantedSlot, or from 0 when it is null, until it finds a free slot.
	 * Example: with slots 2 and 3 taken, a wanted slot of 2 gives 4.
	 */
	protected int getNextSlot(Integer wantedSlot, String devID) {
		int nextDevice = wantedSlot != null?wantedSlot:0;
		while(sharedDevices.containsKey(nextDevice)) {
			nextDevice++;
		}
		return nextDevice;
	}

	public Integer shareDevice(Integer wantedSlot, Device dev) {
		// A device that is already shared keeps its slot, and no event is fired.
		Integer retInt = reverseMap.get(dev);
		if(retInt != null)
			return retInt;

		// The list is captured before the maps change so it can be sent as the event's old value.
		ObjectChoice<Device>[] oldValues = getSharedDevices();
		int nextDevice = getNextSlot(wantedSlot, dev.getPrimaryIdentifier());
		sharedDevices.put(nextDevice, dev);
		reverseMap.put(dev, nextDevice);
		// Both maps are updated before the subclass hook, so the hook and any listener see the
		// device as shared.
		reallyShareDevice(nextDevice, dev);
		notifyDeviceListChanged(oldValues);
		return nextDevice;
	}

	protected abstract void reallyUnshareDevice(Integer slot, Device dev);

	/**
	 * A null slot or an empty slot returns null, and no event is fired.
	 */
	public Device unshareDevice(Integer slotNumber) {
		if(slotNumber == null)
			return null;
		ObjectChoice<Device>[] oldValues = getSharedDevices();
		Device dev = sharedDevices.remove(slotNumber);
		if(dev != null) {
			reverseMap.remove(dev);
			reallyUnshareDevice(slotNumber, dev);
			notifyDeviceListChanged(oldValues);
		}
		return dev;
	}

	protected void notifyPropertyChanged(String property, Object oldV, Object newV) {
		propSupport.firePropertyChange(property, oldV, newV);
	}

	protected void notifyDeviceListChanged(ObjectChoice<Device>[] oldValues) {
		// Old and new values are distinct arrays, and array equality is identity, so
		// PropertyChangeSupport does not suppress the event.
		propSupport.firePropertyChange("ShardDeviceList", oldValues, getSharedDevices());
	}

	/**
	 * A device that is not shared returns null.
	 */
	public Device unshareDevice(Device dev) {
		Integer slot = reverseMap.get(dev);
		if(slot != null) {
			return unshareDevice(slot);
		}
		return null;
	}
	
	public abstract int getConnectionCount();
	
}
