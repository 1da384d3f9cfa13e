/*
 * Publishes locally shared devices to remote clients over a socket-based JSON protocol and applies
 * the clients' requests back onto those devices. Sharing a device wraps it in a SharedDevice
 * listener that turns parameter, structure and device events into "value", "param", "device" and
 * other packets; spamEveryone or sendUpdates then filter these per connection by handshake state,
 * detail level and subscriptions. The run thread accepts sockets and queues them in waitingToInit,
 * and a second thread running runConnectionManager wraps them in JsonChannel/JsonConnection pairs,
 * selects on them and hands parsed packets to processIncomingPacket. The listening socket and
 * keepalive timer stay up only while at least one shared device is online, because
 * shouldSocketBeClosed tears them down otherwise. channelToConnectionMap, connections and
 * responseListeners are kept in step by the init loop, removeConnection and clearConnections.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.json.JsonChannel;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonConnection;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.IndexedObjectID;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.ICommandOwner;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.json.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves shared devices to connected clients over the JSON protocol.
 */
public class JsonShareServer extends AbstractGearProxyServer implements Runnable{

	private static Logger logger = LoggerFactory.getLogger(JsonShareServer.class);

	/**
	 * The selector loop only has the key attachment, a JsonChannel, so this map is how it finds
	 * the connection state for a readable or writable key; entries are added when a socket is
	 * initialised and dropped in removeConnection and clearConnections.
	 */
	private Map<JsonChannel, JsonConnection> channelToConnectionMap = new ConcurrentHashMap<>();

	/**
	 * Process-wide instance, created on the first getInstance call and bound to port 5254 once
	 * started.
	 */
	private static JsonShareServer shared;

	@Override
	public int getConnectionCount() {
		return connections.size();
	}

	/**
	 * Sends a command's result back to the channel that asked for it; one instance per connection
	 * is stored in responseListeners and is passed to Command.execute only when the client
	 * supplied a non-empty exe-id.
	 */
	private class ResponseListener implements ICommandResponseListener{
		private JsonChannel ch;

		public ResponseListener(JsonChannel ch){
			this.ch = ch;
		}

		public void responseRecieved(Command c, boolean success, Object result){
			ICommandOwner cOwn = c.getOwner();
			// The reply needs the slot of the owning device's share, so a command whose device is
			// no longer in privateShareMap has its response dropped without any message.
			if (cOwn != null && cOwn.getDevice() != null){
				SharedDevice sd = privateShareMap.get(cOwn.getDevice());
				if (sd != null){
					reportCommandResponse(sd.getSlot(), c.getCommandID().toString(), c.getExecutionID(), success, result, ch);
				}
			}
		}
	}

	/**
	 * Binds one device to its virtual slot and converts the device's events into outgoing packets
	 * for that slot; the constructor registers four listeners on the device and close removes the
	 * same four, so each share must be closed to stop its updates.
	 */
	private class SharedDevice implements ArrayParamListener, ParamStructureListener, DeviceListener2, IDeviceObserver{
		private Integer virtualSlot;
		private Device device;

		public SharedDevice(Integer virtualSlot, Device device){

			this.virtualSlot = virtualSlot;
			this.device = device;

			device.addDeviceListener(this);
			device.addAllParamChangeListener(this);
			device.addAllParamStructureListener(this);
			device.addDeviceObserver(this);
		}

		/**
		 * Always full, whatever the slot or connection.
		 */
		public DetailLevel getMinimumDetailLevel(){
			return DetailLevel.full;
		}

		public Integer getSlot(){
			return virtualSlot;
		}

		/**
		 * Remove this share from the map of available devices.
		 * No further updates will be published along this channel.
		 */
		public void close(){
			// The map entry is removed first so that ResponseListener lookups stop finding this
			// share before the listeners are detached.
			privateShareMap.remove(device);
			device.removeDeviceListener(this);
			device.removeAllParamStructureListener(this);
			device.removeAllParamChangeListener(this);
			device.removeDeviceObserver(this);

		}

		/* (non-Javadoc)
		 * @see com.tallarix.gear.param.IParamChangeListener#paramChanged(com.tallarix.gear.param.Param)
		 */
		@Override
		public void paramChanged(Param<?> param){
			// A change whose update source is the ParamStruct that contains this param is not
			// reported as a separate member value; any other source, including none, leads to a
			// broadcast "value" packet for the whole param.
			try {
				IUpdateSource source = param.getUpdateSource();
				if (source instanceof ParamStruct){
					if (ParamStruct.getStructure(param) == source){
						return;
					}
				}

				// A null connection makes sendUpdates broadcast through spamEveryone, which
				// applies each connection's own filtering.
				JsonShareServer.this.reportParam(virtualSlot, param, null);
			} catch (ParameterEncodingException e) {
				logger.error("Unable to encode parameter " + param.getOid(), e);
			}
		}

		/* (non-Javadoc)
		 * @see com.tallarix.gear.param.ArrayParamListener#paramChanged(com.tallarix.gear.param.Param, int)
		 */
		@Override
		public void paramChanged(Param<?> param, int index){
			// Element variant of the check above; the index is passed on so reportParam serialises
			// only that element, for example index 2 sends getValue(2) tagged with index 2.
			try {
				IUpdateSource source = param.getUpdateSource();
				if (source instanceof ParamStruct){
					if (ParamStruct.getStructure(param) == source){
						return;
					}
				}

				JsonShareServer.this.reportParam(virtualSlot, param, index, null);
			} catch (ParameterEncodingException e) {
				logger.error("Unable to encode parameter " + param.getOid(), e);
			}
		}

		/* (non-Javadoc)
		 * @see com.tallarix.gear.device.DeviceListener2#statusChanged(com.tallarix.gear.device.Device)
		 */
		@Override
		public void statusChanged(Device device){
			// we don't need to report on this.
		}

		/* (non-Javadoc)
		 * @see com.tallarix.gear.device.DeviceListener2#deviceChanged(com.tallarix.gear.device.Device)
		 */
		@Override
		public void deviceChanged(Device device){
			// When the event names a different Device object, the change and structure listeners
			// and the device listener move from the old object to the new one; whether or not it
			// changed, the device is then reported again to every connection.
			if (device != this.device){
				this.device.removeDeviceListener(this);
				this.device.removeAllParamChangeListener(this);
				this.device.removeAllParamStructureListener(this);
				this.device = device;
				this.device.addDeviceListener(this);
				this.device.addAllParamChangeListener(this);
				this.device.addAllParamStructureListener(this);
			}
			reportDeviceSafe();
		}

		/* (non-Javadoc)
		 * @see com.tallarix.gear.device.DeviceListener2#deviceClosed(com.tallarix.gear.device.Device)
		 */
		@Override
		public void deviceClosed(Device device){
			// The unshare goes through the superclass by slot, not by device object.
			JsonShareServer.this.unshareDevice(virtualSlot);
		}

		@Override
		public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue){
			// Returns true on every path, including for closed params, which are simply not
			// reported.
			if (param.isClosed()){
				// abort if the param is closed.
				return true;
			}

			try {
				JsonShareServer.this.reportDescriptor(virtualSlot, param);
			} catch (ParameterEncodingException e) {
				logger.error("Unable to encode report parameter " + param, e);
			}
			return true;
		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue, Object newValue){
			// Translates element properties into client message types: ElementReveal, ElementHide
			// and ElementReload become "reveal", "hide" and "reload" packets whose payload id is
			// newValue; for example ElementHide with newValue 7 broadcasts a "hide" message with
			// payload {"id": 7} on this slot. Any other unlisted property sends nothing.
			String propertyToReport = null;

			switch(propertyName){
			case "ElementReveal":
				propertyToReport = "reveal";
				break;
			case "ElementHide":
				propertyToReport = "hide";
				break;
			case "ElementReload":
				propertyToReport = "reload";
				break;
			case "EO_CHANGED":
				// newValue must be an Integer here; the cast and unboxing throw for any other type
				// or for null.
				int eoID = (Integer)newValue;
				reportExternalObjectChange(virtualSlot, null, eoID, device);
				break;
			case "Param":
				// A "Param" property sends the new param's descriptor and returns at once, so it
				// never reaches the generic packet built below.
				if (newValue instanceof Param){
					Param<?> newP = (Param<?>)newValue;
					try {
						JsonShareServer.this.reportDescriptor(virtualSlot, newP);
					} catch (ParameterEncodingException ex){
						logger.error("Unable to encode report parameter " + newP.getOid(), ex);
					}
				}
				return;
			default:
				propertyToReport = null;
			}

			if (propertyToReport != null){
				Map<String, Object> payload = new HashMap<String, Object>();
				payload.put("id", newValue);

				Map<String, Object> outgoing = JsonDeviceLink.getDefault().createMessage(this.getSlot(), propertyToReport, payload);

				// The generic element messages pass through spamEveryone, so a connection receives
				// them only under its slot's detail level and subscription rules.
				spamEveryone(outgoing, virtualSlot);
			}
		}

