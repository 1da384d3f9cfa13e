package com.tallarix.gear.deviceclasses;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class that manages the settings (how to assign how devices to device classes)
 * and providing the device that maps to the "preferred device" for each class
 * of device.
 *
 */
public class DeviceClassManager {

	/**
	 * Listeners registered under this prefix plus a class name receive that class's Device[] each
	 * time its device list changes.
	 */
	public static final String PROP_DEVICES_PREFIX = "Devices.";
	public static final String PROP_DEVICE_CLASS_TYPES = "DeviceMappings";
	public static final String PROP_DEVICE_MAPPING_PREFIX = "DeviceMapping:";
	public static final String PROP_DEVICE_STATUS = "DeviceStatus";

	public static final String PROP_DEVICE_MAPPINGS = "DeviceMappings";
	
	/**
	 * Every device event is routed through checkDevice, so class membership follows the device's
	 * open, initialized and online state.
	 */
	private DeviceListener deviceListener = new DeviceListener() {

		@Override
		public void statusChanged(Device device) {
			// A null old value makes PropertyChangeSupport fire even when the same device reports
			// twice.
			pcs.firePropertyChange(PROP_DEVICE_STATUS, null, device);
		}

		@Override
		public void deviceChanged(Device device) {
			checkDevice(device);
		}

		@Override
		public void deviceClosed(Device device) {
			checkDevice(device);
		}
	};
	
	public static final String SERVICE_DEVICE_PREFIX = "services.";

	private PropertyChangeSupport pcs;
    
	// Maps class name -> retarget device. If Null, then
    // the class has not been created yet, or no device has
    // been mapped to this class.
	private Map<String, RetargetDevice> classDevices = new HashMap<String, RetargetDevice>();
	
	// The preferred device mapping
    private Map<String, String> preferredDevicesMappings = new HashMap<String, String>();
    private Map<String, Device> preferredDevices = new HashMap<String, Device>();
	
	//device -> string[] mapping.
	private Map<Device, String[]> allClassesForDevice = new HashMap<Device, String[]>();
	private Map<String, LinkedHashSet<Device>> allDevicesForClasses = new HashMap<String, LinkedHashSet<Device>>();
	
	/**
	 * Registers a global listener; close() must be called to unregister it.
	 */
	public DeviceClassManager() {
		pcs = new PropertyChangeSupport(this);
		Device.getGlobalDeviceListenerManager().addGlobalDeviceListener(deviceListener);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}
	
	public void addPropertyChangeListener(String prop, PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(prop, pcl);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}
	
	public void removePropertyChangeListener(String prop, PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(prop, pcl);
	}

	public void close() {
		Device.getGlobalDeviceListenerManager().removeGlobalDeviceListener(deviceListener);
	}
	
	/**
	 * Removes the device from every class it was recorded under. A device that was never added is
	 * ignored.
	 */
	public void removeDevice(Device d) {
		String[] classesForDevice = allClassesForDevice.remove(d);
		if (classesForDevice == null) {
			return; // Not present.
		}
		for (String clazz : classesForDevice) {
			remove(clazz, d);
		}
	}
	
	/**
	 * Empty class sets are dropped so getAvailableClasses lists only classes that still have at
	 * least one device.
	 */
	private void remove(String clazz, Device d) {
		boolean classListUpdated = false;
		Collection<Device> col = allDevicesForClasses.get(clazz);
		if (col != null) {
			classListUpdated = col.remove(d);
			if (col.isEmpty()) {
				allDevicesForClasses.remove(clazz);
			}
			// remove preferred for this class if exists
			preferredDevices.remove(clazz, d);
		}
		if (classDevices.containsKey(clazz) && classDevices.get(clazz).getRealDevice() == d) {
			classDevices.remove(clazz);
		}
		pcs.firePropertyChange(PROP_DEVICE_MAPPINGS, null, getPreferredMappings());
		if (classListUpdated) {
			pcs.firePropertyChange(PROP_DEVICES_PREFIX + clazz, null, getDevices(clazz));
		}
	}

	/**
	 * Creates the class entry when needed. doAdd is true only for the first device of a class,
	 * which is when the available class list grows.
	 */
	private void add(String clazz, Device device) {
		boolean classListUpdated = false;
		boolean doAdd = false;
		LinkedHashSet<Device> col = allDevicesForClasses.get(clazz);
		if (col == null) {
			col = new LinkedHashSet<Device>();
			allDevicesForClasses.put(clazz, col);
		}
		if (col.isEmpty()) {
			doAdd = true;
		}
		classListUpdated = col.add(device);
		
		// Only a preferred device gets a retarget device here, because acceptAny is false.
		getClassDevice(clazz, false); // Make sure a class is available
		if (doAdd) {
			pcs.firePropertyChange(PROP_DEVICE_MAPPINGS, null, getPreferredMappings());	
		}
		if (classListUpdated) {
			pcs.firePropertyChange(PROP_DEVICES_PREFIX + clazz, null, getDevices(clazz));
		}
	}
	
