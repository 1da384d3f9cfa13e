package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.json.JsonFrameManager;

import java.io.IOException;

/**
 * Internal GearFrame factory that can use a JsonFrameManager to create
 * openGear instances serviced by JSON-capable gateways.
 */
public class JsonFrameFactory implements IGearFrameFactory
{
	private JsonFrameManager jsonFrames;

	public JsonFrameFactory(JsonFrameManager jsonFrames)
	{
		this.jsonFrames = jsonFrames;
	}


	/**
	 * Creates a GearFrame using the JsonFrameFactory's JsonFrameManager.
	 */
	@Override
	public GearFrame createFrame(ConnectionSettings connectionSettings) 
			throws IOException
	{
		// The manager builds the frame. Any IOException it throws passes through unchanged.
		return jsonFrames.createJsonFrame(connectionSettings);
	}
}