		protected void reportDeviceSafe(){
			try {

				// shouldSocketBeClosed has a side effect: when no shared device is online it has
				// already closed the socket and connections, so an offline device reporting while
				// nothing else is online opens nothing.
				if (device.isOnline() == false && shouldSocketBeClosed()){
					// dont' open new connection.
					return;
				}

				// An online device makes sure the listener and keepalive timer are running before
				// the report goes out, since a device that comes back online may be the first
				// online share.
				if (device.isOnline() == true){
					start();
				}
				
				// reportDevice itself skips offline devices, so an offline device that shares the
				// server with other online devices still sends nothing here.
				reportDevice(virtualSlot, device, null);
			} catch (IOException e){
				logger.error("Unable to encode report device " + device, e);
			}
		}
	}

	public static JsonShareServer getInstance(){
		if (shared == null){
			// The instance is only constructed; nothing is bound until start runs with at least
			// one online shared device.
			shared = new JsonShareServer(5254);
		}
		return shared;
	}

	/**
	 * Current listening socket; replaced by start and setPort, nulled by closeSocket, and reread
	 * by the accept loop on every pass.
	 */
	private ServerSocket socket;
	private int port;
	/**
	 * Cleared by closeSocket and set again by start; both the accept loop and the connection
	 * manager loop end once it is false.
	 */
	private volatile boolean alive = true;
	/**
	 * The accept thread; a loop whose thread is no longer this one stops, which keeps a single
	 * accept loop after a restart.
	 */
	private volatile Thread runThread = null;
	/**
	 * The single connection manager thread; run starts a new one whenever none is alive when a
	 * socket is accepted.
	 */
	private volatile Thread incomingThread = null;
	/**
	 * Copy-on-write, so broadcasts can iterate while the manager thread adds and removes
	 * connections, at the cost of a copy per change.
	 */
	private Collection<JsonConnection> connections = new CopyOnWriteArrayList<JsonConnection>();
	private Map<JsonConnection, ICommandResponseListener> responseListeners = Collections.synchronizedMap(new HashMap<JsonConnection, ICommandResponseListener>());
	/**
	 * Keyed by device object; reallyShareDevice puts the entry and SharedDevice.close and
	 * reallyUnshareDevice remove it.
	 */
	private Map<Device, SharedDevice> privateShareMap = new ConcurrentHashMap<Device, SharedDevice>();
	private Timer timer;
	private Selector selector;
	/**
	 * Plain list shared between the accept thread, which adds, and the manager thread, which
	 * drains; both touch it only while synchronised on the list itself.
	 */
	private Collection<Socket> waitingToInit = new LinkedList<Socket>();
	/**
	 * Null or blank means handshakes are accepted without a password.
	 */
	private String sharePassword;
	private JsonDeviceLink jsonLink = new JsonDeviceLink();

	/**
	 * Only records the port; no socket or thread exists until start.
	 */
	public JsonShareServer(int port){
		this.port = port;
	}

	public int getPort(){
		return port;
	}

	/**
	 * Changes the port; a running server is rebound to the new port.
	 * @param port
	 */
	public void setPort(int port){
		// Rebinding happens only when the port actually changes and the server is running;
		// otherwise the new port is used by the next start. The new socket is bound before the old
		// one is closed, and the accept loop rereads the socket field on each pass. If accept on
		// the old socket ends with ClosedChannelException, the loop sees the field no longer
		// matches and goes on to accept on the new one. A bind failure is logged and the old
		// socket is still closed.
		if (this.port != port){
			this.port = port;

			if (this.isRunning()){
				ServerSocket oldSocket = socket;

				try {
					socket = ServerSocketChannel.open().socket();
					socket.bind(new InetSocketAddress(port));
				} catch (IOException e){
					logger.error("Unable to start JSON server on port " + port, e);
				}

				if (oldSocket != null && oldSocket.isClosed() == false){
					try {
						oldSocket.close();
					} catch (IOException e){
					}
				}
			}
		}
	}

	public void setPassword(String password){
		this.sharePassword = password;
	}

	public boolean isClosed(){
		return !alive;
	}

	/**
	 * Running needs both the alive flag and a live accept thread; a server that is alive but whose
	 * accept thread ended counts as stopped, so reallyShareDevice starts it again.
	 */
	public boolean isRunning(){
		if (alive && runThread != null && runThread.isAlive() == true){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void close(){
		// The socket and connections go first; iterating the ConcurrentHashMap values tolerates
		// each sd.close removing its own entry during the loop.
		closeSocket();

		for (SharedDevice sd : privateShareMap.values()){
			sd.close();
		}
	}

	private synchronized void closeSocket(){
		// Idempotent through the alive flag, so a repeated close does nothing. The connection
		// manager loop is not stopped directly; it sees alive as false after its current select,
		// which waits at most one second.
		if (alive == false){
			return;
		}
		alive = false;

		if (timer != null){
			timer.cancel();
			timer = null;
		}

		if (socket != null){
			try {
				socket.close();
			} catch (IOException e){
			}
			socket = null;
		}

		clearConnections();
	}

	public void start() throws IOException{

		// If no shared device is online, shouldSocketBeClosed has already closed everything and
		// start returns without binding.
		if (shouldSocketBeClosed()){
			// don't open a connection without devices.
			return;
		}

		this.alive = true;
		synchronized (this){
			// A new socket and accept thread are made only when there is no live accept thread or
			// no socket, so calling start while running binds nothing new.
			if (runThread == null || runThread.isAlive() == false || socket == null){
				socket = ServerSocketChannel.open().socket();
				socket.bind(new InetSocketAddress(port));

				runThread = new Thread(this, "OGP Share Server");
				runThread.setDaemon(true);
				runThread.start();
			}
		}

		if (timer == null){
			timer = new Timer();
			// Every 5000 ms, starting at once, each online shared device's slot gets a "keepalive"
			// message; spamEveryone lets keepalives through even to connections that have not
			// finished the handshake.
			timer.scheduleAtFixedRate(new TimerTask(){
				public void run(){
					for (ObjectChoice<Device> entry : getSharedDevices()){
						if (entry.getObject().isOnline()){
							spamEveryone(JsonDeviceLink.getDefault().createMessage(entry.getIntValue(), "keepalive"), entry.getIntValue());
						}
					}
				}
			}, 0, 5 * 1000);
		}
	}


	/**
	 * Runs on the single manager thread: each pass first turns queued sockets into registered
	 * connections, then waits on the selector and services readable and writable channels until
	 * alive becomes false.
	 */
	private void runConnectionManager(){
		JsonConnection connection = null;
		JsonChannel communicator = null;
		try{
		while (alive){
			try{
			if (waitingToInit.isEmpty() == false){
				Object[] toInit = null;
				synchronized (waitingToInit){
					toInit = waitingToInit.toArray();
					waitingToInit.clear();
				}

				for (Object entry : toInit){
					// Reset for each entry so a failure before the connection exists does not
					// remove the previous entry's connection.
					connection = null;
					try {
						communicator = new JsonChannel();
						// Compression is on unless the system property zip-json is exactly
						// "false"; for example -Dzip-json=false turns it off, while an unset
						// property or "no" leaves it on.
						communicator.setDefaultZip(!"false".equals(System.getProperty("zip-json")));
						communicator.setSource(communicator);
						communicator.init(selector, (Socket)entry);
						connection = new JsonConnection(communicator);
						// The connection is entered in all three structures before listeners are
						// told, so a packet from it can be routed as soon as its channel is
						// selected.
						channelToConnectionMap.put(communicator, connection);
						connections.add(connection); // no locking required, is a CopyOnWriteArrayList
						responseListeners.put(connection, new ResponseListener(communicator));
						notifyPropertyChanged("ConnectionList", null, connections.toArray());
					} catch (IOException e){
						if (connection != null){
							removeConnection(connection);
						}
					}

				}
			}

			// The one-second timeout makes the loop recheck alive and the init queue at least once
			// per second; run also calls wakeup when it queues a socket so the new socket is
			// handled without waiting for the timeout.
			int numSelections = selector.select(1000);
			if (numSelections > 0){
				// process all of the selected keys
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();

				while (it.hasNext()){
					SelectionKey key = it.next();
					
					Object attach = key.attachment();
					// Only keys carrying a JsonChannel are serviced; any other key is just taken
					// out of the selected set.
					if (attach instanceof JsonChannel){
						JsonChannel ch = (JsonChannel)attach;
						JsonConnection connection2 = channelToConnectionMap.get(ch);
						
						try {
							// Pending output is flushed before input is read, and the key is
							// checked for validity again before each step; readJson can return
							// null, in which case nothing is processed this time.
							if ((key.isValid() && key.isReadable()) || key.isWritable()){
								if (key.isValid() && key.isWritable()){
									ch.attemptWrite();
								}

								if (key.isValid() && key.isReadable()){

									Map<String, Object> obj = ch.readJson();
									if (obj != null){
										processIncomingPacket(obj, connection2);
									}
								}
							}

							// A key that has become invalid means the channel is gone, so its
							// connection is dropped from every structure.
							if (key.isValid() == false){
								this.removeConnection(connection2);
							}

						}    catch (JsonParser.ParseException ex){
							logger.error("Unable to parse JSON", ex);
						} catch (IOException e){
							removeConnection(connection2);
						} catch (RuntimeException e){
							removeConnection(connection2);
						}
					}


					// The selector never clears its selected set itself, so each handled key must
					// be removed or it would be handled again on the next pass.
					it.remove();
				}

			}
			} catch (IOException ex){
				// Selector errors are printed and the loop carries on while alive.
				ex.printStackTrace();
			}
		}} finally {
			SubscriptionUtils.logDebugStatement("Thread exiting with: " + connections.size() + " connections active");
		}
	}


	@Override
	public void run(){
		try {
			// one selector serves the server across restarts; the connection thread may still use it.
			if (selector == null)
				selector = SelectorProvider.provider().openSelector();
		} catch (IOException e1){
			e1.printStackTrace();
			return;
		}

		// The loop ends when the server closes or when a later start created a different accept
		// thread, so at most one accept loop keeps running.
		while (alive && runThread == Thread.currentThread()){
			ServerSocket serverSocket = socket;
			try{

				Socket sock = serverSocket.accept();
				// A socket accepted after the server closed is closed at once instead of queued.
				if (this.isClosed() == false){
					SubscriptionUtils.logDebugStatement("CREATED CONNECTION TO : " + sock.getRemoteSocketAddress());
					selector.wakeup();
					
					synchronized (waitingToInit){
						waitingToInit.add(sock);
					}
					
					// Only one manager thread serves all connections; its name records the address
					// of the client whose arrival started it.
					if(incomingThread == null || incomingThread.isAlive() == false){
						incomingThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								runConnectionManager();								
							}
						});
						incomingThread.setDaemon(true);
						incomingThread.setName("Message RX Thread For: " + sock.getRemoteSocketAddress() + ":" +sock.getPort());
						incomingThread.start();
					}
				} else if (sock != null){
					sock.close();
				}
			} catch (ClosedChannelException e1){
				// If the field still holds the socket this loop was using, or is null, the close
				// came from closeSocket and the loop ends; a different socket means setPort
				// swapped it and accepting continues on the new one.
				if (socket == serverSocket || socket == null){
					// we have closed on purpose; whoever closed the socket also did the rest.
					break;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns false as soon as one shared device is online; otherwise it closes the socket and all
	 * connections and returns true, including when nothing is shared. For example, two shares that
	 * are both offline give closeSocket then true, while one online share of two gives false and
	 * closes nothing.
	 */
	private boolean shouldSocketBeClosed(){
		for (Device d : privateShareMap.keySet()){
			if (d.isOnline()){
				//there are online devices - keep the socket open
				return false;
			}
		}
		closeSocket();
		return true;
	}



	private void removeDeviceFromConnections(Integer slot){
		// Every connection forgets its detail level for the slot being released.
		for (JsonConnection connection : connections){
			connection.removeDeviceDetailLevel(slot);

		}
	}

	/**
	 * Does nothing for a null device. The share is removed from the map before
	 * shouldSocketBeClosed runs, so the departing device no longer counts as online. If nothing is
	 * left or nothing remaining is online, the whole server closes, which also closes the other
	 * shares; otherwise an "offline" packet for the slot goes through the normal broadcast
	 * filtering.
	 */
	public void reallyUnshareDevice(Integer slotNumber, Device dev){
		if (dev != null){
			SharedDevice sd = privateShareMap.remove(dev);
			removeDeviceFromConnections(slotNumber);
			if (sd != null){
				sd.close();
			}
			
			if (privateShareMap.isEmpty() || shouldSocketBeClosed()){
				close();
			} else {				
				Map<String, Object> outgoing = new HashMap<String, Object>();
				outgoing.put("type", "offline");
				outgoing.put("slot", slotNumber);
				
				spamEveryone(outgoing, slotNumber);
			}
		}
	}

	@Override
	public void reallyShareDevice(Integer slotNumber, Device dev){
		// The SharedDevice constructor registers its listeners at once; start may then do nothing
		// if no shared device is online, and the report below skips offline devices, so an offline
		// device is announced only when it later reports a device change.
		privateShareMap.put(dev, new SharedDevice(slotNumber, dev));
		if (this.isRunning() == false){
			try {
				start();
			} catch (IOException e){
				e.printStackTrace();
			}
		}

		try {
			// A null connection makes reportDevice send the device to every handshaken connection
			// at its own detail level.
			reportDevice(slotNumber, dev, null);
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Closes every connection, then empties all three structures and tells property listeners that
	 * the connection list is now empty.
	 */
	protected synchronized void clearConnections(){
		for (JsonConnection connection : connections){
			connection.close();
			responseListeners.remove(connection);
		}

		this.channelToConnectionMap.clear();
		connections.clear();
		responseListeners.clear();
		this.notifyPropertyChanged("ConnectionList", null, connections.toArray());
	}

	protected void removeConnection(JsonConnection connection){
		// The connection is closed before it leaves the structures, and listeners then receive the
		// remaining connections as an array.
		connection.close();
		connections.remove(connection);
		JsonChannel channel = connection.getJsonChannel();
		if (channel != null){
			channelToConnectionMap.remove(channel);
		}
		responseListeners.remove(connection);
		this.notifyPropertyChanged("ConnectionList", null, connections.toArray());
	}

	/**
	 * A write failure drops the connection instead of passing the error to the caller.
	 */
	private void sendPacket(JsonConnection connection, Map<String, Object> packet){
		try {
			connection.getJsonChannel().writeJson(packet);
		} catch (IOException e){
			removeConnection(connection);
		}
	}

	/**
	 * Sends a "device" packet to each handshaken connection at that connection's detail level for
	 * the slot. At most one minimal and one full packet are built and reused for connections
	 * without subscriptions, while a connection with subscriptions gets a packet built for it
	 * alone and the caches are cleared before and after it. Any level other than minimal,
	 * including none, takes the full branch. For example, two full connections without
	 * subscriptions and one minimal one cost two serialisations; an encoding failure stops the
	 * broadcast as an IOException.
	 */
	private void spamEveryoneOnDeviceChange(int slot, Device device) throws IOException{
		Map<String, Object> minimalOutgoing = null;
		Map<String, Object> fullOutgoing = null;

		for (JsonConnection connection : connections){
			if (!connection.isHandShakeDone()){
				continue;
			}
			DetailLevel detailLevel = connection.getDeviceDetailLevel(slot);
			Collection<SubscriptionItem> subs = this.getSubscriptions(slot, connection);
			if (subs != null){
				// content depends on this connection's subscriptions, so it is built for it alone.
				minimalOutgoing = null;
				fullOutgoing = null;
			}

			if(DetailLevel.minimal.equals(detailLevel)){
				if (minimalOutgoing == null){
					try {
						Map<String, Object> dMinimalMap = jsonLink.serializeDevice(device, DetailLevel.minimal, this.getSubscriptions(slot, connection));

						minimalOutgoing = new HashMap<String, Object>();
						minimalOutgoing.put("payload", dMinimalMap);
						minimalOutgoing.put("type", "device");
						minimalOutgoing.put("slot", slot);
					} catch (ParameterEncodingException e){
						throw new IOException("Unable to encode device", e);
					}
				}

				sendPacket(connection, minimalOutgoing);
			} else {
				if (fullOutgoing == null){
					try {
						Map<String, Object> dFullMap = jsonLink.serializeDevice(device, DetailLevel.full, this.getSubscriptions(slot, connection));
						fullOutgoing = new HashMap<String, Object>();
						fullOutgoing.put("payload", dFullMap);
						fullOutgoing.put("type", "device");
						fullOutgoing.put("slot", slot);
					} catch (ParameterEncodingException e){
						throw new IOException("Unable to encode device", e);
					}
				}

				sendPacket(connection, fullOutgoing);
			}
			if (subs != null){
				minimalOutgoing = null;
				fullOutgoing = null;
			}
		}
	}


	/**
	 * Per-connection filter for broadcasts. Unhandshaken connections get only keepalives, and
	 * clients without minimal support get everything. A slot in minimal detail gets keepalives and
	 * packets that touch its minimal set. Otherwise, without subscriptions, full detail gets
	 * everything, subscription detail gets only keepalives and any other level gets nothing. With
	 * subscriptions, a connection gets keepalives and packets that match the minimal set or its
	 * list. For example, a "value" packet to a slot in subscription detail with no list is
	 * dropped, but a keepalive is sent.
	 */
	public void spamEveryone(Map<String, Object> packet, int virtualSlot){

		if(packet == null){
			return;
		}
		for (JsonConnection connection : connections){
			if (!connection.isHandShakeDone() && !isHeartBeatMessage(packet)){
				continue;
			}

			if(connection.supportsMinimal()){
				boolean deviceInMinimalMode = false;				
				DetailLevel detailLevel = connection.getDeviceDetailLevel(virtualSlot);				
				if(DetailLevel.minimal.equals(detailLevel)){
					deviceInMinimalMode = true;
				}

				if(deviceInMinimalMode){
					if (isHeartBeatMessage(packet) || hasMinimalSet(packet, virtualSlot)) {
						sendPacket(connection, packet);
					}
				}else{
					Collection<SubscriptionItem> subItems = getSubscriptions(virtualSlot, connection);
					if(subItems == null){
						if(detailLevel == DetailLevel.full){
							sendPacket(connection, packet);
						}
						else if (detailLevel == DetailLevel.subscription && isHeartBeatMessage(packet))
						{
							sendPacket(connection, packet);
						}
					} else{	
						if (isHeartBeatMessage(packet) || hasMinimalOrSubListSet(packet, virtualSlot, subItems)) {
							sendPacket(connection, packet);
						}
					}
				}
			} else {
				SubscriptionUtils.logDebugStatement("connection DOES NOT support minimal " + packet);
				sendPacket(connection, packet);
			}

		}
	}

	private boolean hasMinimalSet(Map<String, Object> packet, int virtualSlot) {		
		// A null subscription list restricts the check to the device's minimal set.
		return jsonLink.containsSubscriptionPayloadEntires(packet, getSharedDevice(virtualSlot), null);
	}

	private boolean hasMinimalOrSubListSet(Map<String, Object> packet, int virtualSlot, Collection<SubscriptionItem> subsriptionItems) {
		return jsonLink.containsSubscriptionPayloadEntires(packet, getSharedDevice(virtualSlot), subsriptionItems);
	}

	private boolean isHeartBeatMessage(Map<String, Object> packet) {
		// Only the packet's "type" field is checked, so any message typed "keepalive" counts as a
		// heartbeat.
		String msgType = JsonCommunicator.stringFromMap(packet, "type");
		if("keepalive".equals(msgType))
			return true;
		else 
			return false; 
	}

	/**
	 * Sent to one connection right after its handshake; devices that are not initialised are
	 * skipped, and offline ones are skipped inside reportDevice.
	 */
	public void reportDevices(JsonConnection connection) throws IOException{
		for (ObjectChoice<Device> dev : getSharedDevices()){
			if (dev != null && dev.getObject().isInitialized()){
				reportDevice(dev.getIntValue(), dev.getObject(), connection);
			}
		}
	}

	private DetailLevel resolveDetailLevel(int virtualSlot, JsonConnection connection) {

		DetailLevel detailLevel;

		// Without a connection there is no per-slot state, so minimal is assumed.
		if (connection == null){
			detailLevel = DetailLevel.minimal; // null connections are considered     
			// to be non-subscription enabled.
		} else {
			detailLevel = connection.getDeviceDetailLevel(virtualSlot);
		}
		return detailLevel;
	}

	private Collection<SubscriptionItem> getSubscriptions(int slot, JsonConnection connection) {
		// Null whenever there is no connection or the client did not announce subscription support
		// in its handshake; callers treat null as no subscription filtering.
		if(connection !=null && connection.isClientSupportsSubscription()){
			return connection.getSubscriptions(slot);
		}else{
			return null;
		}
	}

	public void reportDevice(int slot, Device device, JsonConnection connection) throws IOException{
		// Offline devices produce no packet on either path.
		if (device != null && device.isOnline() == false){
			return; // offline devices are not reported.
		}

		if (connection != null){

			// A directed report serialises the device for this connection's own detail level and
			// subscriptions; a null result from the serialiser sends nothing.
			DetailLevel detailLevel = resolveDetailLevel(slot, connection);

			Map<String, Object> dMap;
			try {


				dMap = jsonLink.serializeDevice(device, detailLevel, this.getSubscriptions(slot, connection));

			} catch (ParameterEncodingException e){
				throw new IOException("Unable to encode device", e);
			}

			if (dMap == null){
				return;
			}

			Map<String, Object> outgoing = new HashMap<String, Object>();
			outgoing.put("payload", dMap);
			outgoing.put("type", "device");
			outgoing.put("slot", slot);

			sendPacket(connection, outgoing);

		} else {

			// Without a target connection, the report goes to every handshaken connection.
			spamEveryoneOnDeviceChange(slot,device);

		}
	}

	/**
	 * Builds a "cmd-response" packet and writes it straight to the channel, bypassing handshake
	 * and detail-level filtering; unlike sendPacket, a write failure is only logged and the
	 * connection is kept.
	 */
	public void reportCommandResponse(int slot, String commandID, String exeID, boolean success, Object result, JsonChannel channel){

		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("oid", commandID);
		payload.put("exe-id", exeID);
		payload.put("response", result);
		payload.put("success", success);

		Map<String, Object> outgoing = new HashMap<String, Object>();
		outgoing.put("payload", payload);
		outgoing.put("type", "cmd-response");
		outgoing.put("slot", slot);

		try {
			channel.writeJson(outgoing, true);
		} catch (IOException e){
			logger.error("Unable to write command response " + slot + " : " + commandID, e);
		}
	}

	public void reportDescriptor(int slot, Param<?> p) throws ParameterEncodingException{
		reportDescriptor(slot, p, null);
	}

	public void reportDescriptor(int slot, Param<?> p, JsonConnection connection) throws ParameterEncodingException{
		// report descriptor with a given slot number
		if (p == null || p.isClosed()){
			return;
		}

		Map<String, Object> pMap = jsonLink.serializeParam(p);
		if (pMap == null){
			return;
		}

		Map<String, Object> outgoing = new HashMap<String, Object>();
		outgoing.put("payload", pMap);
		outgoing.put("type", "param");
		outgoing.put("slot", slot);

		sendUpdates(slot, connection, outgoing);

	}

	/**
	 * A broadcast uses spamEveryone's per-connection filtering. A directed update is sent only
	 * when the connection's detail level for the slot is full, so for example a value-request
	 * reply to a connection in subscription or minimal detail is dropped.
	 */
	private void sendUpdates(int slot, JsonConnection connection, Map<String, Object> outgoing) throws ParameterEncodingException {
		if(connection == null){
			spamEveryone(outgoing, slot);
		}else{
			// a single connection only gets the update when it is in full detail.
			DetailLevel detailLevel = resolveDetailLevel(slot, connection);
			if(detailLevel == DetailLevel.full){
				sendPacket(connection, outgoing);
			}
		}
	}

	/**
	 * Builds an "oidtrap" for a changed external object. A lookup exception is printed and treated
	 * as a missing object, and a missing object or one without bytes gets success false. A
	 * constraint-type object is sent as base64, as UTF-8 JSON when it realises to a Constraint or
	 * as its raw bytes otherwise. Any other type carries only its id.
	 */
	public void reportExternalObjectChange(int slot, JsonConnection connection, int eoid, Device d){
		Map<String, Object> retPayload = new HashMap<String, Object>();

		Map<String, Object> output = new HashMap<String, Object>();


		retPayload.put("id", eoid);
		output.put("type", "oidtrap");
		output.put("slot", slot);
		output.put("payload", retPayload);

		ExternalObject eo = null;
		try {
			eo = d.getExternalObject(eoid, true);
		} catch (ExternalObjectException e1){
			e1.printStackTrace();
		}
		if (eo == null){
			retPayload.put("success", false);
		} else {
			byte[] dataBytes = eo.getBytes(false);
			if (dataBytes == null){
				retPayload.put("success", false);
			} else {
				// type 1 is a constraint
				if (eo.getObjectType() == CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT){
					Object con = eo.getRealizedObject();
					if (con instanceof Constraint){
						Map<String, Object> serialCon = JsonDeviceLink.serializeConstraint((Constraint)con);
						String jsonString = JsonParserUtils.getDefault().serializeJSON(serialCon);
						try {
							retPayload.put("base64", Base64.byteArrayToBase64(jsonString.getBytes("UTF-8")));
						} catch (UnsupportedEncodingException e){

							// UTF-8 is always available, so this platform-charset branch is a
							// formality the checked exception requires.
							retPayload.put("base64", Base64.byteArrayToBase64(jsonString.getBytes()));
							e.printStackTrace();
						}
					} else {
						retPayload.put("base64", Base64.byteArrayToBase64(dataBytes));
					}
				}
			}
		}
		try {
			// connection is null when this is called from SharedDevice, so the trap is broadcast
			// with spamEveryone's filtering.
			sendUpdates(slot, connection, output);
		} catch (ParameterEncodingException e){
			e.printStackTrace();
		}

	}


	public void reportParam(int slot, Param<?> p, JsonConnection connection) throws ParameterEncodingException{
		reportParam(slot, p, null, connection);
	}

	public void reportParam(int slot, Param<?> p, Integer index, JsonConnection connection) throws ParameterEncodingException{
		Map<String, Object> pMap = null;

		// A non-negative index sends one element, for example index 3 serialises getValue(3)
		// tagged with 3; a null or negative index sends the whole value.
		if (index != null && index >= 0){
			pMap = jsonLink.serializeParamValue(p, p.getValue(index.intValue()), index);
		} else {
			pMap = jsonLink.serializeParamValue(p, p.getValue());
		}

		if (pMap == null){
			return;
		}

		Map<String, Object> outgoing = new HashMap<String, Object>();
		outgoing.put("payload", pMap);
		// A null connection broadcasts; a given connection receives it only in full detail.
		outgoing.put("type", "value");
		outgoing.put("slot", slot);

		sendUpdates(slot, connection, outgoing);


	}

	/**
	 * Process an incoming JSON request from a client.
	 * 
	 * @param obj The JSON root object.
	 * @param connection The client's connection.
	 * @throws IOException If the incoming request can not be handled or responded to due to a communication failure.
	 */
	public void processIncomingPacket(Map<String, Object> obj, JsonConnection connection) throws IOException{

		// Dispatches one parsed client message by its "type" field. Every branch first resolves
		// the slot's shared device, and each reply goes back to the same connection or is
		// broadcast when device state changes. Malformed or incomplete requests are dropped
		// without any reply.
		if (obj == null){
			return;
		}

		// A message with no integer slot is ignored.
		Integer src = JsonCommunicator.intFromMap(obj, "slot", null);
		if (src == null){
			return;
		}
		String type = JsonCommunicator.stringFromMap(obj, "type");

		if (!"handshake".equals(type) && connection != null && !connection.isHandShakeDone()){
			// requests are only accepted once the handshake has been completed.
			return;
		}

		// An unknown slot is accepted only for a handshake on slot 0, in which case d stays null;
		// for example {"type":"handshake","slot":0} proceeds with no device on slot 0, while
		// {"type":"value","slot":0} is dropped.
		Device d = getSharedDevice(src);
		if (d == null){
			if (src != 0 || !"handshake".equals(type)){

				return; // odd, slot number doesn't match a device..
			}
		}

		if ("value".equals(type)){

			// incoming value change
			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");

			if (payload == null){
				return; // no useful data.
			}

			String oid = JsonCommunicator.stringFromMap(payload, "oid");
			if (oid == null){
				return; // no oid, can't proceed.
			}

			Object value = payload.get("value");


			// The oid string is parsed by OIDUtils and looked up on the slot's device; an unknown
			// oid ends the request silently.
			Param<?> p = d.locateParam(OIDUtils.getFrom(oid));


			if (p == null){
				return; // unknown param.
			}
			// Devices that handle remote changes themselves get the change together with the
			// client's address and may reject it; other devices apply it directly.
			if (d instanceof IRemoteChangeDevice){
				requestRemoteChange((IRemoteChangeDevice)d, src, p, payload, connection);
				return;
			}
			try{

				if (Boolean.TRUE.equals(payload.get("element"))){
					// we have an element update

					int index = JsonCommunicator.intFromMap(payload, "index", 0);

					p.requestChange(value, index);
				} else {

					p.requestChange(value);
				}

			} catch (ParameterEncodingException e){
				logger.error("Unable to encode parameter " + p.getOid(), e);
			}

		} else if ("value-request".equals(type)){

			// incoming request for value.
			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");

			if (payload == null){
				return;
			}

			String oid = JsonCommunicator.stringFromMap(payload, "oid");

			if (oid == null){
				return;
			}

			Param<?> p = d.locateParam(OIDUtils.getFrom(oid));

			if (p == null){
				// can't handle non-existing params.
				return;
			}


			Integer index = null;
			if (Boolean.TRUE.equals(payload.get("element"))){
				// Without "element": true the index stays null, so reportParam sends the whole
				// value.
				index = JsonCommunicator.intFromMap(payload, "index", null);
			}


			boolean doValReturn = true;
			// A device that can judge freshness may hold back the reply, but only for params whose
			// config property p.checkifcurrent is "true"; every other param is answered at once.
			if (d instanceof IParamValueChecker && "true".equals(p.getConfigProperty("p.checkifcurrent"))){
				doValReturn = ((IParamValueChecker)d).isParamValueCurrent(p, index);
			}

			if (doValReturn){
				try {
					// The reply is directed, so sendUpdates delivers it only if this connection
					// has full detail for the slot.
					reportParam(src, p, index, connection);
				} catch (ParameterEncodingException e){
					logger.error("Unable to encode parameter " + p.getOid(), e);
				}
			}

		} else if ("multi-value".equals(type)){

			// incoming multiset change to out of order params.
			// unlike previous methods, this uses an array instead of a map to store the payload
			Object[] payloadObjs = JsonCommunicator.arrayFromMap(obj, "payload");
			if (payloadObjs == null){
				return;
			}

			// this is where the magic happens - place the MSR on the device.
			MultiSetRequest msr = new MultiSetRequest();
			// Entries that are not maps or have no parseable oid are skipped. On remote-change
			// devices each entry is handled on its own; otherwise the entries are collected into
			// one MultiSetRequest and handed to the device in a single execute.
			for (Object singlePayload : payloadObjs){
				if (singlePayload instanceof Map){
					@SuppressWarnings("unchecked")
					Map<String, Object> payload = (Map<String, Object>)singlePayload;

					ObjectID oid = OIDUtils.getFrom(payload.get("oid"));
					if (oid != null && d instanceof IRemoteChangeDevice){
						Param<?> p = d.locateParam(oid);
						if (p != null){
							requestRemoteChange((IRemoteChangeDevice)d, src, p, payload, connection);
						}
					} else if (oid != null){
						if (Boolean.TRUE.equals(payload.get("element"))){
							msr.requestParamChange(oid, JsonCommunicator.intFromMap(payload, "index", Integer.valueOf(0)), payload.get("value"));
						} else {
							// A whole-value entry must carry its value as an array, since it is
							// read through arrayFromMap.
							msr.requestParamChange(oid, JsonCommunicator.arrayFromMap(payload, "value"));
						}
					}
				}
			}

			try {
				d.execute(msr);
			} catch (ParameterEncodingException e){
				logger.error("Unable to encode parameters in multi-set", e);
			}

		} else if ("cmd-exe".equals(type)){
			// incoming command request.

			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
			if (payload == null){
				return;
			}

			String exeID = JsonCommunicator.stringFromMap(payload, "exe-id");

			String oid = JsonCommunicator.stringFromMap(payload, "oid");

			boolean result = false;

			if (oid != null){
				Command cmd = null;
				if (d instanceof IRemoteChangeDevice){
					// Remote-change devices create the command with the client's address so the
					// device knows which client asked.
					cmd = ((IRemoteChangeDevice)d).createCommand(getRemoteId(connection), OIDUtils.getFrom(oid));
				} else {

					cmd = d.createCommand(OIDUtils.getFrom(oid));
				}
				if (cmd != null){
					ICommandResponseListener crl = null;
					if (cmd.hasCallback()){
						// only bother with a callback if someone else cares.
						if (payload.containsKey("exe-id") && exeID.isEmpty() == false){
							crl = responseListeners.get(connection);

							cmd.setExecutionID(exeID);
						}
					}

					Object value = payload.get("value");
					if (value == null){
						result = cmd.execute(crl);
					} else {
						// Only keys that the command declares as arguments are copied from the
						// value map, and null entries are skipped; a value that is not a map fails
						// the request without executing anything.
						if (value instanceof Map){
							String[] keys = cmd.getArgumentKeys();
							@SuppressWarnings("unchecked")
							Map<String, Object> vMap = (Map<String, Object>)value;
							if (keys != null){
								for (String k : keys){
									Object v = vMap.get(k);
									if (v != null){
										cmd.setValue(k, v);
									}
								}
							}
							result = cmd.execute(crl);
						} else {
							result = false;
						}

					}
				}
			}

			// A failed or unexecuted command with an exe-id is answered at once with success false
			// and the trimmed id; for example exe-id " 12 " with a non-map value yields a failed
			// cmd-response carrying "12".
			if (result == false){
				if (exeID != null && exeID.trim().isEmpty() == false){
					reportCommandResponse(src, oid, exeID.trim(), false, null, connection.getJsonChannel());
				}
			}

		} else if ("device-request".equals(type)){
			
			if (!connection.isHandShakeDone()){
				// Ignore the device request
				return;
			}
			// incoming device-request, specifies detail level

			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
			// A missing detail means full. Minimal clears the slot's subscription list. Any other
			// level lets subscription-capable clients replace the slot's list with the
			// "subscription" array, or with null when it is absent.
			String detailLevel = JsonCommunicator.stringFromMap(payload, "detail");
			if (detailLevel == null){
				detailLevel = DetailLevel.full.name();
			}

			if (DetailLevel.minimal.name().equals(detailLevel)) {
				SubscriptionUtils.logDebugStatement("device response in MINIMAL");
				if (connection.getSubscriptions(src) != null) {
					connection.getSubscriptions(src).clear();
				}
			} else {
				SubscriptionUtils.logDebugStatement("device response in FULL for slot: " + src);
				if (connection.isClientSupportsSubscription()) {
					String[] subscriptionsArray = JsonCommunicator.stringsFromMap(payload, "subscription");
					Collection<SubscriptionItem> subscriptionsFromMessage = null;
					if (subscriptionsArray != null) {
						subscriptionsFromMessage = SubscriptionUtils.getSubscriptionList(Arrays.asList(subscriptionsArray));
					}
					connection.setSubscriptions(src, subscriptionsFromMessage);
				}
			}

			// DetailLevel.valueOf throws for an unknown name; the selector loop catches that
			// runtime exception and drops the connection.
			connection.setDeviceDetailLevel(src, DetailLevel.valueOf(detailLevel));

			reportDevice(src, d, connection);

		} else if("basic-param-info-request".equals(type)){
			SubscriptionUtils.logDebugStatement("[JsonSharedCenter] received MSG_TYPE_BASIC_PARAM_INFO_REQUEST message ");
			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
			// This exe-id is read from the top-level message, not from the payload.
			String basicParamInfoExecutionID = JsonCommunicator.stringFromMap(obj, "exe-id");
			if (payload != null){

				String oidRequested = JsonCommunicator.stringFromMap(payload, "oid");
				boolean recursion = JsonCommunicator.booleanFromMap(payload, "recursive", false);
				try {
					reportBasicDescriptors(oidRequested, recursion , d, src, connection, basicParamInfoExecutionID);
				} catch (ParameterEncodingException e) {
					logger.error("Unable to encode basic parameter " + e);
				}
			}
		} else if ("param-request".equals(type)){
			// incoming param request.
			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
			if (payload != null){
				String oid = JsonCommunicator.stringFromMap(payload, "oid");

				if (oid != null){
					Param<?> p = d.locateParam(OIDUtils.getFrom(oid));
					if (p != null){
						try {
							reportDescriptor(src, p, connection);
						} catch (ParameterEncodingException e){
							logger.error("Unable to encode parameter " + p.getOid(), e);
						}
					}
				}
			}
		} else if ("eo-request".equals(type)){
			// incoming external object request.
			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
			if (payload != null){
				// Unlike the oidtrap, this reply always carries success and, when it succeeds, a
				// type. A constraint object that realises to a Constraint is sent as UTF-8 JSON
				// under its own type. Constraint bytes that do not realise are sent raw under the
				// internal-only binary type, and all other objects are sent raw under their own
				// type.
				Integer oid = JsonCommunicator.intFromMap(payload, "id", null);


				if (oid != null){

					Map<String, Object> retPayload = new HashMap<String, Object>();
					retPayload.put("id", oid);

					Map<String, Object> output = new HashMap<String, Object>();
					ExternalObject eo = d.getExternalObject(oid.intValue(), true);
					if (eo == null){
						retPayload.put("success", false);
					} else {
						byte[] dataBytes = eo.getBytes(false);
						if (dataBytes == null){
							retPayload.put("success", false);
						} else {

							// type 1 is a constraint
							if (eo.getObjectType() == CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT){
								Object con = eo.getRealizedObject();
								if (con instanceof Constraint){
									Map<String, Object> serialCon = JsonDeviceLink.serializeConstraint((Constraint)con);
									String jsonString = JsonParserUtils.getDefault().serializeJSON(serialCon);
									retPayload.put("success", true);
									retPayload.put("type", eo.getObjectType());
									retPayload.put("base64", Base64.byteArrayToBase64(jsonString.getBytes("UTF-8")));

								} else {
									retPayload.put("success", true);
									retPayload.put("type", CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT_BINARY_INTERNAL_ONLY);
									retPayload.put("base64", Base64.byteArrayToBase64(dataBytes));
								}
							} else {
								retPayload.put("success", true);
								retPayload.put("type", eo.getObjectType());
								retPayload.put("base64", Base64.byteArrayToBase64(dataBytes));
							}


						}
					}
					output.put("type", "eo");
					output.put("slot", src);
					output.put("payload", retPayload);

					// The reply goes only to the asking connection, without detail-level
					// filtering.
					sendPacket(connection, output);
				}
			}

		} else if ("handshake".equals(type)){

			// incoming handshake request

			Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");

			// The password check is skipped when the payload says "trusted" is "true". With a
			// non-blank share password, a missing password gets a disconnect reply with reason
			// urm-required and a wrong one gets bad-password; for example password "x" against
			// share password "y" gives bad-password. Both return before the handshake is marked
			// done, so the connection stays open but every non-handshake request is ignored.
			if (payload == null || ("true".equals(JsonCommunicator.stringFromMap(payload, "trusted"))) == false){
				if (sharePassword != null && sharePassword.trim().length() > 0){

					// password is set, so the other party needs to respect it.
					String password = JsonCommunicator.stringFromMap(payload, "password");

					if (password == null){
						//disconnect here requires a password.
						Map<String, Object> pMap = new HashMap<String, Object>();
						pMap.put("disconnect", "true");
						pMap.put("reason", "urm-required");
						Map<String, Object> output = JsonDeviceLink.getDefault().createMessage(0, "handshake", pMap);

						connection.getJsonChannel().writeJson(output);
						return;
					} else if (sharePassword.equals(password) == false){
						//disconnect here because of bad password
						Map<String, Object> pMap = new HashMap<String, Object>();
						pMap.put("disconnect", "true");
						pMap.put("reason", "bad-password");

						Map<String, Object> output = JsonDeviceLink.getDefault().createMessage(0, "handshake", pMap);

						connection.getJsonChannel().writeJson(output);
						return;
					}
				}
			}

			String supportSub = JsonCommunicator.stringFromMap(payload,"subscriptions");
			// Subscription support is switched on only for the string "true", in any letter case;
			// anything else, or no value, switches it off.
			if ((supportSub != null) && (Boolean.TRUE.toString().equalsIgnoreCase(supportSub))) {
				connection.setClientSupportsSubscription(true);
			} else {
				connection.setClientSupportsSubscription(false);
			}

			SubscriptionUtils.logDebugStatement("************* clientSupportsSubscription is " + connection.isClientSupportsSubscription() + " on channel  " + connection.getJsonChannel());
			String detailName = JsonCommunicator.stringFromMap(payload, "detail");

			// A missing detail, or "full", gives full; any other name goes through valueOf and
			// must match a DetailLevel.
			connection.setDetailLevel((detailName  == null || DetailLevel.full.name().equals(detailName)) ? DetailLevel.full : DetailLevel.valueOf(detailName));
			// The handshake flag is set before the device reports, so reportDevice and later
			// broadcasts treat this connection as ready.
			connection.setHandShakeDone(true);
			reportDevices(connection);
		} else if ("restart-request".equals(type)){
			// Asks the slot's device to reboot; no reply is sent.
			d.reboot();
		} else	if ("update-subscriptions".equals(type)) {

			SubscriptionUtils.logDebugStatement("[JsonSharedCenter] recieved MSG_TYPE_UPDATE_SUBSCRIPTIONS message ");
			// The slot moves to subscription detail before the list changes, so broadcasts for it
			// are filtered by the updated list from now on.
			connection.setDeviceDetailLevel(src, DetailLevel.subscription);
			this.processUpdateSubscriptionMessage(d,src, obj, true, connection);
		}
	}

	private String getRemoteId(JsonConnection connection) throws IOException {
		InetSocketAddress sa = (InetSocketAddress)connection.getJsonChannel().getChannel().getRemoteAddress();
		return sa.getAddress()+":"+sa.getPort();
	}

	/**
	 * Converts the incoming JSON value to the param's simple form, as one object for an element or
	 * an array for the whole value, and asks the device with the client's address. On rejection
	 * the current value is reported back to this connection only, which reaches it only in full
	 * detail.
	 */
	private void requestRemoteChange(IRemoteChangeDevice rd, int slot, Param<?> p, Map<String, Object> payload, JsonConnection connection) throws IOException {
		try {
			Object value = payload.get("value");
			boolean accepted;
			if (Boolean.TRUE.equals(payload.get("element"))){
				accepted = rd.requestRemoteParamChange(getRemoteId(connection), p, JsonCommunicator.intFromMap(payload, "index", 0), p.toSimpleObject(value));
			} else {
				accepted = rd.requestRemoteParamChange(getRemoteId(connection), p, p.toSimpleArray(value));
			}
			if (accepted == false){
				// the request was rejected. Re-report the parameter to bring back the old value.
				reportParam(slot, p, connection);
			}
		} catch (ParameterEncodingException e){
			logger.error("Unable to encode parameter " + p.getOid(), e);
		}
	}

	private void processUpdateSubscriptionMessage(Device d, int slot, Map<String, Object> obj, boolean add, JsonConnection connection) {
		// Always reports descriptors or an acknowledgement after updating the list.
		processUpdateSubscriptionMessage(d, slot, obj, add, connection, true);
	}

	/**
	 * Applies a subscription change for one slot of one connection and returns the oids whose
	 * descriptors still need sending. Removal drops exact matches and then any stored items that
	 * SubscriptionUtils matches against each requested oid, and warns about requested oids that
	 * matched nothing. Additions are appended and de-duplicated. For example, stored [a.b, a.c]
	 * with unsubscribe [a.b, z] removes a.b and warns about z. The resulting list is stored at the
	 * end, because removeDuplicates may return a new collection.
	 */
	Collection<String> processUpdateSubscriptionMessage(Device d, int slot, Map<String, Object> obj, boolean add, JsonConnection connection, boolean sendReport) {
		Map<String, Object> payload = JsonCommunicator.mapFromMap(obj, "payload");
		String subscriptionExecutionID = JsonCommunicator.stringFromMap(obj, "exe-id");
		String[] oidsToAdd = JsonCommunicator.stringsFromMap(payload, "subscribe");
		String[] oidsToRemove = JsonCommunicator.stringsFromMap(payload, "unsubscribe");

		Collection<SubscriptionItem> allSubscriptions = connection.getSubscriptions(slot);

		Collection<SubscriptionItem> subscriptionsToRemoveButNotRemoved = null;
		if (oidsToRemove != null && oidsToRemove.length != 0){// null array or empty 
			if(allSubscriptions != null){
				Collection<SubscriptionItem> subscriptionsToRemove = SubscriptionUtils.getSubscriptionList(Arrays.asList(oidsToRemove));

				subscriptionsToRemoveButNotRemoved = SubscriptionUtils.getSubscriptionList(Arrays.asList(oidsToRemove));
				// A copy of the request list minus the stored items leaves only the oids that had
				// no exact match; similar matches are taken out of it in the loop below.
				subscriptionsToRemoveButNotRemoved.removeAll(allSubscriptions); // at this point, only oids that are not in the subscription list remain here

				allSubscriptions.removeAll(subscriptionsToRemove); // remove any exact matches from list
				for (SubscriptionItem item : subscriptionsToRemove) {
					String oidStr = item.getOid();

					Collection<SubscriptionItem> foundSubsets = SubscriptionUtils.getItemsMatching(allSubscriptions, oidStr);

					if (foundSubsets != null && !foundSubsets.isEmpty()) {
						allSubscriptions.removeAll(foundSubsets); // remove any similar matches from the list
						subscriptionsToRemoveButNotRemoved.removeAll(foundSubsets);
					}
				}

				// additional logging
				if (SubscriptionUtils.isDebugModeEnabled()) {
					System.out.println("\t[JsonSharedCenter] oids  requested to be removed: ");
					for (SubscriptionItem item : subscriptionsToRemove) {
						System.out.println("\t\t"+item);
					}
				}

				if(subscriptionsToRemoveButNotRemoved.size() > 0){
					String warningMessage = "\t[The following oid(s) did not exist in client's subscription list while trying to unsubscribe from them: ";

					for(SubscriptionItem item : subscriptionsToRemoveButNotRemoved){
						warningMessage += "\n\t "+item.getOid();
					}
					logger.warn(warningMessage);
					SubscriptionUtils.logDebugStatement(warningMessage);
				}
			}
		}

		if(oidsToAdd != null && oidsToAdd.length != 0){
			// create the list if there is none yet

			if(allSubscriptions == null){
				// A slot with no list yet gets a new one, so adding works on the first update.
				allSubscriptions = new ArrayList<SubscriptionItem>();
			}

			allSubscriptions.addAll(SubscriptionUtils.getSubscriptionList(Arrays.asList(oidsToAdd)));

			allSubscriptions = SubscriptionUtils.removeDuplicates(allSubscriptions);
			// additional logging for requested oids to subscribe to. 
			// completion will be logged as the new subscriptionlist on the device
			if (SubscriptionUtils.isDebugModeEnabled()) {
				System.out.println("\t[JsonSharedCenter] oids requested to be added: ");
				for (String oid : oidsToAdd) {
					System.out.println("\t\t "+oid);
				}
			}			
		}

		// Which oids still need descriptors is decided from the request and the unmatched
		// removals, not from the stored list.
		Collection<String> oidsNeedDescriptor = SubscriptionUtils.getOidsNeedDescriptor(oidsToAdd, oidsToRemove, subscriptionsToRemoveButNotRemoved);		
		try{			
			if(oidsNeedDescriptor == null || oidsNeedDescriptor.isEmpty()){
				// With nothing to describe, a non-empty exe-id is still acknowledged by a "params"
				// packet without payload; with sendReport false nothing is sent and the caller
				// gets the oids.
				if(sendReport	&& subscriptionExecutionID != null && !subscriptionExecutionID.isEmpty()){
					// although subscribed oid list could be empty
					// still we need to let client know that subscription request has succeed and 
					// hence we need to send an acknowledgement back to the client.
					// We notify the client of a successful subscription request by reporting
					// an empty list of requested params as part of the payload of the json message.  

					reportDescriptors(d,slot, null, connection, subscriptionExecutionID);
				}else{
					SubscriptionUtils.logDebugStatement("\t[JsonSharedCenter.processUpdateSubscriptionMessage()] No need to report descriptors.");
				}
			}else{						
				if(sendReport){
					reportDescriptors(d,slot, oidsNeedDescriptor, connection, subscriptionExecutionID);
				}
			}
		}catch(ParameterEncodingException e){
			logger.warn("caught exception while trying to deliver description of newly subscribed parameters: " +e.getMessage());
			e.printStackTrace();
		}


		if (SubscriptionUtils.isDebugModeEnabled()) {
			System.out.println("\t[JsonSharedCenter] new list of subscriptions: ");
			for (SubscriptionItem item : allSubscriptions) {
				System.out.println("\t\t"+item);
			}
		}

		// The list is stored even when the descriptor report failed with an encoding error.
		connection.setSubscriptions(slot, allSubscriptions);
		return oidsNeedDescriptor;
	}


	/**
	 * Sends a "basic-param-info" packet for the device, from the given oid or from the root when
	 * the oid is null, empty or "*". The debug.recursive-struct-bpi property changes requests for
	 * struct params: a request for one struct member is widened to the whole struct and marked
	 * with metadata. A non-recursive struct request is made recursive and marked as well. For
	 * example, a member request with recursive false becomes a recursive request for the parent
	 * with parent-in-payload metadata.
	 */
	public void reportBasicDescriptors(String oidRequested, boolean recursion, Device d, int slot, JsonConnection connection, String basicParamInfoExecutionID) throws ParameterEncodingException {

		boolean addMeta = false;
		Map<String, Object> payload = null;
		IndexedObjectID startingOID = null;
		
		if(oidRequested != null && !oidRequested.isEmpty() && !"*".contentEquals(oidRequested))
			startingOID = OIDUtils.getIndexedOID(oidRequested);
		
		if ("true".equals(System.getProperty("debug.recursive-struct-bpi")) && startingOID != null) {
			Param<?> p = d.getParam(startingOID.getOid());
			if (p != null && p.getBasicParamInfo().isStruct()) {

				if (startingOID.getIndex() >= 0) {
					// this is a single struct member request

					// unravel the startingOID (to always have an index of -1)
					startingOID = OIDUtils.getIndexedOID(p.getOid(), null);

					// add super tag metadata since this is the only object that will be sent as a reply to say this was a struct request 
					addMeta = true;
				}
				if (recursion == false) {
					// force BPI to be recursive with meta tags
					addMeta = true;
					recursion = true;
				}
			}
		}

		// A null payload from the serialiser sends nothing.
		payload = jsonLink.serializeBasicInfoOfAvailableParams(d, startingOID,recursion);


		if(payload != null){

			Map<String, Object> outgoing = new HashMap<String, Object>();

			if(addMeta){
				Map<String, Object> metaMap = new HashMap<String, Object>();
				metaMap.put("oid", startingOID.toString());
				metaMap.put("recursive", recursion);
				metaMap.put("parent-in-payload", true);
				metaMap.put("index", -1);
				outgoing.put("metadata", metaMap);
			}
			outgoing.put("payload", payload);

			// The client's exe-id is echoed so it can match the reply to its request.
			if(basicParamInfoExecutionID != null){
				outgoing.put("exe-id", basicParamInfoExecutionID);
			}

			outgoing.put("type", "basic-param-info");
			outgoing.put("slot", slot);
			sendPacket(connection, outgoing);
		}
	}


	/**
	 * Sends a "params" packet of descriptors to one connection. The oid "*" anywhere in the list
	 * sends every param. Other oids are resolved to matching params, which are keyed by "_d_" plus
	 * the oid's string form, and closed or unserialisable params are skipped. A null list, or one
	 * that resolves to nothing, sends the packet without a payload, which is how subscription
	 * requests are acknowledged.
	 */
	public void reportDescriptors(Device d, int slot, Collection<String> subscribedOids, JsonConnection connection, String subscriptionExecutionID) throws ParameterEncodingException{
		Map<String, Object> payload = null;
		if(subscribedOids != null && subscribedOids.contains("*")){
			payload = new LinkedHashMap<String, Object>();	
			jsonLink.serializeAllParams(payload, d);
		}
		else if(subscribedOids != null){
			Collection<Param<?>> objectIDs = SubscriptionUtils.resolveMatchingParams(subscribedOids, d);
			for (Param<?> p : objectIDs){
				if (p != null && p.isClosed() == false){

					Map<String, Object> serializeParam = jsonLink.serializeParam(p, null, true);
					if (serializeParam == null){
						continue;
					}
					if(payload == null){
						payload = new LinkedHashMap<String, Object>();
					}
					payload.put("_d_" + p.getOid().toString(), serializeParam);
				}
			} // end for
		}

		Map<String, Object> outgoing = new HashMap<String, Object>();

		outgoing.put("type", "params");
		outgoing.put("slot", slot);

		if(subscriptionExecutionID != null){
			outgoing.put("exe-id", subscriptionExecutionID);
		}
		if(payload != null){ // only put payload if there is one
			outgoing.put("payload", payload);
		}
		// Sent directly, without detail-level filtering, so the asking connection always receives
		// it while its channel accepts writes.
		sendPacket(connection, outgoing);
	}
}
