package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;

/**
 * An interface defining an object that can be used to send the data from a 
 * file or device to a different device during a restore operation.
 */
public interface IFrameRestore {
	/**
	 * Add a device to the list of devices to update.
	 * @param source Source for the data to restore.
	 * @param leafs The end leaf nodes of the device tree.
	 */
	public void addDevice(Device source, Device[] leafs) throws IOException;
	
	/**
	 * Execute the send commands.
	 * @param dlg Dialog box to track the beginning and end of a send event.
	 */
	public void sendRestore(IFileUploadDialog dlg) throws IOException;
	
	/**
	 * Return the name of the restore source.
	 * @return String for name.
	 */
	public String getName();
	
	/**
	 * Return the amount of work to complete this object.
	 * @return Integer for work.
	 */
	public int getTotalWork();
}
