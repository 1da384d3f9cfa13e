package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.json.JsonFrameManager;
import com.tallarix.gear.deviceclasses.DeviceClassManager;
import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.urm.core.PermissionException;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.ISimplePermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Process-wide singleton that forwards frame, device and permission calls to its helper managers.
 * The frame and permission managers are static and shared. The device manager belongs to the
 * single instance.
 */
public class DashboardSettings implements IPermissionsServiceConsumer, IUserListener {

    // Connection Manager Members
    private boolean active = false;
    /**
     * Created with the instance and closed in shutdown() before the frames are closed.
     */
    private final PeriodicQueueThread periodicThread = new PeriodicQueueThread(new QueueThread("Connection Retry Thread", 1, true));
    private File tempDir = null;

    private final DeviceManager deviceManager = new DeviceManager();

    /**
     * This must stay declared above singleton. Static fields initialize in textual order, so it is
     * already set when the instance is built during class initialization.
     */
    private static final FrameManager frameManager = new FrameManager();

    private static final PermissionsManager permissionsManager = new PermissionsManager();
    
    public String getDefaultPasswordToTry(){
        return permissionsManager.getDefaultPasswordToTry();
    }
    
    public void setDefaultPasswordToTry(String defaultPasswordToTry){
        permissionsManager.setDefaultPasswordToTry(defaultPasswordToTry);
    }

    /**
     * Provide the interface for receiving frame connection change notifications.
     */
    public interface IFrameConnectionListener {

        /**
         * Method called when a frame has initiated a connection.
         * @param frame The newly connected frame.
         */
        public void frameAdded(GearFrame frame);

        /**
         * Method called when a frame has been disconnected.
         * @param frame The disconnected frame.
         */
        public void frameRemoved(GearFrame frame);
    }
    
    /**
     * Built eagerly at class load. The constructor is private, so this is the only instance.
     */
    private static DashboardSettings singleton = new DashboardSettings();

    /**
     * Retrieve the singleton instance of the connection manager.
     */
    public static DashboardSettings getFrameConnectionManager() {
        return singleton;
    }

    /**
     * Starts active, so connection listeners are accepted without calling startup() first.
     */
    private DashboardSettings() {
        active = true;
    }

    /**
     * Makes the loading overlay shown while a device page builds.
     */
    public interface LoaderPanelFactory {
        public ILoaderPanel createLoaderPanel();
    }

    private final LoaderPanelFactory loaderPanelFactory = new LoaderPanelFactory() {
        @Override
        public ILoaderPanel createLoaderPanel() {
            return new NullLoaderPanel();
        }
    };

    public LoaderPanelFactory getLoaderPanelFactory() {
        return loaderPanelFactory;
    }

    public DeviceClassManager getDeviceClassManager() {
        return deviceManager.getDeviceClassManager();
    }

    public JsonFrameManager getJsonFrameManager() {
        return frameManager.getJsonFrameManager();
    }

    /**
     * Retrieve the currently known frames.
     */
    public Collection<GearFrame> getFrames() {
        return frameManager.getFrames();
    }

    public Collection<Device> getRegisteredDevices(){
        return deviceManager.getRegisteredDevices();
    }

    public GearFrame openConnection(String frameName, String frameIP, int framePort) throws IOException, PermissionException {
        return frameManager.openConnection(frameName, frameIP, framePort);
    }

    public GearFrame openConnection(ConnectionSettings connectionSettings) throws IOException, PermissionException {
        return frameManager.openConnection(connectionSettings);
    }

    /**
     * Static, so it can be called without the singleton. It uses the shared static frame manager.
     */
    public static String getPrimaryIdentifier(ConnectionSettings connectionSettings) {
        return frameManager.getFramePrimaryIdentifier(connectionSettings);
    }

    public static String getURMIdentifier(ConnectionSettings connectionSettings) {
        return frameManager.getFrameURMIdentifier(connectionSettings);
    }

