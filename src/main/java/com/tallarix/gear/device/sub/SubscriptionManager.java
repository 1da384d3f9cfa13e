package com.tallarix.gear.device.sub;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.IDeviceObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Per-device front end for subscriptions and device observers. It remembers the owners and
 * observers it registered and passes the calls on to the device.
 */
public class SubscriptionManager
{
	private final Device device;

	private final Set<SubscriptionOwner> owners = new CopyOnWriteArraySet<SubscriptionOwner>();

	private final Set<IDeviceObserver> observers = new CopyOnWriteArraySet<IDeviceObserver>();

	public SubscriptionManager(Device device)
	{
		this.device = device;
	}

	/**
	 * Subscribes the owner's items on the device.
	 * 
	 * @param block wait for the device to confirm the subscription.
	 * @return the request, or null for a null owner.
	 */
	public SubscriptionRequest subscribe(SubscriptionOwner owner, boolean block)
	{
		if (owner == null)
			return null;
		owners.add(owner);
		return device.subscribe(owner, block);
	}

	/**
	 * Removes the owner's items from the device's subscriptions.
	 * 
	 * @return the resulting update, or null if the owner was not subscribed here.
	 */
	public SubscriptionUpdate unsubscribe(SubscriptionOwner owner)
	{
		if (owner == null || !owners.remove(owner))
			return null;
		return device.unsubscribe(owner);
	}

	public void addDeviceObserver(IDeviceObserver observer)
	{
		if (observer == null)
			return;
		if (observers.add(observer))
		{
			device.addDeviceObserver(observer);
		}
	}

	public void removeDeviceObserver(IDeviceObserver observer)
	{
		if (observer == null)
			return;
		if (observers.remove(observer))
		{
			device.removeDeviceObserver(observer);
		}
	}

	/**
	 * Forgets all subscription owners without unsubscribing them, for when the device's
	 * subscriptions are cleared as a whole.
	 */
	public void clearAll()
	{
		owners.clear();
	}

	/**
	 * Unsubscribes the owners that report themselves closed.
	 * 
	 * @return true if any owner was removed.
	 */
	public boolean cleanup()
	{
		List<SubscriptionOwner> closed = new ArrayList<SubscriptionOwner>();
		for (SubscriptionOwner owner : owners)
		{
			if (owner.isClosed())
			{
				closed.add(owner);
			}
		}
		for (SubscriptionOwner owner : closed)
		{
			unsubscribe(owner);
		}
		return !closed.isEmpty();
	}
}
