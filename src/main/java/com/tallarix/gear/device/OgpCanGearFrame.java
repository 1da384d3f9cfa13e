/*
 * A frame for locally attached CAN devices whose identity is "openGear:local:" plus its name. The
 * constructor attaches the shared PCAN port. Reconnect and hardware-ID mismatch handling do
 * nothing.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.ogp.OgpPcanPort;
import com.tallarix.gear.ogp.OgpPort;

import java.io.IOException;

/**
 * GearFrame implementation that interacts with attached CAN devices using
 * PCan-Basic.
 */
public class OgpCanGearFrame extends OgpGearFrame
{

	/**
	 * Builds the same identifier from the "node-name" setting alone; null settings give null.
	 */
	public static String getPrimaryIdentifier(ConnectionSettings settings) 
	{
		if(settings != null) {
			return "openGear:local:" + settings.getSetting("node-name");
		}
		else return null;
	}

	@Override
	public String getPrimaryIdentifier() 
	{
		return "openGear:local:" + getName();
	}

	@Override
	public String[] getSecondaryIdentifiers()
	{
		return null;
	}

	@Override
	public void reconnect()
	{
	}

	public OgpCanGearFrame(ConnectionSettings cs) throws IOException
	{
		super(cs);
		
		// The shared port is initialised before it is set. An IOException from init leaves the
		// constructor.
		OgpPort port = OgpPcanPort.instance();
		port.init();
		this.setPort(port);
	}

	@Override
	protected void hardwareIDMismatch(String oldID, String newID)
	{
	}
}
