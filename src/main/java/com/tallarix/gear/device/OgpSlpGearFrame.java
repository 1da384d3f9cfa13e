/*
 * Handles a TCP frame found by SLP discovery and identifies it by its node-id setting instead of a
 * stored parameter. When the frame reports a different hardware ID, the port and devices are
 * closed instead of the ID being adopted. After each handshake, a periodic name check may look up
 * settings by address through ManualAttributeLookup and adopt them when their node-id matches. It
 * retries every 10 seconds while the mismatch lasts, and nameCheckMutex ensures at most one
 * checker is pending. Port status changes clear the mismatch and drop the temporary "valid"
 * setting.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;
import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpTcpPort;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgpSlpGearFrame extends OgpTcpGearFrame {

	private static Logger cat = LoggerFactory.getLogger(OgpSlpGearFrame.class);

	private boolean hardwareIDMisMatch = false;
    private IPeriodicRunnable nameChecker;
    private Object nameCheckMutex = new Object();
    
	public OgpSlpGearFrame(ConnectionSettings cs) throws IOException {
		super(cs);
	}
	
	@Override
	public String getHardwareIdentifier(boolean includeCategory) {
    	if (includeCategory) {
    		return getCategory() + "<br>" + getPrimaryIdentifier();
    	}
    	return getPrimaryIdentifier();
	}
	
	@Override
	public boolean isNameEditable() {
		return false;
	}
	
	public static String getPrimaryIdentifier(ConnectionSettings settings) {
		if (settings != null) {
			return settings.getSetting("node-id");
		}
		return null;
	}
	
	@Override
	public String getPrimaryIdentifier() {
		return getConnectionSettings().getSetting("node-id");
	}
	
	@Override
	public String[] getSecondaryIdentifiers() {
		OgpPort thePort = getPort();
		if (thePort != null && thePort instanceof OgpTcpPort) {
			return new String[] {getPortName()};
		}
		return null;
	}
	
	@Override
	protected void hardwareIDMismatch(String primaryID, String ogpReportedID) {
		hardwareIDMisMatch = true;
		OgpPort port = getPort();
		if (port != null) {
			port.close();
		}
		closeAllDevices();
	}
	
	protected boolean isNameCheckRequired() {
		boolean runNameCheck = hardwareIDMisMatch;
		// Without a mismatch, a check is needed only when "valid" is not "true" and the port
		// exists and is open. A null port gives false.
		if (!hardwareIDMisMatch && !"true".equals(getConnectionSettings().getSetting("valid"))) {
			OgpPort testPort = getPort();
			if (testPort != null) {
				runNameCheck = testPort.isOpen();
			}
		}
		return runNameCheck;
	}
	
	protected void runHttpNameCheck() {
		synchronized (nameCheckMutex) {
			if (isNameCheckRequired()) {
				// nameCheckMutex guards both this test and the reset inside run, so only one
				// checker is pending at a time.
				if (nameChecker != null) {
					return;
				}
				
				IPeriodicRunnable myNameChecker = new IPeriodicRunnable() {
					
					@Override
					public long run() {
						// check returns an absolute time for the next run, or -1 to stop.
						long next = check();
						synchronized (nameCheckMutex) {
							// Cleared once no further run is scheduled so that runHttpNameCheck can schedule a new checker.
							if (next < 0) {
								nameChecker = null;
							}
						}
						return next;
					}
					
					private long check() {
						if (isClosed()) {
							return -1;
						}
						String address = getConnectionSettings().getSetting("address");
						
						try {
							if (isNameCheckRequired()) {
								ConnectionSettings settings = ManualAttributeLookup.getDefault().getConnectionSettingsWait(address);
								// Looked-up settings are adopted only when their node-id equals
								// this frame's. Any exception is treated as no match.
								if (settings != null && settings.getSetting("node-id").equals(getPrimaryIdentifier())) {
									// we have the attributes for this node
									// it may have updated gitid but it is the same node
			    					setConnectionSettings(settings);
			    					return -1;
			    				}
							}
						} catch (Exception e) {}
						// Retries happen only while a mismatch lasts. Example: with no mismatch,
						// valid unset and an open port, one check runs 10 s after the handshake;
						// nameChecker then clears, and the next handshake may schedule another.
						if (isClosed()) {
							return -1;
						}
						// try it again in 10 seconds
						return hardwareIDMisMatch ? System.currentTimeMillis() + 10000 : -1;
					}
				};
				
				nameChecker = myNameChecker;
				// The first run is 10 seconds from now, on the connection retry thread.
				DashboardSettings.getFrameConnectionManager().getConnectionRetryThread().invokeLater(myNameChecker, System.currentTimeMillis() + 10000);
			}
		}
	}
	
	@Override
	public void sendHandshake(OgpPort testPort, boolean force, String password)
		throws IOException {
		super.sendHandshake(testPort, force, password);
		// The check is scheduled after each handshake that returns normally. If the superclass
		// call throws, no check is scheduled.
		runHttpNameCheck();
	}
	
	@Override
	public void portStatusChanged(OgpPort port) {
		
		if (port != null) {
			if (port.isOpen()) {
				// A reopened port clears the mismatch before the superclass handles the change.
				hardwareIDMisMatch = false;
			}
		}
		
		super.portStatusChanged(port); 
		
		// Only the frame's current port counts. When it closes, "valid" is removed so that the
		// next name check treats the frame as unverified.
		if (port != null && getPort() == port) {
			if (!port.isOpen()) {
				// need to recheck connectability
				getConnectionSettings().removeTemporarySetting("valid");
			}
		}
	}
	
}
