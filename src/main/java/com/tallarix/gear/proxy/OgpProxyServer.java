/*
 * Relays a framed message protocol between client sockets and OGP frame connections. Each client
 * gets a thread that reads a header (host as a UTF string, port int, message type short, body
 * length int), dispatches connect, disconnect or send, then skips whatever part of the body the
 * handler did not consume. For each "host:port" key the server keeps one frame connection, one
 * receiver, one send queue and a list of subscribed client sockets. Connect and disconnect are
 * re-posted to that key's queue, so they run in order with that frame's sends. Packets from a
 * frame's receiver go to every subscribed client through that client's own queue, and an optional
 * tray menu mirrors both kinds of connection, updated only on the event dispatch thread.
 */
package com.tallarix.gear.proxy;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpPacketHandler;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpReceiver;
import com.tallarix.gear.ogp.OgpSocketPort;
import com.tallarix.gear.ogp.OgpTcpPort;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Server that accepts connections from clients and relays the ross OGP
 * protocol between those clients and the frames they address. Each frame
 * has a single connection that is shared by all clients.
 */
public class OgpProxyServer {
	/**
	 * Header value 1 subscribes the client to the addressed frame, opening the frame connection if
	 * none is open.
	 */
	public static final int MESSAGE_TYPE_CONNECT = 1;

	/**
	 * Header value 2 unsubscribes the client; the frame's receiver is stopped once no client
	 * remains.
	 */
	public static final int MESSAGE_TYPE_DISCONNECT = 2;

	/**
	 * Header value 3 carries one OGP packet in the body, to be written to the frame.
	 */
	public static final int MESSAGE_TYPE_SEND = 3;

	/**
	 * Written only by the proxy, when relaying a packet received from a frame to its clients.
	 */
	public static final int MESSAGE_TYPE_RECEIVED = 4;

	/**
	 * Accepted and ignored; its body is skipped like any other.
	 */
	public static final int MESSAGE_TYPE_KEEP_ALIVE = 5;

	/**
	 * Volatile so the accept loop and every client loop see the false written by shutdown.
	 */
	private volatile boolean isRunning = true;

	private ServerSocket serverSocket;

	/** Thread for receiving OGPPackets. */
	private Map<String, OgpReceiver> receivers;

	/** Frame connections, there is only one connection per frame. */
	private Map<String, OgpTcpPort> frameConnections;

	/**
	 * One queue per frame key; sends, connects and disconnects for that frame run on it one at a
	 * time, in posting order.
	 */
	private Map<String, QueueThread> frameSendQueues;

	/** MultiMap from frame address to client sockets. */
	private Map<String, Collection<DataSocketWrapper>> frameIDtoDBMap;

	/** DashBoard Connection Map */
	private Map<String, DataSocketWrapper> dbConnections;
	
	/**
	 * Null until installTrayIcon runs on a system with tray support; both menu update methods
	 * return early while it is null.
	 */
	private Menu frameConnectionsMI;
	
	private Menu dbConnectionsMI;

	public OgpProxyServer() throws IOException {
		// The port comes from the system property ogp.proxy.port, defaulting to 5253.
		this(Integer.getInteger("ogp.proxy.port", 5253));
	}

