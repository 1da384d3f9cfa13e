/*
 * Represents one virtual port carried over an OgpProxyConnection, identified by a unique ID and
 * port number. The connection's send thread drains output from this port's ProxySocket, write
 * wakes that thread after each packet, and close asks the connection to unregister the port.
 */
package com.tallarix.gear.proxy;

import com.tallarix.gear.ogp.IVirtualSocket;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpPortListener;
import com.tallarix.gear.ogp.OgpSocketPort;

import java.io.IOException;

public class OgpProxyPort extends OgpSocketPort {

	private String uniqueID;
	private int port;
	private OgpProxyConnection realConnection;
	private ProxySocket proxySocket;

	public OgpProxyPort(String uniqueID, int portNum, OgpProxyConnection realConnection, OgpPortListener listener) throws IOException {
		super(listener);
		this.uniqueID = uniqueID;
		this.port = portNum;
		this.realConnection = realConnection;

	}

	public String getUniqueID() {
		return uniqueID;
	}

	public int getPort() {
		return port;
	}

	public void close() {
		realConnection.close(this);
	}

	public void write(OgpPacket packet) throws IOException {

		try {
			synchronized (this) {
				// Prefixes each packet with a length of 9 plus its content length, then wakes the
				// send thread waiting on the connection.
				super.getDataOutputStream().writeInt(9 + packet.getContentLength());
				super.write(packet);
			}
			synchronized (realConnection) {
				realConnection.notifyAll();
			}
		} catch (Exception e) {
			throw new IOException("Could not write packet to " + this, e);
		}
	}

	public synchronized ProxySocket getProxySocket() throws IOException {
		if (proxySocket == null || proxySocket.isClosed())
			proxySocket = new ProxySocket();
		return proxySocket;
	}

	@Override
	protected IVirtualSocket getSocket(boolean allowCreateNew) throws IOException {
		// Without permission to create, returns null until some call has made a socket.
		if (allowCreateNew || proxySocket != null)
			return getProxySocket();
		return null;
	}

	@Override
	protected void testSocket() throws IOException {
	}

	@Override
	public String toString() {
		return "PROXY:" + uniqueID + ":" + port;
	}

	@Override
	public String getAddress() {
		return uniqueID;
	}

	@Override
	public int getPortNum() {
		return port;
	}
}
