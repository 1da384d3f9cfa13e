/*
 * Chooses the GearFrame class for a connection's settings. Only the opengear and opengearlite
 * equipment types produce a frame, and SLP discovery selects OgpSlpGearFrame whatever the
 * connection type. Otherwise the connectionType setting picks a CAN, TCP, file collection or file
 * frame.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.FileGearFrame;

import java.io.IOException;

public class OgpGearFrameFactory implements IGearFrameFactory {

	@Override
	public GearFrame createFrame(ConnectionSettings connectionSettings) throws IOException {
		GearFrame gearFrame = null;
		// equipmentType must be present because equals is called on it. connectionType is used
		// only when discovery is not SLP, and a value not listed below returns null.
		String connectionType = connectionSettings.getSetting("connectionType");
		String equipmentType = connectionSettings.getSetting("equipmentType");
		boolean isOpenGear = equipmentType.equals("opengear") || equipmentType.equals("opengearlite");
		if (isOpenGear) {
			if ("SLP".equals(connectionSettings.getDiscoveryType())) {
				gearFrame = new OgpSlpGearFrame(connectionSettings);
			} else {
				switch (connectionType) {
					case "CAN":
					{
						gearFrame = new OgpCanGearFrame(connectionSettings);
						break;
					}
					case "TCP":
					{
						gearFrame = new OgpTcpGearFrame(connectionSettings);
						break;
					}
					case "FILECOLLECTION":
					{
						gearFrame = new FileCollectionGearFrame(null, connectionSettings);
						break;
					}
					case "JSON_FILE":
					case "TEST":
					{
						gearFrame = new FileGearFrame(connectionSettings);
						break;
					}
				}
			}
		}
		return gearFrame;
	}

}
