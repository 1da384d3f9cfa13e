/*
 * Tracks the current permissions service, answers per-hardware permission queries through it, and
 * rechecks every frame held by the frame manager whenever the service or its active user changes.
 * Setting a service registers this object as its user listener and calls userChanged. Unsetting
 * the current service clears the reference and calls userChanged with no service. Rechecks run on
 * a single queue thread: userChanged schedules one pass over a snapshot of the frames, and
 * checkFrame re-posts itself onto that thread when it is called from anywhere else. Queries return
 * true when no service is set or the hardware identifier is null.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.device.AbstractConnectableGearFrame;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IConnectableGearFrame;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.ISimplePermissionsService;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles permissions within the system and rechecks the frames when the user changes.
 *
 */
public class PermissionsManager implements IPermissionsManager
{    
    /** The permissions service */
    private final AtomicReference<ISimplePermissionsService>    permissionsService = new AtomicReference<>();    
    /** Boolean if we are currently checking permissions */
    private boolean checkingPermissions = false; 
    /** Queue Thread for Verify */
    private final QueueThread                 permissionVerify  = new QueueThread("Frame Permissions Checking", 1, true);
    
    /** The default password to try for locked devices */
    private String defaultPasswordToTry;
    /** The logger */
    private static final Logger logger = LoggerFactory.getLogger(PermissionsManager.class);

    @Override
    public synchronized ISimplePermissionsService getPermissionsService() {
        return permissionsService.get();
    }
    
    public void setPermissionsService(IPermissionsService service)
    {   
        synchronized(this) 
        {
            // getAndSet swaps the service in one step. The old service loses its listener only
            // when both services are non-null and are different instances, so passing null or the
            // same service leaves the old registration in place.
            ISimplePermissionsService oldService = permissionsService.getAndSet(service);

            // unregister listener from the replaced service
            if (oldService != null && service != null && oldService != service)
            {
                oldService.removeUserListener(this);
            }
        }
        // Registering the listener and running the first check happen outside the lock, because
        // userChanged takes the lock itself.
        if (service != null)
        {
            service.addUserListener(this);

            // try and check on set
            userChanged(service, service.getActiveUser());
        }

        // Wakes threads waiting on this object's monitor once the service has been replaced.
        synchronized(this) {
           this.notifyAll();
        }
    }
    
    public synchronized void unsetPermissionsService(IPermissionsService service)
    {
        if (service != null) {
            service.removeUserListener(this);
        }
        // The reference is cleared, and a recheck runs, only if the given service is the current
        // one. The listener is removed from the given service either way.
        if (permissionsService.compareAndSet(service, null))
        {
            userChanged(null, null);
        }
    }
    
    @Override
    public void userChanged(IPermissionsService service, IUser newUser) {
        synchronized (this) {
            // Collapses bursts of changes. While a pass is queued but not yet started, later calls
            // return early, because the pending pass reads the latest service when it runs. The
            // flag is reset at the start of that pass, so a change that arrives during the frame
            // loop queues another pass.
            if (checkingPermissions) {
                return;
            }
            checkingPermissions = true;
        }
   
        permissionVerify.invokeLater(() ->
        {
            synchronized(PermissionsManager.this) 
            {
                getPermissionsService();
                // mark as ready
                PermissionsManager.this.checkingPermissions = false;
            }

            // recheck all known frames against the current service
            Collection<GearFrame> frameCollection = DashboardSettings.getFrameManager().getFrames();
            // Copying to an array gives the loop a fixed snapshot of the frames.
            GearFrame[] connectedFrames = frameCollection.toArray(new GearFrame[frameCollection.size()]);
            for (GearFrame frame : connectedFrames)
            {
                // Uses the service current at run time, not the service passed to userChanged.
                checkFrame(permissionsService.get(), frame);
            }
        });   
    }
    
    @Override
    public String getDefaultPasswordToTry() {
        return defaultPasswordToTry;
    }

