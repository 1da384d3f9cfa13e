/*
 * Publishes every device of a GearFrame through a proxy server on a given port, using either the
 * OGP or the JSON protocol. doInit builds the server and registers the frame listener, then shares
 * each existing device at its own slot. From then on, the listener shares added devices and
 * unshares removed ones. It also closes this object when the frame closes.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;

public class FrameShareServer {
	
	private ShareProtocol protocol;
	private int port;
	private GearFrame frame;
	public GearFrame getFrame() {
		return frame;
	}

	private IGearProxyServer server;
	public IGearProxyServer getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}
	
	/**
	 * The same port returns early. Otherwise the listener is removed before doInit adds it again,
	 * so it is never registered twice. The old server is closed, and all devices are shared again
	 * on a new server.
	 */
	public void setPort(int port) {
		if(this.getPort() == port)
			return;
		this.port = port;
		frame.removeGearFrameListener(gfl);
		server.close();
		doInit();
	}
	
	public FrameShareServer(GearFrame frame, int port, ShareProtocol protocol) {
		this.protocol = protocol;
		this.port = port;
		this.frame = frame;
		doInit();
	}
	
	private void doInit() {
		switch(protocol) {
		case OGP:
			server = new OgpShareServer(port);
			break;
		case JSON:
			server = new JsonShareServer(port);
			break;
		}
		frame.addGearFrameListener(gfl);
		for(Device d : frame.getDevices()) {
			server.shareDevice(d.getSlot(), d);
		}
	}
	
	/**
	 * Only the JSON server takes a password, so the call has no effect with OGP.
	 */
	public void setPassword(String pwd) {
		if(server instanceof JsonShareServer) {
			((JsonShareServer)server).setPassword(pwd);
		}
	}
	
	public void close() {
		frame.removeGearFrameListener(gfl);
		server.close();
	}
	
	private GearFrameListener gfl = new GearFrameListener() {
		
		public void statusChanged(GearFrame frame, int status, String message) { }
		
		public void frameClosed(GearFrame frame, int closeReason) {
			FrameShareServer.this.close();
		}
		
		public void deviceAdded(GearFrame frame, Device device) {
			server.shareDevice(device.getSlot(), device);
		}
		
		public void deviceRemoved(GearFrame frame, Device device) {
			server.unshareDevice(device);
		}
	};
	
	/**
	 * Returns 0 when the server is not an AbstractGearProxyServer.
	 */
	public int getConnectionCount() {
		if(server instanceof AbstractGearProxyServer) {
			return ((AbstractGearProxyServer)server).getConnectionCount();
		}
		return 0;
	}

	public enum ShareProtocol {
		OGP,
		JSON;
	}
}