    /**
     * Remove the specified frame from the connection manager.
     * @param frame The frame to be removed.
     * @param reason The reason the frame is being removed.
     */
    public void closeFrame(GearFrame frame, int reason) {
        frameManager.closeFrame(frame, reason);    
    }

    public void registerDevice(Device device) {
        deviceManager.registerDevice(device);
    }

    public void unregisterDevice(Device device){
        deviceManager.unregisterDevice(device);
    }

    /**
     * Wipe out all the connected frames.
     * @param reason The reason the frames are being closed.
     */
    public void closeAllFrames(int reason) {
        frameManager.closeAllFrames(reason);
    }

    public GearFrame locateFrame(String frameIdentifier) {
        return frameManager.locateFrame(frameIdentifier);
    } 

    public Device locateDevice(String deviceIdentifier) {
        return deviceManager.locateDevice(deviceIdentifier);
    } 

    /**
     * Synchronized on this instance, the same monitor shutdown() holds while it changes the flag.
     */
    public synchronized boolean isActive() {
        return active;     
    }

    public synchronized void startup() {
        active = true;
    }

    /**
     * Shuts down the frame manager, which involves removing all connected frames and closing them out.
     */
    public synchronized void shutdown() {
        // The flag goes false first, so addFrameConnectionListener rejects listeners that arrive
        // during shutdown.
        active = false;
        // The retry thread is closed before the frames, so no retry runs against frames that are
        // being torn down.
        getConnectionRetryThread().close();
        // Wakes any thread waiting on this instance's monitor so it can see active is now false.
        notifyAll();
        // Listeners are cleared only after this call, so existing listeners still get frameRemoved
        // for every frame.
        closeAllFrames(GearFrameListener.CLOSE_REASON_SHUTDOWN);
        frameManager.getFrameChangeListeners().clear();
    }

    public ISimplePermissionsService getPermissionsService() {
        return permissionsManager.getPermissionsService();
    }

    public void setPermissionsService(IPermissionsService service){
        permissionsManager.setPermissionsService(service);
    }

    public void unsetPermissionsService(IPermissionsService service){
        permissionsManager.unsetPermissionsService(service);
    }

    public boolean isAllowedAtOrBelow(String hardwareID, String propertyID) {
        return permissionsManager.isAllowedAtOrBelow(hardwareID, propertyID);
    }


    /**
     * Register the specified frame with the connection manager.
     * @param frame
     */
    public void registerFrame(GearFrame frame)
    {
        frameManager.registerFrame(frame);
    }

    /**
     * Notify each registered listener that a new frame has been added.
     * @param frame The newly added frame.
     */
    protected void notifyFrameAdded(GearFrame frame) {
        frameManager.notifyFrameAdded(frame);
    }

    /**
     * Notify each registered listener that a frame has been removed.
     * @param frame The newly removed frame.
     */
    protected void notifyFrameRemoved(GearFrame frame) {
        frameManager.notifyFrameRemoved(frame);
    }

    public void addFrameConnectionListener(IFrameConnectionListener connectionListener)
    {
        // The listener is registered only while this manager is active.
        frameManager.addFrameConnectionListener(connectionListener, isActive());
    }

    public void removeFrameConnectionListener(IFrameConnectionListener connectionListener)
    {
        frameManager.removeFrameConnectionListener(connectionListener);
    }

    public boolean isURMFound(){
        return permissionsManager.isURMFound();
    }



    public boolean isAllowed(String hardwareID, String propertyID) {
        return permissionsManager.isAllowed(hardwareID, propertyID);
    }

    /**
     * IUserListener callback, handled by the shared permissions manager.
     */
    public void userChanged(IPermissionsService service, IUser newUser){
        permissionsManager.userChanged(service, newUser);
    }

    public void showLoginScreen(){
        permissionsManager.showLoginScreen();
    }

    public PeriodicQueueThread getConnectionRetryThread() {
        return periodicThread;
    }

    public File getTempDir() {
        return tempDir;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public static FrameManager getFrameManager() {
        return frameManager;
    }

    public static PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }
}
