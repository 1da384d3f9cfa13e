package com.tallarix.gear.upload;

/**
 * The interface that should be implemented by anything that uses the updateStatus method.
 *
 */
public interface StatusListener {

	/**
	 * Update the status with the passed string
	 * @param newStatus A String describing the new status
	 */
	public void updateStatus(String newStatus);
}
