/*
 * Runs a connection handshake and lets callers start a reconnect and optionally block until the
 * outcome is known. forceConnect and tryMasterPassword set the force flag, call reconnect while
 * holding forceConnectMutex and then wait up to the timeout. handshakeResponse records the result
 * and its message, and releaseForceConnectionWait or closeGearFrame wake any waiter. The caller
 * gets whatever forceType holds when the wait ends, so a timeout returns the previous result.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;

import java.io.IOException;

public abstract class AbstractConnectableGearFrame extends GearFrame implements IConnectableGearFrame {

	/**
	 * Used only as the monitor for connect waits and their wake-ups.
	 */
	private Object forceConnectMutex = new Object();
	private volatile boolean forceConnection = false;
	/**
	 * Volatile so that a connect call waking by timeout sees the handshake thread's last write.
	 */
	private volatile ConnectionResponse forceType = ConnectionResponse.None;
	/**
	 * Written together with forceType inside synchronized(this) in handshakeResponse.
	 */
	private String refusedString = null;
	private String masterPassword = null;

	public AbstractConnectableGearFrame(ConnectionSettings connectionSettings) {
		super(connectionSettings);

	}

	@Override
	public String getMasterPassword() {
		if(masterPassword == null) {
			return DashboardSettings.getFrameConnectionManager().getDefaultPasswordToTry();
		}
		return masterPassword;
	}

	/**
	 * Maps each response to a user-facing message; None clears the message, and any value not
	 * listed gets a generic one.
	 */
	protected void handshakeResponse(ConnectionResponse response) {
		String refusedString = null;
		switch (response) {
		case None:
			refusedString = null;
			break;
		case Refused:
			refusedString = "Max connections exceeded"; //$NON-NLS-1$
			break;
		case URMRequired:
			refusedString = "Frame requires a password"; //$NON-NLS-1$
			break;
		case BadPassword:
			refusedString = "Incorrect password"; //$NON-NLS-1$
			break;
		case InvalidDataReceived:
			refusedString = "Invalid data received (check log)"; //$NON-NLS-1$
			break;
		default:
			refusedString = "Unknown connection issue"; //$NON-NLS-1$
		}
		synchronized (this) {
			this.forceType = response;
			this.refusedString = refusedString;
		}
	}

	protected String getRefusedString() {
		return refusedString;
	}

	public ConnectionResponse getForceType() {
		return this.forceType;
	}

	protected void setForceConnect(boolean value) {
		forceConnection = value;
	}

	protected void releaseForceConnectionWait() {
		synchronized (forceConnectMutex) {
			forceConnectMutex.notifyAll();
		}
	}

	/**
	 * The password stays stored after the call, so later getMasterPassword calls return it instead
	 * of the manager's default.
	 */
	public ConnectionResponse tryMasterPassword(String masterPassword, boolean force, boolean wait, long timeout) throws InterruptedException, IOException {
		this.forceConnection = force;
		this.masterPassword = masterPassword;
		if (!wait)
			reconnect();
		else {
			// reconnect runs while the mutex is held, and wait releases it, so a wake-up sent as
			// soon as the handshake finishes cannot slip in before this thread waits. A timeout of
			// 0 waits without limit.
			synchronized (forceConnectMutex) {
				reconnect();
				forceConnectMutex.wait(timeout);
			}
		}
		return getForceType();
	}

	public ConnectionResponse forceConnect(boolean wait, long timeout) throws InterruptedException, IOException {
		setForceConnect(true);
		if (!wait)
			reconnect();
		else {
			synchronized (forceConnectMutex) {
				reconnect();
				forceConnectMutex.wait(timeout);
			}
		}
		return getForceType();
	}

	public abstract void tryHandshake() throws IOException;

	public boolean isForceConnect() {
		return forceConnection;
	}

	/**
	 * The result is reset to None before waiters are woken, so they return None rather than a
	 * stale handshake result.
	 */
	public void closeGearFrame(int closeReason) {
		forceType = ConnectionResponse.None;
		releaseForceConnectionWait();
		super.closeGearFrame(closeReason);

	}

}
