/*
 * Connects a frame to its devices over an OGP port and routes every incoming packet. The receiver
 * calls packetReceived, which handles the frame's own handshake and hardware ID replies from slot
 * 0 and forwards other packets to the OgpDevice for the packet's slot, creating that device when
 * needed. sendHandshake writes the connection request, and the reply later sets the URM state and
 * any refusal through setConnectionRefused. setPort swaps the port under the frame lock, restarts
 * the receiver through init and handshakes each new port once. The port field, the
 * handshakeResponse flag and the device list are shared between the receiver, the device queue
 * thread and callers.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpPacketHandler;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpReceiver;
import com.tallarix.gear.ogp.OgpRequest;
import com.tallarix.gear.ogp.OgpResponse;
import com.tallarix.gear.ogp.OgpSocketPort;
import com.tallarix.gear.ogp.OgpTcpPort;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.OgpValueSerializer;
import com.tallarix.gear.ogp.ParamChangeRequest;
import com.tallarix.gear.ogp.ParamChangeResponse;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GearFrame that communicates with its devices over an OGP port.
 */
public abstract class OgpGearFrame extends AbstractConnectableGearFrame
		implements OgpPacketHandler {

	/**
	 * Handshake reply fields are two bytes each, so the URM state sits at byte 6 and the refusal
	 * reason at byte 8 of the content. A reply needs at least 8 bytes for the URM state and 10
	 * bytes for the reason to be read.
	 */
	public static final int HANDSHAKE_FIELD_LENGTH = 2;
	
	public static final int HANDSHAKE_OFFSET_URM_STATE = HANDSHAKE_FIELD_LENGTH
	* 3;

	public static final int HANDSHAKE_OFFSET_REASON = HANDSHAKE_FIELD_LENGTH
	* 4;
	
    private static Logger cat = LoggerFactory.getLogger(OgpGearFrame.class);

    public static final int DEFAULT_SOURCE_ADDR = 0x00;
    public static final int DEFAULT_FINC_ADDR = 0x10;
    public static final String SETTING_NUM_CONNECTIONS = "available-connections";
    public static final int TEST_CONNECT_NORMAL = 0;
    public static final int TEST_CONNECT_FORCE = 1;
    /**
     * These are reason codes read at HANDSHAKE_OFFSET_REASON. packetReceived maps 0, 1 and 2 to
     * Refused, URMRequired and BadPassword, and any other value to Unknown.
     */
    public static final int FORCE_TYPE_MISSING = -2;
    public static final int FORCE_TYPE_NONE = -1;
    public static final int FORCE_TYPE_REFUSED = 0;
    public static final int FORCE_TYPE_URM_REQUIRED = 1;
    public static final int FORCE_TYPE_BAD_PASSWORD = 2;
    
    /**
     * setPort replaces this port and setConnectionRefused sets it to null, both under this frame's
     * monitor. updateDevicePorts copies it to the devices.
     */
    private OgpPort port;
    private OgpReceiver receiver;
    private int source = DEFAULT_SOURCE_ADDR;
    /**
     * When true, the handshake uses mode 1 with no password, the same form used when a permissions
     * service exists.
     */
    private boolean forceTrust = false;
    private Object handshakeResponseSync = new Object();
    /**
     * packetReceived sets this when it processes a handshake reply, and sendHandshake clears it
     * just before writing. sendHandshake can then tell whether a reply to its own request has been
     * recorded.
     */
    private volatile boolean handshakeResponse = false;
    
    private OgpValueSerializer serializer = new OgpValueSerializer();
    
    public OgpGearFrame(ConnectionSettings connectionSettings) {
    	super(connectionSettings);
    }
    
    /**
     * Restarts the packet receiver on the current port.
     */
    public void init() {
    	// Nothing starts on a closed frame. The old receiver is stopped first so that only one
    	// receiver reads the port and feeds packetReceived.
    	if (!isClosed()) {
    		if (receiver != null) {
    			receiver.stop();
    		}
    		receiver = new OgpReceiver(port, this);
    		receiver.start();
    	}
    }
    
    
    public void takeInitLock() {
	}
	
	public void releaseInitLock() {
	}

    /**
     * Creates the OgpDevice for the packet's slot if it does not exist yet and
     * passes the packet to it. Synchronized so a new device does not get
     * created for each device sent in the response packet.
     */
    protected synchronized void addDevice(OgpPacket packet) {
    	
    	if (isClosed()) {
    		return;
    	}
    	
        // A negative slot names no device, so only the frame status is refreshed.
        int slotnum = packet.getSourceSlot(); // frame slot number
        if (slotnum < 0) {
            updateStatus();
            return;
        }
        // First see if the device (this frame and this frame slot)
        // has been previously created.
        Device tmpDevice = getDevices().get(slotnum);
        // If there is no present Device matching this GearFrame and slot
        // create a new one.
        if (tmpDevice == null) {
            int devaddr = packet.getSource();
            // A new device gets this frame's source address and the packet's source as its device
            // address. The triggering packet is then passed to it so that the packet is not lost.
            Device dda = new OgpDualPortDevice(port, this, source, devaddr, slotnum);
            addDevice(dda);
            ((OgpDevice) dda).packetReceived(packet);
        } else if (tmpDevice instanceof OgpDevice) {
            // Otherwise use the OgpDevice that is already there.
        	OgpDevice odda = (OgpDevice) tmpDevice;
            odda.packetReceived(packet);
        }
        updateStatus();
    }

    protected OgpDevice getDeviceForPacket(OgpPacket packet) {
    	return (OgpDevice) getDevices().get(packet.getSourceSlot());
    }
    
    @Override
    public void packetReceived(OgpPacket packet) {
        if (packet == null) {
            return;
        }
        // Handshake replies are consumed here and not forwarded to a device. Other packets,
        // including hardware ID reports, still reach the slot's device below.
        boolean reportToDevice = true;
        if ((packet.getSourceSlot() == 0) && ((packet.getType() == 201)
        		 || (packet.getType() == OgpTypes.REPORT_PARAM)
        		 || (packet.getType() == 202))) {
        	
        	// Type 202 packets are processed only when their return code is RESPONSE_OK. The other
        	// two types are always processed.
        	boolean processResponse = (packet.getType() != 202);
        	if (!processResponse) {
        		processResponse = (ParamChangeResponse.getReturnCode(packet) == OgpResponse.RESPONSE_OK);
        	}
        	
        	if (processResponse) {
	        	try {
	        		int oid = packet.readUnsignedShort(1);
	        		// handshake and hardware ID responses are handled in the queue thread
	        		if ((oid == 65283 || oid == CommonOids.FRAME_ID)
	        				&& !OgpDevice.threadPool.isInQueueThread()) {
	        			// A handshake (OID 65283) or hardware ID reply that arrives on another
	        			// thread is re-posted to the device queue thread, and this call returns.
	        			// The re-posted call passes the isInQueueThread test and falls through to
	        			// the processing below.
	        			OgpDevice.threadPool.invokeLater(new Runnable() {
							@Override
							public void run() {
									OgpGearFrame.this.packetReceived(packet);
							}			        					
	        			});
	        			return;
	        		}
	        	}
	        	catch (Exception e) {
	        	}
	        	
	        	try {
	        		int oid = packet.readUnsignedShort(1);
	        		if(oid == 65283)
	        		{
	        			synchronized (handshakeResponseSync) {
	        				handshakeResponse = true;
	        			}
	        				        			
	        			reportToDevice = false;
						// The connection count is at byte 4. Example: an 8-byte reply with count 0
						// gives a URM state read from byte 6 and forceType Refused, because the
						// reason needs 10 bytes. With count 1, forceType stays None and the port
						// is kept.
						int numConnections = packet.readShort(4);

						int newURMState = GearFrame.URM_UNAVAILABLE;
						
						IConnectableGearFrame.ConnectionResponse forceType = IConnectableGearFrame.ConnectionResponse.None;
						if (packet.getContentLength() >= (OgpGearFrame.HANDSHAKE_OFFSET_URM_STATE + OgpGearFrame.HANDSHAKE_FIELD_LENGTH)) {
							newURMState = packet.readShort(OgpGearFrame.HANDSHAKE_OFFSET_URM_STATE);
						}
						
						if (numConnections <= 0) {
							forceType = IConnectableGearFrame.ConnectionResponse.Refused;
							if (packet.getContentLength() >= (OgpGearFrame.HANDSHAKE_OFFSET_REASON + OgpGearFrame.HANDSHAKE_FIELD_LENGTH)) {
								int forceTypeInt = packet.readShort(OgpGearFrame.HANDSHAKE_OFFSET_REASON);
								switch (forceTypeInt) {
									case OgpGearFrame.FORCE_TYPE_REFUSED:
										{
											forceType = IConnectableGearFrame.ConnectionResponse.Refused;
										}
										break;
									case OgpGearFrame.FORCE_TYPE_URM_REQUIRED:
										{
											forceType = IConnectableGearFrame.ConnectionResponse.URMRequired;
										}
										break;
									case OgpGearFrame.FORCE_TYPE_BAD_PASSWORD:
										{
											forceType = IConnectableGearFrame.ConnectionResponse.BadPassword;
										}
										break;
									default:
										{
											forceType = IConnectableGearFrame.ConnectionResponse.Unknown;
										}
								}
							}
						}
						// Always set the URM state
						synchronized (this) {
							setURMState(newURMState);
						}
						setConnectionRefused(forceType);
	        		}
	        		else if (oid == CommonOids.FRAME_ID) {
	        			// compare the reported hardware ID with the known one
	        			String newID = packet.readString(3);
	        			// The reported ID is compared with getHardwareIdentifier(false).
	        			// Subclasses decide what that returns and what hardwareIDMismatch does.
	        			String oldID = getHardwareIdentifier(false);
						if (newID != null && !newID.equals(oldID)) {
	        				hardwareIDMismatch(oldID, newID);
	        			}
	        		}
	        	} catch (Exception e) {
	        		// Be paranoid on handshake processing - 
	        		// do not let an exception crash this process
	        		IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
					if (bugInfo != null) {
						// A failure is only reported to the debug info, if one is present.
						// reportToDevice keeps whatever value it had when the exception was
						// thrown.
						bugInfo.reportException(null, packet, "Exception processing handshake", e);
					}
	        	}
        	}
        }

        if (reportToDevice && !isClosed()) {
        	OgpDevice device = getDeviceForPacket(packet);
            if (device != null) {
            	long lastPacketTime = System.currentTimeMillis();
            	
            	long lagTime = lastPacketTime - packet.getPacketReceiveTime();
            	// A packet is dropped only when it waited more than 2500 ms and its device is
            	// online but neither initialized nor initializing. Example: for such a device, a
            	// packet received 3000 ms ago is skipped, while one received 2000 ms ago is
            	// delivered.
            	if (lagTime <= 2500L || !device.isOnline() || device.isInitialized() || device.isInInit()) {
            		device.packetReceived(packet);
            	}
            	// This now holds the delivery time, which is added to the debug averages together
            	// with the lag.
            	lastPacketTime = System.currentTimeMillis() - lastPacketTime;
            	IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
        		if (bugInfo != null) {
        			bugInfo.addToAvgPacketTime(lastPacketTime, lagTime);
        		}
            } else {
                // No device exists yet for the slot, so addDevice creates one and delivers this
                // packet.
                addDevice(packet);
            }
        }
    }
    
    protected void hardwareIDMismatch(String hardwareID, String ogpReportedID) {
    	String oldParamValue = getHardwareIdentifierParamValue();
        setHardwareIdentifierParamValue(ogpReportedID);
        // The first reported ID is only recorded. Devices are closed only when an earlier value is
        // replaced.
        if (oldParamValue != null) {
        	closeAllDevices();
        }
        notifyURMIdentifiersUpdated();
    }
    
    /**
     * Returns the address and port of this GearFrame, or an empty String if unknown.
     */
    public String getPortName() {
    	if (port == null) {
    		// This local port hides the field. The address:port form is used only while no port is
    		// set and only when both settings exist; otherwise an empty string is returned.
    		String address = getConnectionSettings().getSetting("address");
    		String port = getConnectionSettings().getSetting("port");
			if (address != null && port != null) {
				return address + ":" + port;
			}
    	}
		return (this.port != null) ? this.port.toString() : "";
	}

	@Override
    public void closeGearFrame(int closeReason) {
    	super.closeGearFrame(closeReason);
    	if (receiver != null) {
    		receiver.stop();
    	}
    }
    
    @Override
	public String getLongName() {
		return super.getName() + ":" + getPortName();
	}
    
    @Override
    public boolean isOnline() {
    	if (port != null && port.isOpen()) {
    		return true;
    	}
    	return false;
    }
    
    @Override
    public String getStatusText() {
    	// A refusal outranks every port state, so its text is shown even after
    	// setConnectionRefused has detached the port.
    	if (getForceType() != IConnectableGearFrame.ConnectionResponse.None) {
    		return getRefusedString();
    	}
    	if (port == null) {
    		return "Unable to determine status";
    	}
    	if (!port.isOpen()) {
    		return "No connection to frame";
    	}
    	return super.getStatusText();
    }
    
	protected void setConnectionRefused(IConnectableGearFrame.ConnectionResponse forceType) {
		boolean fireUpdate = false;
		OgpPort myPort = null;
		if (forceType != IConnectableGearFrame.ConnectionResponse.None) {
			// The port is detached under the frame lock, but it is disconnected and its devices
			// closed outside the lock. A None response only records the response and releases any
			// waiting force connect.
			synchronized (this) {
				if (port != null) {
					myPort = port;
					port = null;
					fireUpdate = true;
				}
			}
		}
		
		handshakeResponse(forceType);

		if (myPort != null) {
	    	myPort.disconnect();
	    	// Sends the now-null port to every OgpDevice before the devices are closed.
	    	updateDevicePorts();
	        closeAllDevices();
		}
		
		releaseForceConnectionWait();
    	if (fireUpdate && myPort != null) {
    		updateStatus();
    	}
    }

    @Override
    public int getStatus() {
    	// A missing port gives UNKNOWN before the refusal types are checked.
    	if (port == null) {
    		return Alarm.UNKNOWN;
    	}
    	if (getForceType().equals(IConnectableGearFrame.ConnectionResponse.BadPassword)
    			|| getForceType().equals(IConnectableGearFrame.ConnectionResponse.Refused)
    			|| getForceType().equals(IConnectableGearFrame.ConnectionResponse.URMRequired)) {
    		return Alarm.REFUSED;
    	}
		if (!port.isOpen()) {
    		return Alarm.UNKNOWN;
    	}
    	return super.getStatus();
    }
    
    /**
     * Returns OgpPort implementation for this GearFrame.
     * @return Returns the port.
     */
    public OgpPort getPort() {
        return port;
    }
    
    private void updateDevicePorts() {
		Iterator<Device> it = this.getDevices().iterator();
		while (it.hasNext()) {
			Device device = it.next();
			// Each OgpDevice gets the frame's current port, which may be null. Other Device types
			// are left alone.
			if (device instanceof OgpDevice) {
				((OgpDevice) device).setPort(port);
			}
		}
	}
    
    public void setForceTrusted(boolean trust) {
    	forceTrust = trust;
    }
    
    @Override
	public void tryHandshake() throws IOException {
	    sendHandshake(getPort(), isForceConnect(), getMasterPassword());
	}
    
    public void sendHandshake(OgpPort testPort, boolean force, String password)
		throws IOException {
        if (testPort == null) {
            throw new IOException("Port is null");
        }
        // The payload is an int16 array {force flag 0 or 1, mode}, then either the master password
        // string or the bytes 1 and 0, then the build string when the DashBoard.build property is
        // set. The mode is 2 with a password when there is no permissions service and force trust
        // is off, 0 without a password in that case, and 1 otherwise.
        short sendValue = 0;
        if (force) {
            sendValue = 1;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (DashboardSettings.getFrameConnectionManager().getPermissionsService() == null && !forceTrust) {
        	if (getMasterPassword() != null) {
        		byte[] firstValues = OgpValueSerializer.toOgp(
            			Param.INT16_ARRAY_PARAM, 
            			new Number[] {sendValue, (short) 2});
            	baos.write(firstValues);
            	byte[] pwdValues = OgpValueSerializer.toOgp(getMasterPassword(), true);
            	baos.write(pwdValues);	    			
        	} else {
	    		baos.write(OgpValueSerializer.toOgp(
	    				Param.INT16_ARRAY_PARAM, 
	    				new Number[] {sendValue, (short) 0}));
	    		baos.write(1);
	    		baos.write(0);
	    	}
    	} else {
    		baos.write(OgpValueSerializer.toOgp(
    				Param.INT16_ARRAY_PARAM, 
    				new Number[] {sendValue, (short) 1}));
    		baos.write(1);
    		baos.write(0);
    	}
    	
    	String dbVersion;
    	if ((dbVersion = System.getProperty("DashBoard.build")) != null) {
    		baos.write(OgpValueSerializer.toOgp(dbVersion, true));
    	}
    	ParamChangeRequest req = new ParamChangeRequest(OIDUtils.getFrom(65283), Param.INT16_ARRAY_PARAM, OgpRequest.INDEX_ENTIRE_ARRAY, baos.toByteArray());
    	baos.close();

    	OgpPacket sendPacket = new OgpPacket(0, 16, req.getMsgType(),
    			req.getContent());
    	// Holding the port's monitor serializes handshakes on one port. Turbo mode is on only
    	// around the write and is switched off even when opening or writing fails.
    	synchronized (testPort) {
    		try {
	    	    if (!testPort.isOpen()) {
	    	    	testPort.init();
	    	    }
	    	    testPort.setTurboMode(true);
	    	    if (!testPort.isOpen()) {
	    	            throw new IOException("Unable to send handshake: Port is not open. " + testPort);
	    	    }
	        	// The flag is cleared before the write so that an earlier reply cannot count for
	        	// this request.
	        	handshakeResponse = false;
	        	testPort.write(sendPacket);
	        	testPort.setTested(true);
    		} finally {
    			testPort.setTurboMode(false);
    		}
        	
        	synchronized (handshakeResponseSync) {
        		// This is checked right after the write returns, under the same lock
        		// packetReceived takes when it sets the flag.
        		if (!handshakeResponse) {
        			// No response received: clear the force flag and the URM state
        			setForceConnect(false);
        			setURMState(GearFrame.URM_UNAVAILABLE);
        		}
        	}
    	}
    }
    
    @Override
    public String getConfigURL() {
    	String configURL = super.getConfigURL();
    	if (configURL != null) {
    		return configURL;
    	}
    	
    	// The http URL is built only when the superclass gives no URL, the device config slot is
    	// negative and the port is a socket port.
    	if (getDeviceConfigSlot() < 0) {
			if (port instanceof OgpSocketPort) {
				return "http://" + ((OgpSocketPort) port).getAddress();
			}
    	}
		return null;
	}
    
    @Override
    protected void refreshMFCControlledParams() {
    	super.refreshMFCControlledParams();
    }
    
    
    /**
     * subclasses should override
     */
    @Override
    public String getPrimaryIdentifier() {
    	return null;
    }
    
    /**
     * subclasses can override 
     */
    @Override
    public String[] getSecondaryIdentifiers() {
    	return null;
    }
    
    public void setPort(OgpPort port) {
		// A closed frame, a null port or a closed TCP port leaves the current port unchanged.
		// Otherwise the new port is initialized before it is installed.
		if (isClosed() || port == null) {
			return;
		}
		if (port instanceof OgpTcpPort) {
			if (((OgpTcpPort) port).isClosed()) {
				return;
			}
		}
		
		
    	OgpPort oldPort = null;
    	if (port != null && !port.isOpen()) {
    		port.init();
    	}
    	
		boolean fireUpdate = false;
		synchronized (this) {
			if (this.port != null) {
				oldPort = this.port;
				fireUpdate = true;
			}
			// The field and every device's port change together under the frame lock. A status
			// update fires only when a previous port was replaced.
			this.port = port;
			updateDevicePorts();
		}
                
		// do not close while we are waiting for the lock, we may
		// be getting locks in the opposite order from the data thread.
		if (oldPort != port && oldPort != null) {
			oldPort.close();
		}
		if (fireUpdate && port != null) {
			updateStatus();
		}
		
		// Restarts the receiver so that it reads from the new port.
		init();
		
		if (port != null) {
			// Each port is handshaken once, because sendHandshake marks it tested. Setting an
			// already tested port again sends nothing.
			if (port.isOpen() && !port.isTested()) {
				try {
					sendHandshake(port, isForceConnect(), getMasterPassword());
    			} catch (Exception e) {}
			}
		}
	}
	
}
