/*
 * Contract that FrameManager implements for tracking gear frames: opening connections from
 * ConnectionSettings or from a name, IP and port; deriving primary and URM identifiers from
 * settings; locating, registering and closing frames; and managing frame connection listeners.
 * addFrameConnectionListener takes an isActive flag, and FrameManager discards the listener when
 * that flag is false.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.json.JsonFrameManager;
import com.tallarix.urm.core.PermissionException;

import java.io.IOException;
import java.util.Collection;

public interface IFrameManager {

    public Collection<GearFrame> getFrames();

    public String getFramePrimaryIdentifier(ConnectionSettings connectionSettings);

    public String getFrameURMIdentifier(ConnectionSettings connectionSettings);

    public JsonFrameManager getJsonFrameManager();

    public GearFrame openConnection(ConnectionSettings connectionSettings) throws IOException, PermissionException;

    public GearFrame openConnection(String frameName, String frameIP, int framePort) throws IOException, PermissionException;    
    public void closeFrame(GearFrame frame, int reason);

    public void closeAllFrames(int reason);

    public GearFrame locateFrame(String frameIdentifier);

    public void registerFrame(GearFrame frame);

    public void addFrameConnectionListener(DashboardSettings.IFrameConnectionListener connectionListener, boolean isActive);

    public void removeFrameConnectionListener(DashboardSettings.IFrameConnectionListener connectionListener);
}
