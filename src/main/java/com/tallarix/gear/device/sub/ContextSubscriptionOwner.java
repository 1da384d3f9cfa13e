package com.tallarix.gear.device.sub;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Subscribes items on a device on behalf of a context. Closing it unsubscribes them; it is
 * closed with its context. Subclasses override requestFulfilled to hear of the result.
 */
public class ContextSubscriptionOwner implements SubscriptionOwner, IMustBeClosed
{
	private final Device device;
	private final Collection<SubscriptionItem> items;
	private final IStyledElementContext context;
	private volatile boolean closed = false;

	public ContextSubscriptionOwner(Device device, Collection<SubscriptionItem> items, IStyledElementContext context)
	{
		this.device = device;
		this.items = Collections.unmodifiableCollection(new ArrayList<SubscriptionItem>(items));
		this.context = context;
		if (context != null)
			context.addElementToCleanUp(this);
	}

	@Override
	public Collection<SubscriptionItem> getSubscriptionItems()
	{
		return items;
	}

	@Override
	public void requestFulfilled(SubscriptionRequest request)
	{
		// Nothing to do by default.
	}

	/**
	 * Closed once close() ran or the context closed.
	 */
	@Override
	public boolean isClosed()
	{
		return closed || ((context != null) && context.isClosed());
	}

	@Override
	public void close()
	{
		if (closed)
			return;
		closed = true;
		device.getSubscriptionManager().unsubscribe(this);
	}
}
