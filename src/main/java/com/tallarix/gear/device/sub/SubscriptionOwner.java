package com.tallarix.gear.device.sub;

import java.util.Collection;

/**
 * Something that subscribes to items on a device: it says what it subscribes to and is told when
 * its subscription request has been fulfilled.
 */
public interface SubscriptionOwner
{
	/**
	 * The items this owner subscribes to.
	 */
	public Collection<SubscriptionItem> getSubscriptionItems();

	/**
	 * Called when a subscription request made for this owner completes. Check
	 * {@link SubscriptionRequest#isSuccess()} for the result.
	 */
	public void requestFulfilled(SubscriptionRequest request);

	/**
	 * Whether the owner is finished with its subscription. SubscriptionManager.cleanup()
	 * unsubscribes closed owners. The default is never closed.
	 */
	public default boolean isClosed()
	{
		return false;
	}
}
