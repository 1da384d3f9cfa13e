/*
 * Multiplexes many virtual ports over one TCP connection, keyed by a unique ID and port number.
 * Each frame either way is a UTF ID, an int port, a short type, an int length and that many
 * payload bytes. open sends a connect frame only for the first port on a key, and close sends a
 * disconnect once the last one is gone. A daemon read thread hands incoming payloads to every port
 * on the matching key, while a daemon send thread drains each port's pending output into data
 * frames.
 */
package com.tallarix.gear.proxy;

import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpPortListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OgpProxyConnection {

	private Socket connection;
	private DataOutputStream dos;
	private DataInputStream dis;
	/**
	 * Keyed by the ID, a colon and the port number, e.g. "abc:5"; all ports under one key share
	 * one remote connect.
	 */
	private Map<String, Collection<OgpProxyPort>> proxyPorts = new HashMap<String, Collection<OgpProxyPort>>();
	private Thread receiveThread;
	private Thread sendThread;
	private Map<OgpProxyPort, Collection<OgpPortListener>> listenerMap = new HashMap<OgpProxyPort, Collection<OgpPortListener>>();
	private Collection<OgpProxyPort> allPorts = new CopyOnWriteArrayList<OgpProxyPort>();
	/** Hands each port's status changes on to the listeners it was opened with. */
	private final OgpPortListener portListener = new OgpPortListener() {
		@Override
		public void portStatusChanged(OgpPort port) {
			Collection<OgpPortListener> col = null;
			synchronized (listenerMap) {
				col = listenerMap.get(port);
			}
			if (col != null) {
				// Copies the listeners under their lock so callbacks run without holding it, and a
				// listener added meanwhile cannot disturb the loop.
				synchronized (col) {
					col = new ArrayList<OgpPortListener>(col);
				}
				for (OgpPortListener listener : col) {
					listener.portStatusChanged(port);
				}
			}
		}
	};

	public OgpProxyConnection(String ipAddress, int port) throws IOException {
		connection = new Socket();
		connection.connect(new InetSocketAddress(ipAddress, port));

		dis = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
		dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

		// Both threads are daemons, so they do not keep the JVM running; the streams must exist
		// before either starts.
		startWriteMonitor();
		startReadMonitor();
	}

	/**
	 * Reads one frame per pass until the socket closes; any read failure propagates to the read
	 * thread.
	 */
	private void receive() throws IOException {
		while (!connection.isClosed() && connection.isConnected()) {
			String uniqueID = dis.readUTF();
			int portNum = dis.readInt();
			dis.readShort(); // 1=connect; 2=disconnect; 3=data in
			// The type field above is discarded, so every payload is delivered the same way
			// whatever its type.
			int len = dis.readInt();

			byte[] msg = readMessage(len);
			Collection<OgpProxyPort> proxies = null;
			synchronized (proxyPorts) {
				proxies = proxyPorts.get(uniqueID + ":" + portNum);
				if (proxies != null) {
					// The matching list is copied under its lock, so delivery runs without
					// blocking open or close on it.
					synchronized (proxies) {
						proxies = new ArrayList<OgpProxyPort>(proxies);
					}
				}
			}
			if (proxies != null) {
				for (OgpProxyPort proxyPort : proxies) {
					try {
						proxyPort.getProxySocket().writeToInput(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads exactly len bytes in pieces of at most 8192: for len 20000 it reads 8192, 8192 and
	 * 3616 when each read fills its request, more passes when reads return less. A len of 0 gives
	 * an empty array; a negative len or early end of stream throws, which ends the read thread.
	 */
	private byte[] readMessage(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid message length: " + len);
		}
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buf = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void close(OgpProxyPort port) {
		if (port == null) {
			return;
		}
		Collection<OgpProxyPort> collection = null;
		synchronized (proxyPorts) {
			collection = proxyPorts.get(port.getUniqueID() + ":" + port.getPort());
			if (collection != null) {
				synchronized (collection) {
					collection.remove(port);
					// Only the last port on a key sends the disconnect, so the remote link stays
					// while other ports still use it.
					if (collection.isEmpty()) {
						proxyPorts.remove(port.getUniqueID() + ":" + port.getPort());
						try {
							sendDisconnect(port.getUniqueID(), port.getPort());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		synchronized (allPorts) {
			allPorts.remove(port);
		}
		synchronized (listenerMap) {
			listenerMap.remove(port);
		}
	}

	private void startReadMonitor() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Calls receive again after any exception but a broken or ended stream, which ends the thread.
				while (true) {
					try {
						receive();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		receiveThread = new Thread(runnable);
		receiveThread.setDaemon(true);
		receiveThread.start();
	}

	private void startWriteMonitor() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				while (true) {
					boolean writeHappened = false;
					synchronized (allPorts) {
						for (OgpProxyPort proxyPort : allPorts) {
							try {
								byte[] outputBytes = proxyPort.getProxySocket().readFromOutput();
								if (outputBytes != null && outputBytes.length > 0) {
									write(proxyPort, outputBytes);
									writeHappened = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// When no port had output, sleeps up to 1000 ms on this connection's monitor;
					// OgpProxyPort.write calls notifyAll on it so new output goes out without that
					// delay.
					if (!writeHappened) {
						synchronized (OgpProxyConnection.this) {
							try {
								OgpProxyConnection.this.wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
		sendThread = new Thread(runnable);
		sendThread.setDaemon(true);
		sendThread.start();
	}

	private void write(OgpProxyPort port, byte[] data) throws IOException {
		if (data != null) {
			// Locking dos keeps the five fields of one frame together when the send thread and
			// open or close write at once.
			synchronized (dos) {
				dos.writeUTF(port.getUniqueID());
				dos.writeInt(port.getPort());
				dos.writeShort(OgpProxyServer.MESSAGE_TYPE_SEND); // write data in
				dos.writeInt(data.length);
				dos.write(data);
				dos.flush();
			}
		}
	}

	private void sendConnect(String uniqueID, int portNum) throws IOException {
		synchronized (dos) {
			dos.writeUTF(uniqueID);
			dos.writeInt(portNum);
			dos.writeShort(OgpProxyServer.MESSAGE_TYPE_CONNECT); // connect
			dos.writeInt(0);
			dos.flush();
		}
	}

	private void sendDisconnect(String uniqueID, int portNum) throws IOException {
		synchronized (dos) {
			dos.writeUTF(uniqueID);
			dos.writeInt(portNum);
			dos.writeShort(OgpProxyServer.MESSAGE_TYPE_DISCONNECT); // disconnect
			dos.writeInt(0);
			dos.flush();
		}
	}

	public OgpProxyPort open(String uniqueID, int portNum) throws IOException {
		return open(uniqueID, portNum, null);
	}

	public OgpProxyPort open(String uniqueID, int portNum, OgpPortListener listener) throws IOException {
		if (uniqueID == null) {
			return null;
		}
		OgpProxyPort port = new OgpProxyPort(uniqueID, portNum, this, portListener);
		synchronized (port) {
			allPorts.add(port);
		}
		Collection<OgpProxyPort> collection = null;
		synchronized (proxyPorts) {
			collection = proxyPorts.get(port.getUniqueID() + ":" + port.getPort());
			// The first port on a key creates its list and sends the connect while still holding
			// the proxyPorts lock, so two opens cannot both send it.
			if (collection == null) {
				collection = new ArrayList<OgpProxyPort>();
				proxyPorts.put(port.getUniqueID() + ":" + port.getPort(), collection);
				sendConnect(uniqueID, portNum);
			}
		}
		synchronized (collection) {
			collection.add(port);
		}
		// Listeners are stored per port object; the shared portListener handed to the port
		// forwards its status changes to them.
		if (listener != null && port != null) {
			Collection<OgpPortListener> col = null;
			synchronized (listenerMap) {
				col = listenerMap.get(port);
				if (col == null) {
					col = new LinkedList<OgpPortListener>();
				}
				listenerMap.put(port, col);
			}
			synchronized (col) {
				col.add(listener);
			}
		}
		return port;
	}

}
