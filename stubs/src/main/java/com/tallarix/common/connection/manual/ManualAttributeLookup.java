// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.slp.SlpClient;
import com.tallarix.common.connection.slp.SlpMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

/**
 * Asks one known address for the frame it offers, with the same SLP requests the discovery uses
 * but sent straight (unicast) to that address.
 */
public class ManualAttributeLookup
{
	private static final ManualAttributeLookup DEFAULT = new ManualAttributeLookup();

	public static ManualAttributeLookup getDefault()
	{
		return DEFAULT;
	}

	/**
	 * Waits (up to the SLP wait time plus the attribute request) for the frame at address.
	 *
	 * @return the settings of the first frame URL that address offers, or null when it answers none
	 * @throws IOException when address cannot be resolved
	 */
	public ConnectionSettings getConnectionSettingsWait(String address) throws IOException
	{
		if (address == null || address.trim().isEmpty())
			return null;
		InetAddress target = InetAddress.getByName(address.trim());
		List<ConnectionSettings> found = SlpClient.find(SlpMessage.FRAME_SERVICE_TYPE, target, SlpClient.getPort(), SlpClient.getWaitMs(), true);
		return found.isEmpty() ? null : found.get(0);
	}
}
