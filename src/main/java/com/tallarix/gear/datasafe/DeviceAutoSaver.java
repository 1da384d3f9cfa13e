package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Class that takes care of automatically tracking and saving Xml devices. When a tracked
 * device reports its dirty state turning on, it is queued up for save with this class.
 */
public class DeviceAutoSaver implements Runnable {
	
	private static Object sync = new Object();
	private static DeviceAutoSaver instance = null;
	
	public static DeviceAutoSaver getInstance() {
		synchronized(sync) {
			if (instance == null) {
				instance = new DeviceAutoSaver();
			}
		}
		
		return instance;
	}
		
	private IQueueThread threads = new QueueThread("XML Device Auto Saver", 1, true, 30000L);
	//Keep track of tracked devices so a device is only listened to once and
	//is dropped once it gets closed.
	private Set<ISaveableDevice> devices = new HashSet<ISaveableDevice>();
	private Queue<ISaveableDevice> saveQueue = new LinkedList<ISaveableDevice>();
	
	/**
	 * Adds a device for tracking. If the device is closed it is removed from
	 * tracking.
	 * @param dev The device to add to the saving queue if it is dirty.
	 */
	public void trackDevice(ISaveableDevice dev) {
		if (dev != null) {
			boolean added = false;
			synchronized(devices) {
				added = devices.add(dev);
			}
			
			// Only the first call for a device attaches a listener, so tracking it again cannot
			// fire duplicate saves.
			if (added) {
				((Device)dev).addDeviceListener(new DeviceListener2() {

					@Override
					public void statusChanged(Device device) {
						
					}

					@Override
					public void deviceChanged(Device device) {
						
					}

					@Override
					public void deviceClosed(Device device) {
						device.removeDeviceListener(this);
						synchronized(devices) {
							devices.remove(device);
						}
					}

					@Override
					public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
						// Only a change to dirty queues a save; turning clean is ignored.
						if (ISaveableDevice.PROP_DIRTY_STATE.equals(propertyName) && Boolean.TRUE.equals(newValue)) {
							addToSaveQueue(dev);
						}
					}
					
				});
			}
		}
	}
	
	private void addToSaveQueue(ISaveableDevice dev) {
		if (dev.isAutoSave() && dev.isSaveableRoot()) {
			synchronized(saveQueue) {
				// A device already waiting is not queued twice; each queued entry schedules one
				// run, and each run saves one device.
				if (!saveQueue.contains(dev)) {
					saveQueue.add(dev);
					threads.invokeLater(this);
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			// Each save waits 100 ms first; an interrupt only cuts the wait short and the save
			// still runs.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			Thread.sleep(100);
		} catch (InterruptedException e) {	}
		
		ISaveableDevice device = null;
		synchronized(saveQueue) {
			device = saveQueue.poll();
		}
		
		if (device != null) {
			// A failed save of a device that is still open is queued again, which schedules
			// another run, so a device that keeps failing keeps retrying.
			if (!device.save() && !device.isClosed()) {
				//Put back on the queue to try again if the save failed.
				addToSaveQueue(device);
			}
		}
	}
}
