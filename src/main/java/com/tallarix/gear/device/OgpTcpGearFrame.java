/*
 * Manages a frame reached over TCP, taking its address and port from the connection settings.
 * updatePort opens a socket port on a daemon thread when the open port does not match the
 * settings, or when the port is closed and reconnecting is allowed. The frame also listens to its
 * ports. portStatusChanged ignores any port that is no longer current, sends a handshake when the
 * current port opens untested or needs a retest, and then refreshes status. Identifiers come from
 * the settings ("node-id", else "address:port"); secondary lookups use the hardware ID, or the
 * backup ID if there is none.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpPortFactory;
import com.tallarix.gear.ogp.OgpPortListener;
import com.tallarix.gear.ogp.OgpSocketPort;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GearFrame Implementation which keeps track of one-to-one connections between
 * the service and Devices in the framework.
 * 
 */
public class OgpTcpGearFrame extends OgpGearFrame implements OgpPortListener {
    
    private static Logger cat = LoggerFactory.getLogger(OgpTcpGearFrame.class);
    
    //
    // IP Address and Port number for TCP connection
    public static final String CONN_ATTRIB_ADDRESS = "address";
    public static final String CONN_ATTRIB_PORT    = "port";
    
    /**
     * Fallback secondary identifier, used by getSecondaryIdentifiers only when the hardware
     * identifier parameter value is null.
     */
    private String backupID = null;
    /**
     * Set when the port is seen closed or a handshake throws, so the next open notification
     * handshakes again even if the port reports itself tested.
     */
    private boolean needToTest = false;
    
    /**
     *
     * Creates a new instance of OgpTcpGearFrame
     */
    public OgpTcpGearFrame(ConnectionSettings cs) throws IOException {
        super(cs);
        // The connection attempt starts on a background thread, so the constructor returns before
        // the socket is open.
        updatePort();
    }
    
    /**
     * Returns the identifying name of a OgpTcpGearFrame with the given ConnectionSettings.
     */
    public static String getPrimaryIdentifier(ConnectionSettings settings){
        if (settings != null){
            // "node-id" takes precedence; otherwise address and port are joined by a colon, e.g.
            // address "frameA" and port "5253" give "frameA:5253", and if either is missing the
            // result is null.
            if ( settings.hasSetting("node-id") ) {
                return settings.getSetting("node-id");
            } else {
                    String address = settings.getSetting(CONN_ATTRIB_ADDRESS);
                    String port = settings.getSetting(CONN_ATTRIB_PORT);
                    if ((address != null) && (port != null))
                        return address + ":"  + port;
            }
        }
        return null;
    }
    
    /**
     * Returns the primary identifier of this frame's connection,
     * or the port name if there are no connection settings.
     */
    public String getPrimaryIdentifier(){
        if (getConnectionSettings() != null) {
            return getPrimaryIdentifier(getConnectionSettings());
        }
        // The port name is used only when there are no settings at all; settings that lack both
        // "node-id" and a full address and port still yield null.
        return getPortName();
    }
    
    /**
     * Sets the backup identifier 
     */
    public void setBackupIdentifier(String id){
        backupID = id;
    }
    
    public String[] getSecondaryIdentifiers() {
        // The hardware identifier takes precedence over backupID; with neither set the method
        // returns null rather than an empty array.
        String primeID = getHardwareIdentifierParamValue();
        if (primeID == null) {
            primeID = backupID;
        }
        if (primeID != null)
            return new String[] { primeID };
        else
            return (null);
    }
    
    public void setConnectionSettings(ConnectionSettings settings) {
        if (settings==null) return;
        // Null settings and changes to a closed frame are ignored.
        if (isClosed()) return; // can't change a closed connection
        // The name is captured before the change so that a rename can be detected and announced
        // afterward.
        String oldName = getName();
        try  {
            super.setConnectionSettings(settings);
            updatePort();
        } catch (IOException e){}
        // On a rename, listeners get a "node-name" update and each device in the table
        // re-announces its DeviceName.
        if (!oldName.equals(getName())) {
            notifyPropertyUpdated("node-name",oldName, getName());
            DeviceTable dt = getDevices();
            // Without a device table, only the frame-level notification is sent.
            if (dt==null) {
                return;
            }
            for (Device dev : dt) {
                if (dev!=null) {
                    dev.notifyPropertyUpdated(false, "DeviceName", null, dev.getDeviceName());
                }
            }
        }
    }
    