	/**
	 * The class list is diffed against the previous one, so classes kept across updates are
	 * neither removed nor re-added, and no events fire for them.
	 */
	public void updateDevice(Device device) {
		// For each class listed in the device: remove old, add added
		String[] deviceClasses = device.getDeviceClasses();
		if (deviceClasses == null || deviceClasses.length == 0) {
			removeDevice(device);
			return;
		}
		for (int i=0; i<deviceClasses.length; i++) {
			String className = deviceClasses[i];
			// Strips the last '_' suffix, for example "Switcher_2" to "Switcher" and "A_B_C" to
			// "A_B". A name starting with '_' is left unchanged. The device's own array is
			// overwritten.
			if (className.indexOf('_') > 0) {
				className = className.substring(0, className.lastIndexOf('_'));
				deviceClasses[i] = className;
			}
		}
		
		Set<String> existingRegistrations = null;

		String[] oldClasses = allClassesForDevice.get(device);
		// The new list is stored before the diff, so remove() and add() run against the current
		// mapping.
		allClassesForDevice.put(device, deviceClasses);
		
		if (oldClasses != null) {
			for (int i=0; i<oldClasses.length; i++) {
				boolean found = false;
				for (String clazz : deviceClasses) {
					if (oldClasses[i] != null && oldClasses[i].equals(clazz)) {
						found = true;
						if (existingRegistrations == null) {
							existingRegistrations = new HashSet<String>();
						}
						existingRegistrations.add(clazz);
						break;
					}
				}
				if (!found) {
					remove(oldClasses[i], device);
				}
			}
		}
		for (String className : deviceClasses) {
			if (existingRegistrations == null || !existingRegistrations.contains(className)) {
				add(className, device);
			}
		}
	}
	
	public Device[] getDevices(String clazz) {
		Collection<Device> col = allDevicesForClasses.get(clazz);
		if (col == null) {
			return new Device[0];
		}
		return col.toArray(new Device[col.size()]);
	}
	
	public String[] getAvailableClasses() {
		return allDevicesForClasses.keySet().toArray(new String[allDevicesForClasses.size()]);
	}
	
	/**
	 * Returns the retarget device for the class or null if not available.
	 */
	public RetargetDevice getClassDevice(String clazz, boolean acceptAny) {
		// This also needs to ensure that the devices still exist and are
		// initialized.
		RetargetDevice retargetDevice = classDevices.get(clazz);
		if (retargetDevice != null && !retargetDevice.isClosed()) {

			String preferredMapping = getPreferredMapping(clazz);
			if (preferredMapping != null) {
				// Make sure the device we are using is the primary one.
				Device real = retargetDevice.getRealDevice();
				if (real != null) {
					if (real.matchesIdentifier(preferredMapping)) {
						return retargetDevice;
					} else {
						real = getPreferredDevice(clazz);
						if (real == null || real.isClosed()) {
							// keep on working,
						} else {
							classDevices.remove(clazz);
							retargetDevice.close();
							retargetDevice = null;
						}
					}
				}
			}
			
			if (retargetDevice != null) {
				return retargetDevice;
			}
		}
		Device foundDevice = getPreferredDevice(clazz);
		
		// With acceptAny, the earliest added device of the class is used, because the set keeps
		// insertion order.
		if (foundDevice == null && acceptAny) {
			LinkedHashSet<Device> col = allDevicesForClasses.get(clazz);
			if (col != null && !col.isEmpty()) {
				foundDevice = col.iterator().next();
			}
		}
		
		// A retarget device is created only if the chosen device still reports the class.
		if (foundDevice != null && foundDevice.implementsClass(clazz)) {
			RetargetDevice rd = new RetargetDevice(clazz);
			rd.initDevice(foundDevice);
			classDevices.put(clazz, rd);
			pcs.firePropertyChange(PROP_DEVICE_MAPPINGS, null, getPreferredMappings());
			return rd;
		}
		return null;
	}
	
	public String getPreferredMapping(String clazz) {	
		return preferredDevicesMappings.get(clazz);
	}
	
