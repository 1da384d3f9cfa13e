package com.tallarix.gear.device;

/**
 * Implemented by classes that can have IResourceOwnerListeners add and removed.
 * 
 * "Resource(s)" is a very generic term; typically a resource refers to zero or
 * more parameters, but the specifics are up to each type implementing this
 * interface.
 */
public interface IResourceOwner<T extends IResourceOwner<T>>
{
	/**
	 * T is the implementing type itself, so listeners receive the concrete owner in their
	 * callbacks.
	 */
	public void addResourceOwnerListener(IResourceOwnerListener<T> listener);
	public void removeResourceOwnerListener(IResourceOwnerListener<T> listener);
}
