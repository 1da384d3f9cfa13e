package com.tallarix.gear.device.sub;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One subscribe/unsubscribe transaction sent to a device, identified by a unique execution ID.
 * The device's reply completes it through {@link #updateComplete(boolean)}, which notifies the
 * listeners and wakes threads waiting on this object.
 */
public class SubscriptionUpdate
{
	private static int exeIDPostfix = 0;

	/**
	 * IDs look like "millis:n"; n wraps after 100000, so the IDs are unique together with the time.
	 */
	private static synchronized String generateExecutionID()
	{
		if (exeIDPostfix > 100000)
		{
			exeIDPostfix = 0;
		}
		return System.currentTimeMillis() + ":" + exeIDPostfix++;
	}

	private final Set<SubscriptionItem> subscribeSet;

	private final Set<SubscriptionItem> unsubscribeSet;

	private final String exeID = generateExecutionID();

	private volatile long startTime;

	private volatile boolean complete = false;

	private volatile boolean success = false;

	private final Set<ISubscriptionUpdateListener> listeners = new LinkedHashSet<ISubscriptionUpdateListener>();

	/**
	 * Either collection may be null, which means empty. The collections are copied.
	 */
	public SubscriptionUpdate(Collection<SubscriptionItem> subscribe, Collection<SubscriptionItem> unsubscribe)
	{
		this.subscribeSet = subscribe == null ? new HashSet<SubscriptionItem>() : new HashSet<SubscriptionItem>(subscribe);
		this.unsubscribeSet = unsubscribe == null ? new HashSet<SubscriptionItem>() : new HashSet<SubscriptionItem>(unsubscribe);
		this.startTime = System.currentTimeMillis();
	}

	public Collection<SubscriptionItem> getSubscribeSet()
	{
		return subscribeSet;
	}

	public Collection<SubscriptionItem> getUnsubscribeSet()
	{
		return unsubscribeSet;
	}

	/**
	 * Whether there is anything to subscribe or unsubscribe.
	 */
	public boolean hasUpdates()
	{
		return !subscribeSet.isEmpty() || !unsubscribeSet.isEmpty();
	}

	/**
	 * Whether there is anything to subscribe, i.e. whether a reply will be awaited.
	 */
	public boolean hasNewSubscriptions()
	{
		return !subscribeSet.isEmpty();
	}

	public String getExeID()
	{
		return exeID;
	}

	/**
	 * Records the time the update became pending; timeouts are measured from it.
	 */
	public void markStarted()
	{
		this.startTime = System.currentTimeMillis();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * Adds a listener told on completion. If the update has already completed, the listener is
	 * told at once.
	 */
	public void addUpdateListener(ISubscriptionUpdateListener listener)
	{
		if (listener == null)
			return;
		synchronized (this)
		{
			if (!complete)
			{
				listeners.add(listener);
				return;
			}
		}
		listener.messageReceived(this);
	}

	/**
	 * Completes the update. Only the first call counts. Waiting threads are woken and the listeners
	 * are told, outside this object's lock.
	 */
	public void updateComplete(boolean success)
	{
		ISubscriptionUpdateListener[] toNotify;
		synchronized (this)
		{
			if (complete)
				return;
			this.success = success;
			this.complete = true;
			notifyAll();
			toNotify = listeners.toArray(new ISubscriptionUpdateListener[listeners.size()]);
			listeners.clear();
		}
		for (ISubscriptionUpdateListener listener : toNotify)
		{
			listener.messageReceived(this);
		}
	}

	@Override
	public String toString()
	{
		return "SubscriptionUpdate[" + exeID + " subscribe=" + subscribeSet + " unsubscribe=" + unsubscribeSet + "]";
	}
}