	/**
	 * Returns the preferred device for the class if possible, and null
	 * if not.
	 * 
	 * @param clazz
	 * @return
	 */
	public Device getPreferredDevice(String clazz) {
		Device d = preferredDevices.get(clazz);
		if (d != null) {
			return d;
		}
		String mappedID = getPreferredMapping(clazz);
		if (mappedID != null) {
			Collection<Device> col = allDevicesForClasses.get(clazz);
			if (col != null) {
				for (Device checkD : col) {
					if (checkD.matchesIdentifier(mappedID)) {
						preferredDevices.put(clazz, checkD);
						return checkD;
					}
				}
				// No Device Found
				return null;
			}
		}
		return null;
	}
	
	/**
	 * A device stays registered only while it is open, initialized and online.
	 */
	protected void checkDevice(Device d) {
		if (!d.isClosed() && d.isInitialized()) {
			if (d.isOnline()) {
				updateDevice(d);
			} else {
				removeDevice(d);
			}
		} else {
			removeDevice(d);
		}
	}
	
	public Map<String, String> getPreferredMappings() {
		return Collections.unmodifiableMap(preferredDevicesMappings);
	}
	
	public void setPreferredMapping(String clazz, String primaryID) {
		setPreferredMapping(clazz, primaryID, true);
	}
	
	/**
	 * notifyAll false lets restoreSettings apply many mappings and then fire a single
	 * DeviceMappings event.
	 */
	protected void setPreferredMapping(String clazz, String primaryID, boolean notifyAll) {
		// set the primary devices... and notify listeners of a new list of service devices
		// (May also want to remove those if not in use, thus the primary devices passed in
		// to this function should perhaps be a Map<String, String[])
		
	
		// Check to make sure it isn't the same
		String oldMapping = preferredDevicesMappings.get(clazz);
		// The identity check covers the case where both values are null.
		if (oldMapping == primaryID || (oldMapping != null && oldMapping.equals(primaryID))) {
			return;
		}
		
		boolean remove = false;
		preferredDevices.remove(clazz);
		// An empty ID is treated the same as null and clears the mapping.
		if (primaryID == null || primaryID.isEmpty()) {
			preferredDevicesMappings.remove(clazz);
		} else {
			remove = true;
			preferredDevicesMappings.put(clazz, primaryID);
		}
		
		// Reset existing devices:
		RetargetDevice classDevice = classDevices.get(clazz);
		if (classDevice != null) {
			if (remove) {
				// The closed device stays in classDevices. getClassDevice treats a closed one as
				// absent and builds a new one for the new preferred device.
				classDevice.close();
			} else {
				Device d = classDevice.getRealDevice();
				// if the primary ID isn't correct, remove, 
				// otherwise, continue to run with the existing device
				if (d != null && !d.matchesIdentifier(primaryID)) {
					classDevices.remove(clazz);
					classDevice.close();
				}
			}			
		} else {
			// Make sure a class is available
			getClassDevice(clazz, false); 
		}
		pcs.firePropertyChange(PROP_DEVICE_MAPPING_PREFIX + clazz, oldMapping, primaryID);
		if (notifyAll) {
			pcs.firePropertyChange(PROP_DEVICE_MAPPINGS, null, getPreferredMappings());
		}
	}
	
	/**
	 * Two mappings produce count "2" and keys deviceclasses.0.* and deviceclasses.1.*. Order
	 * follows HashMap iteration.
	 */
	public Properties writeSettings() {
		Properties p = new Properties();
		p.setProperty("deviceclasses.count", Integer.toString(preferredDevicesMappings.size()));
		int count = 0;
		for (Map.Entry<String, String> entry : preferredDevicesMappings.entrySet()) {
			p.setProperty("deviceclasses." + count + ".class", entry.getKey()); 
			p.setProperty("deviceclasses." + count + ".device_id", entry.getValue()); 
			count++;
		}
		return p;
	}
	
	private void clearMappings() {
		preferredDevicesMappings.clear();
		preferredDevices.clear();
	}
	
	public void restoreSettings(Properties props) {
		if (props == null) {
			return;
		}
		// Restored mappings replace all current ones. A count that is not an integer throws
		// NumberFormatException after the mappings are already cleared.
		clearMappings();

		String countStr = props.getProperty("deviceclasses.count"); 
		if (countStr != null) {
			int count = Integer.parseInt(countStr);
			for (int i=0; i<count; i++) {
				String clazz = props.getProperty("deviceclasses." + i + ".class"); 
				String id = props.getProperty("deviceclasses." + i + ".device_id"); 
				// Entries missing a class or an ID are skipped.
				if (clazz != null && id != null) {
					setPreferredMapping(clazz, id, false);
				}
			}
		}
		pcs.firePropertyChange(PROP_DEVICE_MAPPINGS, null, getPreferredMappings());	
	}
}
