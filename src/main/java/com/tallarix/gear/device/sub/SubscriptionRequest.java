package com.tallarix.gear.device.sub;

import com.tallarix.gear.device.sub.internal.SubscriptionTracker;

/**
 * Handle for one subscribe call. When its primary update completes, the owner is told through
 * {@link SubscriptionOwner#requestFulfilled(SubscriptionRequest)}.
 */
public class SubscriptionRequest
{
	private final SubscriptionOwner owner;

	private final SubscriptionUpdate primaryUpdate;

	private final SubscriptionTracker tracker;

	public SubscriptionRequest(SubscriptionOwner owner, SubscriptionUpdate primaryUpdate, SubscriptionTracker tracker)
	{
		this.owner = owner;
		this.primaryUpdate = primaryUpdate;
		this.tracker = tracker;
		if (primaryUpdate != null && owner != null)
		{
			primaryUpdate.addUpdateListener(new ISubscriptionUpdateListener()
			{
				@Override
				public void messageReceived(SubscriptionUpdate update)
				{
					SubscriptionRequest.this.owner.requestFulfilled(SubscriptionRequest.this);
				}
			});
		}
	}

	public SubscriptionUpdate getPrimaryUpdate()
	{
		return primaryUpdate;
	}

	/**
	 * Blocks until the primary update completes. It gives up once the update is older than
	 * {@link SubscriptionTracker#SUBSCRIPTION_UPDATE_TIMEOUT} and the tracker has seen no recent
	 * subscription reply.
	 */
	public void waitForComplete()
	{
		SubscriptionUpdate update = primaryUpdate;
		if (update == null)
			return;
		synchronized (update)
		{
			while (!update.isComplete())
			{
				long age = System.currentTimeMillis() - update.getStartTime();
				if (age > SubscriptionTracker.SUBSCRIPTION_UPDATE_TIMEOUT && (tracker == null || !tracker.shouldWait(this)))
				{
					return;
				}
				try
				{
					update.wait(500);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Whether the primary update completed successfully.
	 */
	public boolean isSuccess()
	{
		return primaryUpdate != null && primaryUpdate.isComplete() && primaryUpdate.isSuccess();
	}
}
