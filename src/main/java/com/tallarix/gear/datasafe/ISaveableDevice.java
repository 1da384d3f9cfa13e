package com.tallarix.gear.datasafe;

/**
 * Interface for devices that are capable of being saved with {@link DeviceSaver} and
 * can automatically be saved with {@link DeviceAutoSaver}. This is the main interface that 
 * lets us differentiate and treat devices that have the ability to be saved.
 */
public interface ISaveableDevice {
	
	/**
	 * Property name related to dumping a device to cache.
	 */
	public static final String PROP_DUMP_CACHE = "datasafe.dumpcache"; 
	
	/**
	 * The property name we will fire a property change event when the 
	 * dirty state is toggled. This is listened on by 
	 * {@link DeviceAutoSaver} to automatically save the file.
	 */
	public static final String PROP_DIRTY_STATE = "dirtyState";
	
	/**
	 * @return True if the device has been closed.
	 */
	public boolean isClosed();
	
	/**
	 * Checks if the device should attempt to automatically be saved when
	 * it becomes dirty. If this returns true then it 
	 * will attempt to be added to the {@link DeviceAutoSaver} queue.
	 * @return True if the device should attempt to be automatically saved.
	 */
	public boolean isAutoSave();
	
	/**
	 * Check if the device is dirty or not. It may not be dirty if it has
	 * already marked itself clean and not been changed.
	 * @return True if the device is dirty.
	 */
	public boolean isDirty();
	
	/**
	 * Saves the device. If the device can't be saved for some reason
	 * this can return false.
	 * @return True if the save was successful.
	 */
	public boolean save();
	
	/**
	 * Sets the dirty status on the device to true if it isn't already set to dirty.
	 * @return True if the device is dirty after this call.
	 */
	public boolean markDirty();
	
	/**
	 * Returns if the device is independently saveable as a stand-alone device or part of a separate
	 * parent save object.
	 * @return True if saving is handled internally.
	 */
	public boolean isSaveableRoot();
	
}