	public OgpProxyServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		frameIDtoDBMap = new HashMap<String, Collection<DataSocketWrapper>>();
		// Client threads and the event dispatch thread both use this map, so it is wrapped; the
		// other maps are guarded by synchronized blocks on the map itself.
		dbConnections = Collections.synchronizedMap(new HashMap<String, DataSocketWrapper>());
		frameConnections = new HashMap<String, OgpTcpPort>();
		frameSendQueues = new HashMap<String, QueueThread>();
		receivers = new HashMap<String, OgpReceiver>();
	}

	public Map<String, String> getServerStats() {
		return new LinkedHashMap<String, String>();
	}

	public IQueueThread getFrameSendQueue(String host, int port) {
		QueueThread queueThread = null;
		// Creating under the lock keeps two threads from making two queues for the same frame,
		// which would break the ordering per frame.
		synchronized (frameSendQueues) {
			queueThread = frameSendQueues.get(host + ":" + port);
			if (queueThread == null) {
				queueThread = new QueueThread();
				frameSendQueues.put(host + ":" + port, queueThread);
			}
		}
		return queueThread;
	}

	public Thread startServer() {
		Runnable runnable = new Runnable() {
			public void run() {
				String host = null;
				int port = 0;

				while (isRunning) {
					try {
						Socket clientSocket = serverSocket.accept();
						System.out.println("GOT CONNECTION");
						startSocketServiceThread(clientSocket);
					} catch (IOException e) {
						// Closing the server socket in shutdown makes accept throw, so the trace
						// is printed only when the socket is still open.
						if (!serverSocket.isClosed()) {
							e.printStackTrace();
						}
					}
				}
				try {
					if (!serverSocket.isClosed())
						serverSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateDashBoardConnectionMenu(host, port);
			}
		};

		Thread myThread = new Thread(runnable);
		myThread.start();
		return myThread;
	}

	/**
	 * Clears the flag first so the loops exit, stops every receiver, drops all subscriptions,
	 * closes every frame port, then closes the server socket to unblock accept.
	 */
	public void shutdown() throws IOException {
		isRunning = false;
		synchronized (receivers) {
		    for ( OgpReceiver receiver : receivers.values() ) {
		    	if (receiver != null)
		    		receiver.stop();
		    }
		    receivers.clear();
		}
		frameIDtoDBMap.clear();
		synchronized (frameConnections) {
			for (OgpTcpPort port : frameConnections.values()) {
				port.close();
			}
			frameConnections.clear();
		}
		serverSocket.close();
	}

	private void startSocketServiceThread(final Socket socket) {
		Runnable runnable = new Runnable() {
			public void run() {
				String socketHostName = null;
				int socketPort = 0;
				DataSocketWrapper socketWrap = null;
				try {
					socketWrap = new DataSocketWrapper(socket);
					// 300000 ms is five minutes; a read that waits that long throws
					// SocketTimeoutException, which is caught inside the loop, so an idle client
					// stays connected.
					socketWrap.getSocket().setSoTimeout(300000);
					socketHostName = socket.getInetAddress()
							.getCanonicalHostName();
					socketPort = socket.getPort();
					// Keyed the same way as the key the DataSocketWrapper overload of
					// updateDashBoardConnectionMenu derives, so the menu finds this entry.
					dbConnections.put(
							socketHostName + ":" + socketPort, socketWrap);
					updateDashBoardConnectionMenu(socketHostName, socketPort);
					while (isRunning && !socketWrap.isClosed()) {
						try {
							String host = socketWrap.getDataInput().readUTF();
							int port = socketWrap.getDataInput().readInt();
							int msgType = socketWrap.getDataInput().readShort();
							int bodyLength = socketWrap.getDataInput().readInt();
							// Holds how many body bytes the handler consumed: connect and
							// disconnect return 0 and so the whole body is skipped; send returns
							// the full length and so nothing is.
							int bytesUsed = 0;
							switch (msgType) {
							case MESSAGE_TYPE_CONNECT:
								bytesUsed += doConnect(host, port, socketWrap);
								break;
							case MESSAGE_TYPE_DISCONNECT:
								bytesUsed += doDisconnect(host, port,
										socketWrap);
								break;
							case MESSAGE_TYPE_SEND:
								bytesUsed += doSendMessage(host, port,
										bodyLength, socketWrap);
								break;
							case MESSAGE_TYPE_KEEP_ALIVE:
								break;
							default:
								break;

							}
							socketWrap.getDataInput().skip(bodyLength - bytesUsed);
						} catch (SocketTimeoutException e) {
							System.out.println("Read  Timeout");
						}
					}
				} catch (Exception e) {
					// Any other exception, including end of stream when the client hangs up, ends
					// the loop and closes the socket.
					e.printStackTrace();
				} finally {
					try {
						if (socketWrap != null)
							socketWrap.close();
					} catch (Exception e) {
						// Consume
					}

				}
				// A null host name means registration never happened, so there is nothing to
				// remove.
				if (socketHostName != null) {
					dbConnections.remove(socketHostName + ":"
							+ socketPort);
					updateDashBoardConnectionMenu(socketHostName, socketPort);
				}
			} // Run
		};
		Thread socketThread = new Thread(runnable);
		socketThread.start();
	}

	/**
	 * Returns the open port for the frame, or replaces a missing or closed one when create is set;
	 * null if opening fails. The receiver is started outside the lock, and only for a connection
	 * made by this call.
	 */
	private OgpPort getFrameConnection(String host, int port, boolean create) {
		OgpTcpPort ogpPort = null;
		try {
			boolean created = false;
			synchronized (frameConnections) {
				ogpPort = frameConnections.get(host + ":" + port);
				if (create && (ogpPort == null || ogpPort.isClosed())) {
					created = true;
					// If this or initAndTest throws, the put is skipped and the catch returns
					// null, so no broken port is stored.
					ogpPort = new OgpTcpPort(host, port, false);
					ogpPort.initAndTest(true);
					frameConnections.put(host + ":" + port, ogpPort);
				}
			}
			if (created) {
				PacketHandler ph = new PacketHandler(this, host, port);
				OgpReceiver receiver = new OgpReceiver(ogpPort, ph);
				synchronized (receivers) {
				    receivers.put( host + ":" + port, receiver );
				}
				receiver.start();
			}
		} catch (IOException e) {
			ogpPort = null;
			e.printStackTrace();
		}
		return ogpPort;
	}

	private Collection<DataSocketWrapper> getSocketCollection(String host,
			int port, boolean create) {
		// With create false this returns null for a frame no client has ever subscribed to.
		Collection<DataSocketWrapper> col = null;
		synchronized (frameIDtoDBMap) {
			col = frameIDtoDBMap.get(host + ":" + port);
			if (create && col == null) {
				// The list itself is not synchronized; every reader and writer locks on the list.
				col = new LinkedList<DataSocketWrapper>();
				frameIDtoDBMap.put(host + ":" + port, col);
			}
		}
		return col;
	}

	/**
	 * The body is a 4-byte int that is discarded, source, destination and type bytes, an unsigned
	 * short content length, then the content. For 3 content bytes that is 4+3+2+3 = 12 bytes.
	 * Returning length makes the caller's skip zero, so the header's body length must equal 9 plus
	 * the content length.
	 */
	private int doSendMessage(final String host, final int port, final int length,
			DataSocketWrapper socketWrap) throws IOException {
		DataInputStream dis = socketWrap.getDataInput();
		dis.readInt();
		final int ogpSource = dis.read();
		final int ogpDest = dis.read();
		final int ogpType = dis.read();
		int contentLength = dis.readUnsignedShort();
		final byte[] sendBytes = new byte[contentLength];
		dis.readFully(sendBytes);
		
		// Reading happens on the client thread, but opening the connection and writing are
		// deferred to the frame's queue, so a slow frame does not stall reading from the client.
		getFrameSendQueue(host, port).invokeLater(new Runnable() {
			public void run() {
				try {
					OgpPort sendPort = getFrameConnection(host, port, true);
					if (sendPort != null) {
						OgpPacket packet = new OgpPacket(ogpSource, ogpDest, ogpType, sendBytes);
						sendPort.write(packet);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return length;
	}

	/**
	 * Called from a client thread, it re-posts itself to the frame's queue and returns 0 at once;
	 * the real work runs on the queue thread, where isInQueueThread is true.
	 */
	private int doConnect(final String host, final int port, final DataSocketWrapper dos) throws IOException {
		IQueueThread queue = getFrameSendQueue(host, port);
		if (!queue.isInQueueThread()) {
			queue.invokeLater(new Runnable() {
				public void run() {
					try {
						doConnect(host, port, dos);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			return 0;
		}
		OgpPort sendPort = getFrameConnection(host, port, true);
		// If the frame cannot be reached, the client is not subscribed and nothing is sent back to
		// it.
		if (sendPort != null) {
			Collection<DataSocketWrapper> dosCol = getSocketCollection(host, port, true);
			if (dosCol != null) {
			    synchronized ( dosCol ) {
					// The contains check makes a repeated connect from the same client a no-op, so
					// its counter rises once per frame.
					if ( !dosCol.contains( dos ) ) {
						dos.incrementNumConnections();
						dosCol.add(dos);
						updateFrameConnectionMenu( host, port );
						updateDashBoardConnectionMenu( dos );
					}
			    }
			}
		}
		return 0;
	}
	/**
	 * Stops the frame's receiver but leaves its port in frameConnections; a later
	 * getFrameConnection reuses that port while it stays open and starts no new receiver for it.
	 */
	private void killReceiver( final String host, final int port ) {
		synchronized (receivers) {
		    OgpReceiver rec = receivers.remove( host + ":" + port );
		    if ( rec != null ) {
	            rec.stop();
		    }
		}
	}

	/**
	 * Uses the same re-posting as doConnect, so a disconnect cannot overtake an earlier connect or
	 * send for this frame.
	 */
	private int doDisconnect(final String host, final int port, final DataSocketWrapper dos) {
		IQueueThread queue = getFrameSendQueue(host, port);
		if (!queue.isInQueueThread()) {
			queue.invokeLater(new Runnable() {
				public void run() {
					doDisconnect(host, port, dos);
				}
			});
			return 0;
		}
		Collection<DataSocketWrapper> dosCol = getSocketCollection(host, port, false);
		if (dosCol != null) {
		    synchronized (dosCol) {
		        // The counter is decremented only when the client was actually subscribed.
		        if (dosCol.remove(dos))
		            dos.decrementNumConnections();
			    updateFrameConnectionMenu( host, port );
		        updateDashBoardConnectionMenu(dos);
		        // When the last client leaves, the receiver is stopped so frame packets are no
		        // longer read.
		        if ( dosCol.isEmpty() ) {
		        	killReceiver( host, port );
		        }
		    }
		}
		return 0;
	}

	/**
	 * Menu item maps are read and written only on the event dispatch thread.
	 */
	private Map<String, MenuItem> frameConnectionItems = new HashMap<String, MenuItem>();
	private Map<String, MenuItem> dbConnectionItems = new HashMap<String, MenuItem>();
	
	/**
	 * Hops to the event dispatch thread, then adds, relabels or removes the frame's item; with two
	 * clients the label reads "host:port (2)".
	 */
	protected void updateFrameConnectionMenu(final String host, final int port ) {
		if ( frameConnectionsMI == null )
			return;
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateFrameConnectionMenu( host, port );
				}
			});
			return;
		}
		MenuItem item = frameConnectionItems.get(host + ":" + port);
		Collection<DataSocketWrapper> col = getSocketCollection(host, port, false);
		if ( col != null && !col.isEmpty() ) {
			if ( item == null ) {
				item = new MenuItem(host + ":" + port);
				frameConnectionsMI.add(item);
				frameConnectionItems.put(host + ":" + port, item);
			}
			synchronized (col) {
				item.setLabel(host + ":" + port + " (" + col.size() + ")");
			}
		} else if ( item != null ) {
			frameConnectionsMI.remove(item);
			frameConnectionItems.remove( host + ":" + port );
		}
	}
	
	protected void updateDashBoardConnectionMenu( final DataSocketWrapper socket ) {
		updateDashBoardConnectionMenu(socket.getSocket().getInetAddress().getCanonicalHostName(), socket.getSocket().getPort() );
	}
	
	/**
	 * Shows a client while it is in dbConnections, labelled with its frame subscription count; the
	 * item is removed once the client thread unregisters it.
	 */
	protected void updateDashBoardConnectionMenu(final String host, final int port) {
		if ( dbConnectionsMI == null )
			return;
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateDashBoardConnectionMenu( host, port );
				}
			});
			return;
		}
		MenuItem item = dbConnectionItems.get(host + ":" + port);
		DataSocketWrapper dsw = dbConnections.get(host + ":" + port);
		if ( dsw != null ) {
			if ( item == null ) {
				item = new MenuItem(host + ":" + port);
				dbConnectionsMI.add(item);
				dbConnectionItems.put(host + ":" + port, item);
			}
			System.out.println("UPDATE: " + dsw.getNumConnections());
			item.setLabel(host + ":" + port + " (" + dsw.getNumConnections() + " connections)");
		} else if ( item != null ) {
			dbConnectionsMI.remove( item );
			dbConnectionItems.remove( host + ":" + port );
		}
	}
	
	public void installTrayIcon() throws IOException, AWTException, InterruptedException, InvocationTargetException {
		// invokeAndWait runs this method again on the event dispatch thread; there an IOException
		// while loading the icon ends the process with status 1.
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						installTrayIcon();
					} catch (IOException e) {
						System.exit(1);
					} catch (AWTException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			});
			return;
		}
		// Perform the check for support, preferably on app startup.
		if (SystemTray.isSupported()) {
			Image dbIcon = ImageIO.read(getClass().getResource(
					"images/db-icon.gif"));
		    PopupMenu popup = new PopupMenu("Settings");
		    frameConnectionsMI = new Menu("Frame Connections");
		    dbConnectionsMI = new Menu("DashBoard Connections");
		    MenuItem item = new MenuItem("Exit");
		    item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						shutdown();
						System.exit(0);
					} catch (IOException e1) {
						System.out.println("Error shutting down");
						System.exit(1);
					}
				}
			});
		    popup.add( frameConnectionsMI );
		    popup.add( dbConnectionsMI );
		    popup.addSeparator();
		    popup.add( item );
		    
		    TrayIcon icon = new TrayIcon( dbIcon, "DashBoard - Proxy Server", popup );
		    SystemTray.getSystemTray().add( icon );
		}
	}

	/**
	 * Starts the tray icon and the accept thread, then blocks reading standard input until a line
	 * reads "quit" in any letter case, ignoring surrounding spaces, and shuts down.
	 */
	public static void main(String[] args) {
		System.out.println("STARTING SERVER");
		try {
			OgpProxyServer proxyServer = new OgpProxyServer();
			proxyServer.installTrayIcon();
			proxyServer.startServer();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));
			while (!"quit".equals(reader.readLine().toLowerCase().trim())) {
			}

			System.out.println("SHUTTING DOWN");
			proxyServer.shutdown();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (AWTException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		System.out.println("SERVER SHUTDOWN");
		System.exit(0);
	}

	/**
	 * One handler per frame connection; it carries the frame's host and port so received packets
	 * reach that frame's clients.
	 */
	protected static class PacketHandler implements OgpPacketHandler {
	    private OgpProxyServer proxyServer;
		String host;
		int port;

		public PacketHandler(OgpProxyServer proxyServer, String host, int port) {
			this.host = host;
			this.port = port;
			this.proxyServer = proxyServer;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.tallarix.gear.ogp.OgpPacketHandler#packetReceived(com.tallarix
		 * .gear.ogp.OgpPacket)
		 */
		@Override
		public void packetReceived(final OgpPacket packet) {
			Collection<DataSocketWrapper> col = proxyServer.getSocketCollection(
					host, port, false);
			if (col != null) {
				synchronized (col) {
					Iterator<DataSocketWrapper> it = col.iterator();
					while (it.hasNext()) {
						final DataSocketWrapper dsw = it.next();
						if (dsw != null && !dsw.isClosed()) {
							// Each client has its own queue, so a slow client delays neither the
							// others nor the receiver thread.
							dsw.getQueueThread().invokeLater(new Runnable() {
								public void run() {
									try {
										if (dsw != null && !dsw.isClosed()) {
											DataOutputStream dos = dsw
													.getDataOutput();
											// Locking the stream keeps a concurrent writer from
											// interleaving its bytes inside this message.
											synchronized (dos) {
												dos.writeUTF(host);
												dos.writeInt(port);
												dos.writeShort(MESSAGE_TYPE_RECEIVED);
												// Body length is the content plus 4 for the sync
												// word plus 5 for source, destination, type and the
												// 2-byte length; 3 content bytes give 12, the same
												// layout doSendMessage reads.
												dos.writeInt(packet
														.getContentLength()
														+ 4 + 5);
												dos.writeInt(OgpSocketPort.SYNCWORD);
												dos.writeByte(packet.getSource());
												dos.writeByte(packet.getDest());
												dos.writeByte(packet.getType());
												dos.writeShort(packet
														.getContentLength());
												dos.write(packet.getContent());
												dos.flush();
											}
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// Closed clients are pruned while the list is locked.
							it.remove();
						}
					}
					// If pruning left no clients, the receiver for this frame is stopped.
					if ( col.isEmpty() ) {
						proxyServer.killReceiver(host, port);
					}
				}
			}
		}
	}
}
