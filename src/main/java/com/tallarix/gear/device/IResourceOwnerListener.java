package com.tallarix.gear.device;

/**
 * Implemented by any class that wants to be notified of updates to a 
 * meta-representation of a resource.  This concept is interpreted in many
 * ways; some implementations may interpret it as a set of parameters, while 
 * others may use it to refer to, for example, a selection of an event, etc.
 */
public interface IResourceOwnerListener<E extends IResourceOwner>
{
	/**
	 * Called when an IResource that the listener was observing was changed.
	 */
	public void resourceChanged(E resource);
	
	/**
	 * Called when an IResource is removed.  Listeners should do any clean-up
	 * regarding their listening to the resource.
	 */
	public void resourceRemoved(E resource);
}
