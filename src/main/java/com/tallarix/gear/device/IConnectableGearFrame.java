package com.tallarix.gear.device;

import java.io.IOException;

/**
 * Optional interface that a <code>GearFrame</code> implementation can use
 * to support intelligent connection management.  "Intelligent" currently
 * means that the User Resource Management protocol (URM) is supported.
 */
public interface IConnectableGearFrame
{
	/**
	 * The <code>ConnectionResponse</code> enumeration defines all of the
	 * possible results of a connection attempt using one of the methods 
	 * defined by this interface.
	 */
	public enum ConnectionResponse
	{
		/**
		 * Indicates successful connection.
		 */
		None,
		
		/**
		 * Indicates that the device explicitly refused a forced connection.
		 */
		Refused,
		
		/**
		 * Indicates that a forced connection attempt failed because the
		 * server does not have sufficient user resources remaining to
		 * handle the connection.
		 */
		URMRequired,
		
		/**
		 * Indicates that an explicit connection attempt was made using a
		 * bad master password.
		 */
		BadPassword,
		
		/**
		 * Indicates that the server has failed to respond to the
		 * <code>getconfigstore</code> command.
		 */
		Missing,
		
		/**
		 * Attempting to send a URM-related command resulted in the
		 * server returning an unexpected response.
		 */
		InvalidDataReceived,

		/**
		 * Indicates that the connection failed, but the reason is unknown.
		 */
		Unknown
	}
	
	/**
	 * Gets whether this connectable frame wants to force-connect with
	 * some default master password, if used by the client.
	 */
	public boolean isForceConnect();

	/**
	 * Performs a force-connection attempt.
	 *
	 * @param timeout connection timeout to use, in milliseconds.
	 */
	public ConnectionResponse forceConnect(boolean reconnect, long timeout) throws InterruptedException, IOException;

	/**
	 * Gets the password originally used to create this connection or the one
	 * reconnect.  May return <code>null</code> in the case of an unpassworded
	 * connection.
	 */
	public String getMasterPassword();

	/**
	 * Gets whether the most recent force-connect action succeeded or not.
	 * 
	 * @return connection failure type (None if succeeded).
	 * @see #forceConnect(boolean, long)
	 */
	public ConnectionResponse getForceType();
	
	/**
	 * Attempts to connect to an existing URM session by supplying the
	 * master password.
	 */
	public ConnectionResponse tryMasterPassword(String password, boolean tryUnhinted, boolean reconnect, long timeout) throws InterruptedException, IOException;

	/**
	 * Attempts to reconnect.
	 * @throws IOException if there is an issue with the reconnect.
	 */
	public void reconnect() throws IOException;
	
}
