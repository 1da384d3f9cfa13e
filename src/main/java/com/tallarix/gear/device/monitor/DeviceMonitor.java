package com.tallarix.gear.device.monitor;

/**
 * Wraps one monitored device for the device monitor pool. It records when the device was last
 * serviced and when servicing last did work, and asks the pool for prompt service on request.
 * <p>
 * {@link #getLastServiceTime()} and {@link #getLastWorkTime()} return timestamps
 * (System.currentTimeMillis values), which DeviceMonitorThread compares with its own marks.
 */
public class DeviceMonitor
{
	private final IMonitoredDevice device;

	/** The pool this monitor is registered with, or null. */
	private volatile DeviceMonitorPool pool;

	/** Start time of the last service; 0 until first serviced. */
	private volatile long lastService = 0;

	/** Time the last service that did work finished; 0 until work is done. */
	private volatile long lastWork = 0;

	/** Start time of the last initialization run by the pool; 0 until then. Guarded by the pool. */
	long lastInitStart = 0;

	/** Set when service is requested while the monitor is out of the queue. Guarded by the pool. */
	boolean serviceRequested = false;

	public DeviceMonitor(IMonitoredDevice device)
	{
		this.device = device;
	}

	public IMonitoredDevice getMonitoredDevice()
	{
		return device;
	}

	void setPool(DeviceMonitorPool pool)
	{
		this.pool = pool;
	}

	/**
	 * Services the device once, recording the service time and, if work was done, the work time.
	 * A runtime exception from the device counts as no work, so it cannot end the worker thread.
	 * 
	 * @return true if the device did work.
	 */
	public boolean serviceDevice()
	{
		lastService = System.currentTimeMillis();
		boolean worked = false;
		try
		{
			worked = device.serviceDevice();
		}
		catch (RuntimeException ex)
		{
			worked = false;
		}
		if (worked)
		{
			lastWork = System.currentTimeMillis();
		}
		return worked;
	}

	/**
	 * Called by the device when it has new work. Moves the device to the front of the pool's
	 * service queue.
	 */
	public void notifyServiceNeeded()
	{
		DeviceMonitorPool p = pool;
		if (p != null)
		{
			p.serviceNeeded(this);
		}
	}

	/**
	 * Returns the timestamp at which the device was last serviced (0 if never).
	 */
	public long getLastServiceTime()
	{
		return lastService;
	}

	/**
	 * Returns the timestamp at which servicing last did work (0 if never).
	 */
	public long getLastWorkTime()
	{
		return lastWork;
	}
}
