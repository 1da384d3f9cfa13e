package com.tallarix.gear.util;

/**
 * Receives property changes with both the previous and the new value.
 */
public interface IPropertyUpdateListener
{
	/**
	 * Called when a property has been updated.
	 */
	public void propertyUpdated(String property, Object oldValue, Object newValue);
}
