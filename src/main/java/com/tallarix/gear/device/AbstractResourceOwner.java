package com.tallarix.gear.device;

import com.tallarix.common.connection.util.ListenerManager;

/**
 * This base class provides support for a class to be used to manage internal resources possibly
 * being used by OpenGear elements in a given layout. It holds onto resources and informs listeners
 * when they change or are no longer valid (enabling the listeners to remove themselves etc..).
 * 
 * This template requires that the "E" class implement IResourceOwner.
 * 
 */
public abstract class AbstractResourceOwner<E extends IResourceOwner<E>> implements IResourceOwner<E>
{

    // ListenerManager that coordinates notification to listeners.
    private ListenerManager<IResourceOwnerListener<E>> resourceOwnerListener = new ListenerManager<IResourceOwnerListener<E>>();

    /**
     * Add a listener that should get notified when resources disappear etc...
     * 
     * @param l the listener to add.
     */
    @Override
    public void addResourceOwnerListener(IResourceOwnerListener<E> l)
    {
        resourceOwnerListener.addListener(l);
    }

    /**
     * Remove a listener that should get notified when resources disappear.
     * 
     * @param l the listener to remove.
     */
    @Override
    public void removeResourceOwnerListener(IResourceOwnerListener<E> l)
    {
        resourceOwnerListener.removeListener(l);
    }

    /**
     * Notify listeners that the given resource is changing.
     * 
     * @param resource the resource that is changing....
     */
    @SuppressWarnings("unchecked")
    protected void notifyResourceChanging(E resource)
    {
        // Each registered listener receives the same resource object. A listener added or removed
        // during the loop follows whatever iteration rules ListenerManager has.
        for (IResourceOwnerListener<E> l : resourceOwnerListener)
        {
            l.resourceChanged(resource);
        }
    }

    /**
     * Notify listeners that the resource associated with this "owner" has disappeared...
     * 
     * @param resource the resource that is now invalid.
     * @param clearListeners the resource owner should remove registered listeners...
     */
    @SuppressWarnings("unchecked")
    protected void notifyResourceRemoved(E resource, boolean clearListeners)
    {
        // Every listener hears about the removal before any clearing, so each one can still
        // unregister itself or drop its references during the callback.
        for (IResourceOwnerListener<E> l : resourceOwnerListener)
        {
            l.resourceRemoved(resource);
        }

        // Once cleared, later change or removal notifications reach no one until listeners are
        // added again.
        if (clearListeners)
        {
            clearResourceListeners();
        }
    }

    /** Clear all the registered resource event listeners. */
    protected void clearResourceListeners()
    {
        resourceOwnerListener.removeAllListeners();
    }
}
