/*
 * Worker loop that keeps taking device monitors from a shared pool until the pool returns null or
 * shutdown is called. An online but uninitialized device is queued for initialization. Any other
 * device is serviced first, then returned to the service queue if it is initialized or offline.
 * When a device's last service time is newer than the last recorded work, the thread pauses: 100
 * ms if work was done since the previous pause, otherwise 500 ms.
 */
package com.tallarix.gear.device.monitor;

public class DeviceMonitorThread implements Runnable {

	private DeviceMonitorPool monitorPool;

	private long lastRealWorkDone = System.currentTimeMillis();
	private long lastWorkDone = System.currentTimeMillis();

	/**
	 * Cleared by shutdown; the loop reads it only in its condition, so the current device is
	 * finished first.
	 */
	private boolean stayAlive = true;

	/*****************************************************************/
	/* M E T H O D S                                                 */
	/*****************************************************************/

	public DeviceMonitorThread(DeviceMonitorPool monitorPool) {
		this.monitorPool = monitorPool;
	}

	public void shutdown() {
		stayAlive = false;
	}

	@Override
	public void run() {
		for (DeviceMonitor dm = monitorPool.getServiceDevice(); stayAlive && dm != null; dm = monitorPool
				.getServiceDevice()) {
			long lastServiceTime = dm.getLastServiceTime();
			boolean addToServiceQueue = false;
			boolean doneWork = false;
			IMonitoredDevice monitoredDevice = dm.getMonitoredDevice();
			if (monitoredDevice.isOnline() && !monitoredDevice.isInitialized()) {
				doneWork = monitorPool.queueForInitialization(dm) || doneWork;
			} else {
				doneWork = dm.serviceDevice() || doneWork;
				if (monitoredDevice.isInitialized()) {
					addToServiceQueue = true;
				} else if (monitoredDevice.isOnline()) {
					doneWork = monitorPool.queueForInitialization(dm) || doneWork;
				} else {
					addToServiceQueue = true;
				}
			}
			if (doneWork) {
				lastWorkDone = Math.max(lastWorkDone, dm.getLastWorkTime());
				lastRealWorkDone = lastWorkDone;
			}
			if (lastServiceTime > lastWorkDone) {
				try {
					// The two stamps differ only when a pause has reset lastWorkDone and no work
					// has been done since, which is the idle case.
					if (lastRealWorkDone != lastWorkDone) {
						// No work since the last pause: back off longer
						Thread.sleep(500);
					} else {
						// Work was done recently: pause only briefly
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
				lastWorkDone = System.currentTimeMillis();
			}
			if (addToServiceQueue) {
				// Initialized or offline devices go back into the service queue
				monitorPool.addToServiceQueue(dm);
			}
		}
	}
}