    private void updatePort() throws IOException {
        // For a closed or missing port, a new connection is attempted only when no
        // forced-connection response is recorded or force-connect is set.
        OgpPort currentPort = getPort();
        if (currentPort != null && currentPort.isOpen()) {
            if (currentPort instanceof OgpSocketPort) {
               String currentAddress = ((OgpSocketPort)currentPort).getAddress();
               int currentPortNum = ((OgpSocketPort)currentPort).getPortNum();
               String address = getConnectionSettings().getSetting(CONN_ATTRIB_ADDRESS);
               String portNumber = getConnectionSettings().getSetting(CONN_ATTRIB_PORT);
                
               // The port number is compared as text, so a setting of "05253" does not match an
               // open port 5253 and a new socket is opened.
               if (currentAddress.equals(address) && String.valueOf(currentPortNum).equals(portNumber)) {
                   // no need to change.
                   return;
               }
            }
        } else if (getForceType() != IConnectableGearFrame.ConnectionResponse.None &&
                   !isForceConnect()) {
            // the port is closed and reconnecting is not allowed
            return;
        }
        
        // The socket is opened on a daemon thread so that callers such as the constructor and
        // reconnect do not block on the TCP connect; failures here are only logged.
        Runnable runnable = new Runnable() {
            
            public void run() {
                OgpSocketPort socketPort = null;
                
                try {
                    String address = 
                    getConnectionSettings().getSetting(CONN_ATTRIB_ADDRESS);
                    String portNumber = 
                    getConnectionSettings().getSetting(CONN_ATTRIB_PORT);
                    socketPort = OgpPortFactory.getOgpSocketPort(address, 
                    Integer.parseInt(portNumber), false, OgpTcpGearFrame.this);
                    setPort(socketPort);
                } catch (IOException e){
                    if (cat.isErrorEnabled()) {
                        cat.error("Unable to force connection to frame.", e);
                    }
                } finally {
                    // A socket that is not the frame's current port when the attempt ends, for
                    // example because another attempt replaced it, is closed so it does not
                    // linger.
                    if (socketPort != getPort()) {
                        if (socketPort != null) {
                            socketPort.close();
                        }
                    }
                }
            }
            };
            Thread myThread = new Thread(runnable);
            myThread.setDaemon(true);
            myThread.setName ("TCP Socket Initialization Thread");
            myThread.start();
    }
    
    /**
     * Reconnect to this frame and try to re-establish the OGP connection.
     */
    public void reconnect() {
        // reset the connection refused msg
        setConnectionRefused(IConnectableGearFrame.ConnectionResponse.None);
        
        try {
            // Clearing the refused response first lets updatePort attempt a connection for a
            // closed port even when that response was what blocked it.
            updatePort();
        } catch (IOException e) {
            if (cat.isErrorEnabled()) {
                cat.error("Unable to reconnect to frame.", e);
            }
        }
    }
    
    protected void setHardwareIdentifierParamValue(String value) {
        // The hardware ID is also stored as a persistent "hardwareID" setting before the
        // superclass records it.
        getConnectionSettings().setPersistentSetting("hardwareID", value);
        super.setHardwareIdentifierParamValue(value);
    }

    public void portStatusChanged(OgpPort port) {
        // Notifications from a port that has been replaced are dropped, so an old socket closing
        // cannot change this frame's state.
        if (getPort() != port) {
            // this is an old port and we don't need to handle it.
            return;    
        }
      
        // Status is refreshed after every notification about the current port.
        boolean updateStatus = true;
        if (port.isOpen()) {
            // needToTest is cleared before the handshake is sent and set again if sending throws,
            // so a failed handshake is retried on the next notification.
            if (needToTest || !port.isTested()) {
                try {
                    needToTest = false;
                    sendHandshake(port, isForceConnect(), getMasterPassword());
                } catch (Exception e) {
                    needToTest = true;
                }
            }
        } else {
            // port wasn't open
            needToTest = true;
        }
         if (updateStatus) {
            updateStatus();
        }
    }
}
