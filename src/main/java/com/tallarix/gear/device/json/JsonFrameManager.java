/*
 * Assigns each JSON frame a connection manager and routes (re)connection requests to it. By
 * default one shared manager serves every frame; setting the system property to exactly "false"
 * gives each newly registered frame its own. The frames map, guarded by its own monitor, records
 * which manager a frame uses, and a listener attached at registration removes the entry when the
 * frame closes. createJsonFrame builds a frame and goes through reconnectJsonFrame, which looks up
 * or assigns the manager and hands the frame to it.
 */
package com.tallarix.gear.device.json;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonFrameManager {
    public static final String PROP_USE_SHARED_JSON_MANAGER = "json.sharedmanager";

    private JsonConnectionManager sharedManager = new JsonConnectionManager();
    private Map<JsonGearFrame, JsonConnectionManager> frames = new HashMap<JsonGearFrame, JsonConnectionManager>();

    /**
     * Removes the specified frame and its connection manager from the internal
     * map.
     * 
     * @param jsonFrame
     *            the closed frame
     */
    protected void frameClosed(JsonGearFrame jsonFrame) {
        synchronized (frames) {
            frames.remove(jsonFrame);
        }
    }

    protected boolean useSharedManager() {
        // Any value other than "false", including an unset property, selects the shared manager.
        return !"false".equals(System.getProperty(PROP_USE_SHARED_JSON_MANAGER));
    }

    /**
     * Get the connection manager for the specified frame, assigning one if the
     * frame has none yet.
     * 
     * @param jsonFrame
     *            the frame to look up
     * @return the connection manager, or null if the frame is closed
     */
    protected JsonConnectionManager getConnectionManager(JsonGearFrame jsonFrame) {
        if (jsonFrame.isClosed()) {
            return null;
        }
        synchronized (frames) {
            JsonConnectionManager manager = frames.get(jsonFrame);
            if (manager != null) {
                return manager;
            }
            if (useSharedManager()) {
                if (sharedManager == null) {
                    sharedManager = new JsonConnectionManager();
                }
                manager = sharedManager;
            } else {
                manager = new JsonConnectionManager();
            }
            // The entry is stored before the listener is attached, so the listener's frameClosed
            // always finds something to remove.
            frames.put(jsonFrame, manager);
            GearFrameListener l = new GearFrameListener() {
                @Override
                public void deviceAdded(GearFrame frame, Device device) {
                }
    
                @Override
                public void deviceRemoved(GearFrame frame, Device device) {
                }
    
                @Override
                public void frameClosed(GearFrame frame, int closeReason) {
                    JsonFrameManager.this.frameClosed((JsonGearFrame) frame);
                }
    
                @Override
                public void statusChanged(GearFrame frame, int status, String message) {
                }
            };
            jsonFrame.addGearFrameListener(l);
            // If the frame closed between the first check and adding the listener, the close event
            // may have been missed, so the removal is run directly and the caller gets null.
            if (jsonFrame.isClosed()) {
                l.frameClosed(jsonFrame, GearFrameListener.CLOSE_REASON_UNKNOWN);
                return null;
            }
            return manager;
        }
    }

    public GearFrame createJsonFrame(ConnectionSettings settings) throws IOException {
        JsonGearFrame jsonFrame = new JsonGearFrame(settings);
        reconnectJsonFrame(jsonFrame);
        return jsonFrame;
    }

    public void reconnectJsonFrame(JsonGearFrame jsonFrame) throws IOException {
        JsonConnectionManager manager = getConnectionManager(jsonFrame);
        // A closed frame yields no manager, so reconnecting it does nothing.
        if (manager != null) {
            manager.reconnectJsonFrame(jsonFrame);
        }
    }

}
