package com.tallarix.gear.device.sub;

/**
 * Told when a subscription update completes.
 */
public interface ISubscriptionUpdateListener
{
	/**
	 * Called once the update has completed, successfully or not.
	 */
	public void messageReceived(SubscriptionUpdate update);
}