    @Override
    public void setDefaultPasswordToTry(String defaultPasswordToTry) {
        this.defaultPasswordToTry = defaultPasswordToTry;
    }
    
            
    @Override
    public boolean isAllowed(String hardwareID, String propertyID)
    {
        // A null hardware identifier is always allowed.
        if (hardwareID == null) {
            return true;
        }
        ISimplePermissionsService permissions = null;
        synchronized(this){
            permissions = getPermissionsService();
        }
        // With no service set, every property is allowed.
        if (permissions != null) {
            return permissions.isAllowed(PermissionUtils.convertHardwareIdentifier(hardwareID), propertyID);
        }
        return true;
    }
    
    @Override
    public boolean isAllowedAtOrBelow(String hardwareID, String propertyID)
    {
        if (hardwareID == null) {
            return true;
        }
        ISimplePermissionsService permissions = null;
        synchronized(this){
            permissions = getPermissionsService();
        }
        if (permissions != null) {
            return permissions.isAllowedAtOrBelow(PermissionUtils.convertHardwareIdentifier(hardwareID), propertyID);
        }
        return true;
    }
    
    @Override
    public boolean isURMFound() {
        if (getPermissionsService() != null) return true;
        else return false;
    }

    @Override
    public void showLoginScreen() {
        ISimplePermissionsService permServ = getPermissionsService();
        permServ.promptForSignIn(true);
    }
    
    protected void checkFrame(ISimplePermissionsService permissionsService, GearFrame frame)
    {
        // Off the verify thread, the check is re-queued with the service read at run time, and the
        // argument is ignored. All frame handling therefore runs on the single queue thread.
        if (!permissionVerify.isInQueueThread())
        {
            permissionVerify.invokeLater(() ->
            {
                checkFrame(this.permissionsService.get(), frame);
            });
            return;
        }
        
        // With no service, a connectable frame gets a handshake attempt and a UI refresh. Any
        // other frame falls through to the permission check, which returns true while the field is
        // null, so that frame is only refreshed.
        if (permissionsService == null && frame instanceof AbstractConnectableGearFrame) 
        {
            try 
            {
                handleAbstractConnectableGearFrame((AbstractConnectableGearFrame) frame);
                
            } 
            catch (IOException e) 
            {
                logger.error("Exception occured while sending handshake to {}",
                        frame.getName());
            }
            return;
        }
        
        // Reads the current field through isAllowedAtOrBelow, not the parameter. A frame without
        // read access at or below its identifier is closed with the permission reason.
        if (!isAllowedAtOrBelow(frame.getHardwareIdentifier(), "read")) 
        {
            frame.closeGearFrame(GearFrameListener.CLOSE_REASON_PERMISSION);
            return;
        } 
        else 
        {
            try 
            {
                handlePermissionAllowedFrame(frame);
                
            } 
            catch (IOException e) 
            {
                logger.error("Exception occured while sending handshake to {}",
                        frame.getName());
            }
        }
    }
    
     private void handleAbstractConnectableGearFrame(
            AbstractConnectableGearFrame ogpFrame) throws IOException
    {
        // If tryHandshake throws, the refresh is skipped and the IOException reaches the logging
        // in checkFrame.
        ogpFrame.tryHandshake();
        ogpFrame.refreshAllDeviceUI();
    }
    
    private void handlePermissionAllowedFrame(GearFrame frame)
            throws IOException
    {
        if (frame instanceof AbstractConnectableGearFrame) 
        {
            AbstractConnectableGearFrame ogpFrame = (AbstractConnectableGearFrame) frame;

            // Only frames whose force type is URMRequired retry the handshake once permission is
            // granted. All allowed frames then refresh their UI.
            if (ogpFrame.getForceType() == IConnectableGearFrame.ConnectionResponse.URMRequired) 
            {
                ogpFrame.tryHandshake();
            }
        }
        frame.refreshAllDeviceUI();
    }
}
