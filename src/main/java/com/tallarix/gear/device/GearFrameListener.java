package com.tallarix.gear.device;

/**
 * This interface is used by frames
 *   to handle Gear specific issues.
 */
public interface GearFrameListener
{
    /**
     * Return that the reason for closing was due to an unknown reason.
     */
    public static final int CLOSE_REASON_UNKNOWN    = 0x0;
    
    /**
     * Return that the reason for closing was due to a permission change.
     */
    public static final int CLOSE_REASON_PERMISSION = 0x1;

    /**
     * Return that the reason for closing was due to application shutdown.
     */
    public static final int CLOSE_REASON_SHUTDOWN = 0x2;

    /**
     * Return that the reason for closing was due to user actions 
     * (like'close frame' context menu option, or some other UI operation that closes the frame)
     */
    public static final int CLOSE_REASON_USER = 0x3;

	/**
	 * Notification that a device has been added to the frame.
	 * 
	 * @see #frameClosed(GearFrame, int)
	 * @param frame
	 *            the frame being updated
	 * @param device
	 *            the device being added.
	 */
	public void deviceAdded(GearFrame frame, Device device);

    /**
     * Notification that a device has been removed from the frame.
     *
     * @see #frameClosed(GearFrame, int)
     * @param frame the frame being updated
     * @param device the device being removed.
     */
    public void deviceRemoved(GearFrame frame, Device device);
    
    /**
     * Notification that the file has been closed, or the connection has terminated.
     *
     * @param frame the frame that closed
     * @param reason The reason the frame was closed, it can be one of the defined CLOSE_REASON constants.
     */
    public void frameClosed(GearFrame frame, int reason);
    
    /**
     * Notification that the status of the frame has changed.
     * @param frame the frame that sent the status.
     * @param status The general status of the frame.
     * @param statusMessage a status message, or null if no message provided.
     */
    public void statusChanged(GearFrame frame, int status, String statusMessage);
    
    /**
     * Check if notification should be sent when an uninitialized device is added.
     * @return true if notification is desired on an uninitialized device add, false if only initialized devices are to be notified.
     */
    public default boolean isNotifyOnUninitializedDeviceAdd()
    {
        // By default only initialized devices are reported through deviceAdded. Implementations
        // that want devices before they are initialized override this to return true. The close
        // reasons passed to frameClosed are the CLOSE_REASON values 0 to 3.
        return false;
    }
}
