/*
 * Tracks the frames that are registered and the listeners told when frames are added or removed,
 * and opens connections by turning ConnectionSettings into frames. openConnection checks read
 * permission against the URM identifier derived from the settings. It then either reuses a live
 * frame matched by "address:port" or builds one with the factory registered for the settings'
 * equipmentType, attaching a listener that rechecks permissions when the frame's URM identifiers
 * change. Frames enter the tracked list through registerFrame, which also hooks a close listener
 * that drops them again.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IGearFrameFactory;
import com.tallarix.gear.device.JsonFrameFactory;
import com.tallarix.gear.device.OgpCanGearFrame;
import com.tallarix.gear.device.OgpGearFrameFactory;
import com.tallarix.gear.device.OgpSlpGearFrame;
import com.tallarix.gear.device.OgpTcpGearFrame;
import com.tallarix.gear.device.URMGearFrameListener;
import com.tallarix.gear.device.json.JsonFrameManager;
import com.tallarix.gear.device.json.JsonGearFrame;
import com.tallarix.urm.core.PermissionException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameManager implements IFrameManager {
    /**
     * Guarded by synchronizing on the list itself; every read and write of it in this class takes
     * that lock.
     */
    private final Collection<GearFrame> frames = new LinkedList<GearFrame>();

    // Json Gear Frame Services
    private final JsonFrameManager jsonFrames = new JsonFrameManager();

    /**
     * Copy-on-write, so the notify loops walk a snapshot, and a listener may add or remove
     * listeners during a callback without breaking the iteration.
     */
    private final List<DashboardSettings.IFrameConnectionListener> frameChangeListeners = new CopyOnWriteArrayList<DashboardSettings.IFrameConnectionListener>();

    /**
     * Maps an equipmentType string to the factory that builds its frames; register and unregister
     * change it without any lock.
     */
    private final Map<String, IGearFrameFactory> gearFrameFactories = new HashMap<String, IGearFrameFactory>();

    public FrameManager() {
        initializeGearFrameFactories();        
    }

    @Override
    public Collection<GearFrame> getFrames() {
        // A copy taken under the list's lock, so callers on any thread can walk it while frames
        // are registered or closed.
        synchronized (frames) {
            return new LinkedList<GearFrame>(frames);
        }
    }

    @Override
    public String getFramePrimaryIdentifier(ConnectionSettings connectionSettings) {
        String equipmentType = connectionSettings.getSetting("equipmentType"); 
        // Stays null for equipment types outside the OpenGear set and for connection types the
        // switch does not list.
        String primaryIdentifier = null;
        // Determine if this is an OpenGear equipment type.  
        if (isOpenGearEquipment(equipmentType)) {
            // Check if this is a JSON frame type
            if ("opengear-json".equals(equipmentType)) {
                primaryIdentifier = JsonGearFrame.getPrimaryIdentifier(connectionSettings); 
            }
            else {
                // check if this is a SLP frame
                if ("SLP".equals(connectionSettings.getDiscoveryType())) {
                    // SLP discovery takes precedence over connectionType for the "opengear" and
                    // "opengearlite" types.
                    primaryIdentifier = OgpSlpGearFrame.getPrimaryIdentifier(connectionSettings);
                }
                else {
                    // It is a OpenGear frame!
                    String connectionType = connectionSettings.getSetting("connectionType");
                    // connectionType must be non-null here, because switching on a null String
                    // throws NullPointerException.
                    switch (connectionType) {
                        case "CAN"   : primaryIdentifier = OgpCanGearFrame.getPrimaryIdentifier(connectionSettings); break;
                        case "FILECOLLECTION" : primaryIdentifier = FileCollectionGearFrame.getPrimaryIdentifier(connectionSettings); break;
                        case "TCP"   : primaryIdentifier = OgpTcpGearFrame.getPrimaryIdentifier(connectionSettings); break;
                        case "TEST"  : primaryIdentifier = FileGearFrame.getPrimaryIdentifier(connectionSettings); break;
                    }
                }
            }
        }
        return primaryIdentifier;
    }

    @Override
    public String getFrameURMIdentifier(ConnectionSettings connectionSettings) {
        String equipmentType = connectionSettings.getSetting("equipmentType"); 
        // Accepts "catena" in addition to the OpenGear types, unlike getFramePrimaryIdentifier.
        if (matchAnyEquipmentType(equipmentType)) {
            String connectionType = connectionSettings.getSetting("connectionType");
            if ("TCP".equals(connectionType)) {
                // TCP frames are identified by their hardware identifier instead of by category
                // and primary identifier.
                return GearFrame.getHardwareIdentifier(connectionSettings, true);
            }
            else {
                if ("TEST".equals(connectionSettings.getSetting("connectionType")) || 
                        "FILECOLLECTION".equals(connectionSettings.getSetting("connectionType"))) {
                    return null; //Don't check the permissions for test frames
                }
                // With no node-category setting and a primary identifier "X", the result is
                // "openGear Frames<br>X". For "catena", getFramePrimaryIdentifier returns null, so
                // the string ends in "<br>null".
                String category = connectionSettings.getSetting("node-category");
                if (category == null) {
                    category = "openGear Frames";
                }
                return category + "<br>" + getFramePrimaryIdentifier(connectionSettings);
            }
        }

        return null;
    }


    @Override
    public JsonFrameManager getJsonFrameManager() {
        return jsonFrames;
    }

    /**
     * @return the frameChangeListeners
     */
    public List<DashboardSettings.IFrameConnectionListener> getFrameChangeListeners() {
        return frameChangeListeners;
    }

    @Override
    public GearFrame openConnection(ConnectionSettings connectionSettings) throws IOException, PermissionException  {
        PermissionsManager permissionsManager = DashboardSettings.getPermissionsManager();
        // Permission is checked before any lookup or creation, so a denied caller does not get
        // even an existing frame.
        if (!permissionsManager.isAllowedAtOrBelow(getFrameURMIdentifier(connectionSettings), "read")) {
            throw new PermissionException("Permission Denied");
        }
        //Check to see if the frame already exists in the list before creating a new one
        GearFrame gearFrame = locateFrame(connectionSettings);
        if (gearFrame != null) {
            return gearFrame;
        }
        // createGearFrame gives null when no factory matches the equipmentType; openConnection
        // then returns null rather than throwing, and no listener is attached.
        gearFrame = createGearFrame(connectionSettings);
        addURMGearFrameListener(permissionsManager, gearFrame);
        return gearFrame;
    }

    @Override
    public GearFrame openConnection(String frameName, String frameIP, int framePort) throws IOException, PermissionException  {
        // Convert the frame connection parameters to a connectionSettings parameter.
        ConnectionSettings frameConnectionSettings = new ConnectionSettings("MANUAL");
        frameConnectionSettings.setPersistentSetting("equipmentType", "opengear");
        frameConnectionSettings.setPersistentSetting("connectionType", "TCP");
        frameConnectionSettings.setPersistentSetting("access", "full");
        frameConnectionSettings.setPersistentSetting("node-name", frameName);
        frameConnectionSettings.setPersistentSetting("address", frameIP);
        frameConnectionSettings.setPersistentSetting("node-id", frameIP);
        frameConnectionSettings.setPersistentSetting("port", String.valueOf(framePort));
        frameConnectionSettings.setPersistentSetting("rememberConnection", String.valueOf(true));
        frameConnectionSettings.setTemporarySetting("valid", String.valueOf(true));
        return openConnection(frameConnectionSettings);
    }

    @Override
    public void closeFrame(GearFrame frame, int reason) {
        // Closes the frame before dropping it from the list. Removing an element the list lacks
        // does nothing, so this step holds whether or not the close listener from registerFrame
        // already removed it.
        frame.closeGearFrame(reason);
        synchronized (frames) {
            frames.remove(frame);
        }
        // Listeners are notified after the frames lock is released.
        notifyFrameRemoved(frame);
    }

    @Override
    public void closeAllFrames(int reason) {
        Collection<GearFrame> oldFrames = null;
        synchronized(frames)
        {
            // Prevent multiple threads from trying to close frames at the same time.
            oldFrames = new LinkedList <GearFrame> (frames);
            // Copying and clearing under one lock means that each frame listed at this moment is
            // closed by this call exactly once, and frames registered afterwards are untouched.
            frames.clear();
        }

        // close each of the frames, and then notify any listener we've removed them.
        for (GearFrame frame : oldFrames) { 
            if (frame != null) {
                frame.closeGearFrameNewThread(reason);
                // Each listener hears of the removal right after the close call for that frame.
                notifyFrameRemoved(frame);
            }
        }

        oldFrames.clear();
    }

    @Override
    public GearFrame locateFrame(String frameIdentifier) {
        if (frameIdentifier == null) return null;
        // Walks the copy from getFrames, so no lock is held while matching. Frames that report
        // closed are skipped even when still listed.
        for (GearFrame frame: getFrames()) {
            if (frame != null && !frame.isClosed() && frameMatchesPrimaryOrSecondaryIdentifier(frame, frameIdentifier)) {
                return frame;
            }
        }
        return null;
    }

    private GearFrame locateFrame(ConnectionSettings connectionSettings) {
        if (connectionSettings == null) {
            return null;
        }
        String ipAddress = connectionSettings.getSetting("address");
        String port = connectionSettings.getSetting("port");
        return locateFrame(ipAddress + ":" + port);
    }

    @Override
    public void registerFrame(GearFrame frame)
    {
        synchronized (frames) 
        {
            // A frame that is already registered is ignored, so its close listener is not added
            // twice and the added notification does not repeat.
            if (!frames.contains(frame)) 
            {
                // Determine if this frame was closed, then remove it.
                frame.addGearFrameListener(new GearFrameListener()
                {
                    @Override
                    public void deviceAdded(GearFrame frame, Device device) {}

                    @Override
                    public void deviceRemoved(GearFrame frame, Device device) {}

                    @Override
                    public void frameClosed(GearFrame frame, int closeReason)
                    {                        
                        // Drops the frame from the list when it reports closing, whatever the
                        // close reason.
                        synchronized (frames) {
                            if (frame != null && frames.contains(frame)) {
                                frames.remove(frame);
                            }
                        }
                    }

                    @Override
                    public void statusChanged(GearFrame frame, int status, String message) {}
                });

                frames.add(frame);
                // Unlike closeFrame, this notifies while the frames lock is still held, so
                // frameAdded callbacks run under that lock.
                notifyFrameAdded(frame);
            }
        }
    }

    @Override
    public void addFrameConnectionListener(DashboardSettings.IFrameConnectionListener connectionListener, boolean isActive) {
        // A listener is kept only when isActive is true; null and duplicate listeners are ignored.
        // DashboardSettings passes its own isActive(), so after shutdown this has no effect until
        // startup is called.
        if (isActive && connectionListener != null && (!frameChangeListeners.contains(connectionListener))) {
            frameChangeListeners.add(connectionListener);
        }
    }

    @Override
    public void removeFrameConnectionListener(DashboardSettings.IFrameConnectionListener connectionListener)
    {
        if (connectionListener != null) {
            frameChangeListeners.remove(connectionListener);
        }
    }

    protected void notifyFrameAdded(GearFrame frame) {
        // Notify all the listeners that a frame was added.
        for (Iterator<DashboardSettings.IFrameConnectionListener> iter = frameChangeListeners.iterator(); iter.hasNext();) {
            DashboardSettings.IFrameConnectionListener listener = iter.next();
            listener.frameAdded(frame);
        }
    }

    protected void notifyFrameRemoved(GearFrame frame) {
        // Notify all the listeners that a frame was removed.
        for (Iterator<DashboardSettings.IFrameConnectionListener> iter = frameChangeListeners.iterator(); iter.hasNext();) {
            DashboardSettings.IFrameConnectionListener listener = iter.next();
            listener.frameRemoved(frame);
        }
    }

    private GearFrame createGearFrame(ConnectionSettings connectionSettings) throws IOException {
        if (connectionSettings == null) { return null; }
        String equipmentType = connectionSettings.getSetting("equipmentType"); 
        // A null or unknown equipmentType finds no factory; HashMap accepts a null key in get and
        // returns null.
        IGearFrameFactory factory = getGearFrameFactory(equipmentType);
        return factory != null ? factory.createFrame(connectionSettings) : null;
    }

    private void addURMGearFrameListener(PermissionsManager permissionsManager, GearFrame gearFrame) {
        if (gearFrame != null) {
            gearFrame.addGearFrameListener(new URMGearFrameListener() {

                @Override
                public void deviceAdded(GearFrame frame, Device device) {
                    // Nothing to do
                }

                @Override
                public void deviceRemoved(GearFrame frame, Device device) {
                    // Nothing to do
                }

                @Override
                public void frameClosed(GearFrame frame, int closeReason) {
                    // Nothing to do
                }

                @Override
                public void statusChanged(GearFrame frame, int newStatus, String message) {
                    // Nothing to do
                }

                @Override
                public void urmIdentifiersUpdated(GearFrame frame) {
                    // Rechecks the frame against the current permissions service whenever its URM
                    // identifiers change. Every other callback here does nothing.
                    permissionsManager.checkFrame(permissionsManager.getPermissionsService(), frame);
                }

                @Override
                public void propertyUpdated(String propId, Object oldValue, Object newValue) {
                    // Nothing to do
                }

            });
        }
    }

    private boolean isOpenGearEquipment(String equipmentType) {
        return "opengear".equals(equipmentType) || "opengearlite".equals(equipmentType) || "opengear-json".equals(equipmentType);
    }

    private boolean matchAnyEquipmentType(String equipmentType) {
        return "opengear".equals(equipmentType) || "opengearlite".equals(equipmentType) || "opengear-json".equals(equipmentType) || "catena".equals(equipmentType);
    }

    private boolean frameMatchesPrimaryOrSecondaryIdentifier(GearFrame frame, String identifier) {
        // Exact, case-sensitive comparison, unlike the case-insensitive device match in
        // DeviceManager.
        if (identifier.equals(frame.getPrimaryIdentifier())) {
            return true;
        }
        String[] secondaryIdentifiers = frame.getSecondaryIdentifiers();
        if (secondaryIdentifiers == null) {
            return false;
        }     
        for (String second: secondaryIdentifiers) {
            if (identifier.equals(second)) {
                return true;
            }
        }
        return false;
    }

    private void initializeGearFrameFactories() {
        // "opengear" and "opengearlite" each get their own OgpGearFrameFactory instance, and the
        // JSON factory shares this manager's JsonFrameManager.
        gearFrameFactories.put("opengear", new OgpGearFrameFactory());
        gearFrameFactories.put("opengearlite", new OgpGearFrameFactory());
        gearFrameFactories.put("opengear-json", new JsonFrameFactory(jsonFrames));
    }

    private IGearFrameFactory getGearFrameFactory(String equipmentType) {
        return gearFrameFactories.get(equipmentType);
    }

    public void registerGearFrameFactory(String equipmentType, IGearFrameFactory factory) {
        IGearFrameFactory existingFactory = getGearFrameFactory(equipmentType);
        // Never replaces an existing factory, including the three built in at construction;
        // unregister the type first to swap its factory.
        if (existingFactory == null) {
            gearFrameFactories.put(equipmentType, factory);
        }
    }

    public void unregisterGearFrameFactory(String equipmentType) {
        IGearFrameFactory existingFactory = getGearFrameFactory(equipmentType);
        // Unregistering a type that has no factory does nothing.
        if (existingFactory != null) {
            gearFrameFactories.remove(equipmentType);
        }
    }

}
