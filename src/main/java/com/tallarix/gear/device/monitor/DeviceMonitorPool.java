package com.tallarix.gear.device.monitor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Services the registered device monitors. It owns a service queue that a few
 * DeviceMonitorThreads work through round-robin, and a separate initialization worker that runs
 * {@link IMonitoredDevice#initDevice()} for devices that are online but not yet initialized, so a
 * slow initialization does not hold up the servicing of other devices.
 * <p>
 * A monitor is in at most one place at a time: the service queue, a service thread, or the
 * initialization worker. The threads are daemons and start with the first device.
 */
public class DeviceMonitorPool
{
	/** Number of service threads. */
	private static final int SERVICE_THREADS = 4;

	/** Number of initialization threads. */
	private static final int INIT_THREADS = 4;

	/** Minimum time between two initializations of the same device, in ms. */
	private static final long MIN_INIT_INTERVAL = 1000;

	private static final AtomicInteger poolCount = new AtomicInteger();

	/** Registered monitors. */
	private final Set<DeviceMonitor> devices = Collections.newSetFromMap(new IdentityHashMap<DeviceMonitor, Boolean>());

	/** Monitors waiting for service, in order. */
	private final ArrayDeque<DeviceMonitor> serviceQueue = new ArrayDeque<DeviceMonitor>();

	/** Monitors in serviceQueue, for quick membership checks. */
	private final Set<DeviceMonitor> queued = Collections.newSetFromMap(new IdentityHashMap<DeviceMonitor, Boolean>());

	/** Monitors handed to the initialization worker and not yet returned. */
	private final Set<DeviceMonitor> initializing = Collections.newSetFromMap(new IdentityHashMap<DeviceMonitor, Boolean>());

	private final int poolID = poolCount.incrementAndGet();

	private ScheduledThreadPoolExecutor initWorker;

	private boolean threadsStarted = false;

	public DeviceMonitorPool()
	{
	}

	/**
	 * Registers a monitor and queues it for service. Starts the worker threads on first use.
	 */
	public void addDevice(DeviceMonitor dm)
	{
		if (dm == null)
			return;
		dm.setPool(this);
		synchronized (this)
		{
			startThreads();
			if (devices.add(dm))
			{
				addToServiceQueue(dm);
			}
		}
	}

	/**
	 * Unregisters a monitor. A monitor currently being serviced or initialized is not put back in
	 * the queue afterwards.
	 */
	public synchronized void removeDevice(DeviceMonitor dm)
	{
		if (dm == null)
			return;
		devices.remove(dm);
		if (queued.remove(dm))
		{
			serviceQueue.remove(dm);
		}
		dm.serviceRequested = false;
	}

	/**
	 * Blocks until a monitor is waiting for service and returns it. The caller owns the monitor
	 * until it hands it back through {@link #addToServiceQueue(DeviceMonitor)} or
	 * {@link #queueForInitialization(DeviceMonitor)}.
	 * 
	 * @return the next monitor to service, or null if the waiting thread was interrupted.
	 */
	public synchronized DeviceMonitor getServiceDevice()
	{
		while (serviceQueue.isEmpty())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
		DeviceMonitor dm = serviceQueue.poll();
		queued.remove(dm);
		return dm;
	}

	/**
	 * Puts a registered monitor at the end of the service queue, or at the front when service was
	 * requested for it meanwhile. Unregistered monitors and monitors already queued or being
	 * initialized are ignored.
	 */
	public synchronized void addToServiceQueue(DeviceMonitor dm)
	{
		if (dm == null || !devices.contains(dm) || queued.contains(dm) || initializing.contains(dm))
			return;
		if (dm.serviceRequested)
		{
			dm.serviceRequested = false;
			serviceQueue.addFirst(dm);
		}
		else
		{
			serviceQueue.addLast(dm);
		}
		queued.add(dm);
		notifyAll();
	}

	/**
	 * Called through {@link DeviceMonitor#notifyServiceNeeded()}: a queued monitor moves to the
	 * front; one that is out of the queue goes to the front when it comes back.
	 */
	synchronized void serviceNeeded(DeviceMonitor dm)
	{
		if (!devices.contains(dm))
			return;
		if (queued.contains(dm))
		{
			serviceQueue.remove(dm);
			serviceQueue.addFirst(dm);
			notifyAll();
		}
		else
		{
			dm.serviceRequested = true;
		}
	}

	/**
	 * Hands a monitor to the initialization worker, which calls initDevice() if the device is
	 * still online and uninitialized, then puts the monitor back in the service queue. The same
	 * device is initialized at most once per {@link #MIN_INIT_INTERVAL}; an earlier request waits
	 * for the interval to pass.
	 * 
	 * @return true if the monitor was queued for initialization; false if it is already
	 *         initializing (it comes back to the service queue when that finishes) or is not
	 *         registered.
	 */
	public boolean queueForInitialization(final DeviceMonitor dm)
	{
		long delay;
		synchronized (this)
		{
			if (dm == null || !devices.contains(dm) || initializing.contains(dm))
				return false;
			if (queued.remove(dm))
			{
				serviceQueue.remove(dm);
			}
			initializing.add(dm);
			delay = Math.max(0, dm.lastInitStart + MIN_INIT_INTERVAL - System.currentTimeMillis());
		}
		initWorker.schedule(new Runnable()
		{
			public void run()
			{
				runInitialization(dm);
			}
		}, delay, TimeUnit.MILLISECONDS);
		return true;
	}

	private void runInitialization(DeviceMonitor dm)
	{
		try
		{
			boolean registered;
			synchronized (this)
			{
				dm.lastInitStart = System.currentTimeMillis();
				registered = devices.contains(dm);
			}
			IMonitoredDevice device = dm.getMonitoredDevice();
			if (registered && device.isOnline() && !device.isInitialized())
			{
				device.initDevice();
			}
		}
		catch (RuntimeException ex)
		{
			// The device stays uninitialized and is retried later.
		}
		finally
		{
			synchronized (this)
			{
				initializing.remove(dm);
				addToServiceQueue(dm);
			}
		}
	}

	private void startThreads()
	{
		if (threadsStarted)
			return;
		threadsStarted = true;
		for (int i = 0; i < SERVICE_THREADS; i++)
		{
			Thread t = new Thread(new DeviceMonitorThread(this), "DeviceMonitor-" + poolID + "-" + i);
			t.setDaemon(true);
			t.start();
		}
		final AtomicInteger initCount = new AtomicInteger();
		initWorker = new ScheduledThreadPoolExecutor(INIT_THREADS, new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "DeviceInit-" + poolID + "-" + initCount.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}
}
