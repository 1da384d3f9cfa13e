// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionFinder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finders that discover services over SLP (see {@link SlpClient} for the system properties).
 */
public final class SlpConnectionFinderFactory
{
	private static final Logger log = LoggerFactory.getLogger(SlpConnectionFinderFactory.class);

	private SlpConnectionFinderFactory()
	{
	}

	/**
	 * @param serviceType e.g. "service:broadcast-equipment"
	 */
	public static IConnectionFinder getConnectionFinder(final String serviceType)
	{
		return new IConnectionFinder()
		{
			/** Every call searches the network again. */
			@Override
			public List<ConnectionSettings> getConnections(boolean forceRefresh)
			{
				String address = SlpClient.getTargetAddress();
				try
				{
					return SlpClient.find(serviceType, InetAddress.getByName(address), SlpClient.getPort(), SlpClient.getWaitMs(), false);
				}
				catch (UnknownHostException e)
				{
					log.warn("Unknown SLP address " + address);
					return new ArrayList<ConnectionSettings>();
				}
			}
		};
	}
}
