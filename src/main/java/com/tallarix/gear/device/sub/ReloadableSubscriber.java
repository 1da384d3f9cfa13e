/*
 * Wraps a reloadable container as a subscriber: each paramsArrived call asks the container to
 * rebuild, with this object as the event source, and a rebuild failure is only logged as a debug
 * line.
 */
package com.tallarix.gear.device.sub;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;

import java.util.Collection;

/**
 * Subscriber which rebuilds a reloadable container when its parameters arrive.
 */
public class ReloadableSubscriber implements IHasSubscriptions {

    private IReloadableContainer reloadable;

    public ReloadableSubscriber(IReloadableContainer pReloadable) {
        reloadable = pReloadable;
    }
    
    @Override
    public Collection<SubscriptionItem> getSubscriptions() {
        // Reports no subscriptions of its own; callers get null, not an empty collection.
        return null;
    }
    
    public void paramsArrived() {
        try {
            reloadable.rebuild(new RebuildEvent(this));
        } catch (OGLMLException e) {
            SubscriptionUtils.logDebugStatement("[ReloadableSubscriber].paramsArrived() failed to rebuild when paramsArrived was called");
        }
    }
}
