package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IConnectableGearFrame;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.json.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages lifetime for JSON connections, notifies 'listeners' of incoming
 * JSON messages
 * <p>
 * <p>
 * <b>Deadlock prevention</b> .. synchronization order..to prevent deadlock:
 * <ol>
 * <li>{@link JsonConnectionManager} </li>
 * <li>{@link JsonGearFrame} </li>
 * <li>{@link JsonChannel} </li>
 * </ol>
 * <p>
 * Hierarchically, if a lock higher up-the-list (eg {@link JsonConnectionManager} )
 * is being held, you can ONLY continue to get locks on lower down entities (eg {@link JsonGearFrame} ) ie
 * you CANT have the jsonFrame synchronized on while locking the jsonConnectionManager... translating into code:-
 * <pre>{@code
 * synchronized (jsonConnectionManager) { //good
 *   synchronized (jsonGearFrame) { //also good
 * }
 * //NOT GOOD
 * synchronized (jsonGearFrame) { //first level: JsonGearFrame
 *   //ah-oh can give rise to deadlocks if another thread
 *   //tries jsonGearFrame =>jsonConnectionManager => jsonGearFrame
 *   //whilst we're having syncrhronized on JsonGearFrame
 *   synchronized (connectionManager) {
 *   }
 * }
 * }</pre>
 *
 */
public class JsonConnectionManager {
	/**
	 * Enables/disables additional logs every time we open a new connection, useful for debugging whether things are working
	 */
	public static boolean LOG_CONNECTIONS = false;
	/** Log Manager */
	private static Logger cat = LoggerFactory.getLogger(JsonFrameManager.class);
	/** All frames that we are aware of */
	private Collection<JsonGearFrame> frames = null;
	/** Init mutex for frame locking */
	private JsonChannel.InitMutex initSync = new JsonChannel.InitMutex();
	/** Waiting to retry list */
	private LinkedList<JsonGearFrame> waitingToRetry = new LinkedList<JsonGearFrame>();
	/** List of the frames waiting to be initialised : run by {@link #jsonInitThread}*/
	private LinkedBlockingQueue<JsonGearFrame> waitingToInit = new LinkedBlockingQueue<JsonGearFrame>();
	/** JSON Init Thread gets a reference to monitor reconnections etc
	 * @see #runInit() */
	private Thread jsonInitThread = null;
	/** JSON Communications Thread see...
	 * @see #runCommunications()
	 */
	private Thread jsonCommsThread = null;
	/** JSON Selector to handle connections */
	private Selector selector = null;
	/**
	 * Set true while at least one frame is registered and false when the last one closes; both
	 * worker loops exit once it is false. Volatile so each thread sees the change without taking a
	 * lock.
	 */
	private volatile boolean run;

	/** Construct a new empty connection manager. To start the threads you need to call 
	 * <PRE>{@code reconnectJsonFrame( jsonFrame )} </PRE> on a frame to enable them to start
	 * @see #reconnectJsonFrame(JsonGearFrame) */
	public JsonConnectionManager() {
		// This static flag is shared by every manager, so each new instance overwrites it. Only
		// the exact string "true" turns it on.
		LOG_CONNECTIONS = "true".equals(System.getProperty("db-logjsonconnect"));
	}

	/** Add a frame to the waitingToInit list - if its not already on it */
	private void addToWaitingToInit(JsonGearFrame frame) {
		// Null or closed frames are never queued.
		if (frame==null || frame.isClosed()) return;
		// The queue lock makes contains and add one step, so two threads cannot both queue the
		// same frame.
		synchronized (waitingToInit) {
			if (!waitingToInit.contains(frame)) waitingToInit.add(frame);
			else {
				//let us know we got rid of a potential race (no point adding twice)
				if (LOG_CONNECTIONS) cat.info("addToWaitingToInit called: Duplicate init phase avoided " + frame.getHost());
			}
		}
	}

	/** Start up comms thread and wait for packets to arrive */
	public synchronized void start() {
		//start threads
		jsonCommsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runCommunications();
			}
		}, "JSON RX Thread");
		// Daemon threads do not keep the JVM alive on their own.
		jsonCommsThread.setDaemon(true);
		jsonCommsThread.start();
		//init thread
		jsonInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runInit();
			}
		}, "JSON Frame Init Thread");
		jsonInitThread.setDaemon(true);
		jsonInitThread.start();
	}


	private boolean isInitThread() {
		if (jsonInitThread == Thread.currentThread())
			return true;
		return false;
	}

	private boolean isCommunicationsThread() {
		if (jsonCommsThread == Thread.currentThread())
			return true;
		return false;
	}

	/**
	 * Simple thread to initialise JSON Frames when they are added
	 * <p>
	 * Also stores failed connects into a list of devices that should be retried periodically
	 *
	 */
	private void runInit() {
		try {
			// If start() runs again and replaces jsonInitThread, the older thread fails this check
			// and exits. Only one init loop then keeps running.
			while (run && isInitThread()) {
				// The 5 s timeout lets the retry and connection checks below run even when nothing
				// is queued, so frame may be null.
				JsonGearFrame frame = waitingToInit.poll(5000, TimeUnit.MILLISECONDS);

				final Selector selector = getCurrentSelector();
				// The selector is closed by whichever worker exits first, which also ends this
				// loop.
				if (selector==null || !selector.isOpen()) {
					//we're done..
					return;
				}
				//clear out any disconnects
				synchronized (waitingToRetry) {
					if (!waitingToRetry.isEmpty()) {
						for (final Iterator<JsonGearFrame> it = waitingToRetry.iterator(); it.hasNext();) {
							final JsonGearFrame json = it.next();
							if (json == null) {
								it.remove();
								continue;
							}
							long timeSinceInit = System.currentTimeMillis() - json.getLastInitAttempt();
							//try reinit after 2 seconds per fail in a row
							long backoff = json.getFailureCount() * 2000;
							//max back-off is 15 seconds
							if (backoff > 15000 || backoff < 0) backoff = 15000;
							if (timeSinceInit > backoff) {
								//add back into init list
								it.remove();
								if (LOG_CONNECTIONS) cat.info("Retrying init after " + timeSinceInit + " ms : Adding to re-int queue " + json.getHost());
								// This takes the waitingToInit lock while waitingToRetry is held,
								// so keep that order everywhere.
								addToWaitingToInit(json);
							}
						}
					}
				}

				if (frame != null) {
					boolean exceptionThrown = false;
					long initTime = System.currentTimeMillis();
					try {

						if (LOG_CONNECTIONS) cat.info("Running init on " + frame.getHost());
						// The comms thread selects only while holding initSync and waits while it
						// reports isInInit, so init and select do not overlap.
						frame.init(selector, initSync);
						JsonChannel channel = frame.getChannel();

						if (channel != null && channel.isConnected()) {
							// Channels that connect at once handshake here. Pending connects
							// handshake in the comms thread when the key becomes connectable.
							if (channel.isImmediateConnect()) {
								//handshake straight away
								if (!frame.sendHandshake()) {
									throw new IOException("Handshake Exception");
								}
							}
						}
					} catch (final IOException ex) {
						exceptionThrown = true;
						if (LOG_CONNECTIONS) cat.info("JSON Connection: IO Exception After " + (System.currentTimeMillis() - initTime) + "ms on " + frame.getHost(),  ex);
					} catch (final IllegalArgumentException ex) {
						exceptionThrown = true;
						if (LOG_CONNECTIONS) cat.info("JSON Connection: Argument Exception on " + frame.getHost(),  ex);
					}
					// Only Missing or None frames are retried automatically; others stay down
					// until reconnectJsonFrame is called.
					if (exceptionThrown && !frame.isClosed()) {
						IConnectableGearFrame.ConnectionResponse rsp = frame.getForceType();
						if (rsp == IConnectableGearFrame.ConnectionResponse.Missing || rsp == IConnectableGearFrame.ConnectionResponse.None) {
							//IO exception means retry
							synchronized (waitingToRetry) {
								waitingToRetry.add(frame);
							}
						}
					}
				}
				//periodically check connections and frames to ensure that all is well
				if (frames != null) {
					Object[] allFrames = null;
					// The frame set is copied under the manager lock, so checkConnection runs
					// without it and the set can change meanwhile.
					synchronized (this) {
						allFrames = frames.toArray();
					}
					if (allFrames != null) {
						for (Object o : allFrames) {
							final JsonGearFrame checkFrame = (JsonGearFrame) o;
							try {
								checkFrame.checkConnection();
							} catch (final IOException ex) {
								if (!checkFrame.isClosed()) {
									if (LOG_CONNECTIONS) cat.info("Connection Check Failed: " + checkFrame.getHost(),  ex);
									addToWaitingToInit(checkFrame);
								}
							}
						}
					}
				}
			}
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			// Only the thread still registered as the init thread closes the selector. A replaced
			// thread cannot close the one now in use.
			if (isInitThread()) {
				shutdownSelector();
			}
		}
	}

	/** Thread safe method obtain current selector */
	synchronized private Selector getCurrentSelector() {
		return selector;
	}

	/** Thread safe method to shutdown selector */
	synchronized private void shutdownSelector() {
		try {
			if (selector != null) {
				selector.close();
			}
		} catch (IOException ex) {
			//ignore
		}
		// A null selector makes reconnectJsonFrame open a new one and restart the threads.
		selector = null;
	}

	/** clears out the Json Commands */
	private void writeJson(SelectionKey key) {
		if (!key.isValid()) return;

		//check write
		if (key.isWritable()) {
			JsonChannel channel = (JsonChannel) key.attachment();
			try {
				channel.attemptWrite();
			} catch (final IOException ex) {
				Object src = channel.getSource();
				channel.close();
				if (src instanceof JsonGearFrame && !((JsonGearFrame) src).isClosed()) {
					if (LOG_CONNECTIONS) cat.info("Exception in readJson: Adding to re-int queue " + ((JsonGearFrame) src).getHost(), ex);
					//attempt reset conection to device
					addToWaitingToInit((JsonGearFrame) src);
				}
			}
		}

	}

	/** Checks the SelectionKey for read operations and processes any JSON content found */
	private void readJson(SelectionKey key) {
		if (!key.isValid()) return;

		//check read
		if (key.isReadable()) {
			JsonChannel channel = (JsonChannel) key.attachment();
			Collection<Map<String, Object>> incomingCol = new ArrayList<Map<String, Object>>(100);
			try {
				Map<String, Object> incoming = channel.readJson();
				long startTime = System.currentTimeMillis();
				// Reading one key is limited to about 100 ms so a busy channel cannot starve the
				// others; what is left is read after the next select.
				while (incoming != null && System.currentTimeMillis() - startTime < 100) {
					incomingCol.add(incoming);
					incoming = channel.readJson();
				}
				long timeTaken = (System.currentTimeMillis() - startTime);
				if (LOG_CONNECTIONS && timeTaken > 100)
					cat.info("Reading JSON from " + channel.getHost() + " for " + timeTaken + "ms");
				// The message read when the time ran out is kept rather than lost.
				if (incoming != null) {
					incomingCol.add(incoming);
				}
				// Listeners run only after reading stops.
				for (Map<String, Object> map : incomingCol) {
					channel.notifyListeners(map);
				}
			} catch (final InvalidNetStringException ex) {
				Object src = channel.getSource();
				// A bad netstring marks the frame with InvalidDataReceived without closing it or
				// queueing a reconnect.
				if (src instanceof JsonGearFrame) {
					cat.info("Invalid NetString packet received for " + ((JsonGearFrame) src).getHost(), ex);
					((JsonGearFrame) src).setConnectionRefused(IConnectableGearFrame.ConnectionResponse.InvalidDataReceived);
				} else {
					//channel cleanup also disconnect on the other end (probably)
					channel.close();
					if (LOG_CONNECTIONS) cat.info("Exception in readJson: Adding to re-int queue " + ((JsonGearFrame) src).getHost(), ex);
					//attempt reset conection to device
					addToWaitingToInit((JsonGearFrame) src);
				}
			} catch (final IOException ex) {
				Object src = channel.getSource();
				channel.close();
				if (src instanceof JsonGearFrame && !((JsonGearFrame) src).isClosed()) {
					if (LOG_CONNECTIONS) cat.info("Exception in readJson: Adding to re-int queue " + ((JsonGearFrame) src).getHost(), ex);
					//attempt reset conection to device
					addToWaitingToInit((JsonGearFrame) src);
				}
			} catch (JsonParser.ParseException ex) {
				ex.printStackTrace();
				// Messages read before the bad one are still delivered. The bad message's
				// netstring was read whole, so the channel stays up for the ones after it.
				for (Map<String, Object> map : incomingCol) {
					channel.notifyListeners(map);
				}
			}
		}
	}

	/**
	 * Centralised place for handling JSON communications
	 */
	private void runCommunications() {
		try {
			while (run && isCommunicationsThread()) {
				int number = 0;
				final Selector selector = getCurrentSelector();
				if (selector==null || !selector.isOpen()) {
					//we're done..
					return;
				}

				// Waiting releases initSync so init can finish. Both 1 s timeouts let the loop
				// recheck run.
				synchronized (initSync) {
					while (initSync.isInInit()) {
						//wait releases the lock
						initSync.wait(1000);
					}
					//wait until we are allowed to select
					number = selector.select(1000);
				}
				if (number > 0) {
					// Selected keys stay in the set until removed, or the next select reports them
					// again.
					for (final Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
						SelectionKey key = it.next();
						try {
							if (key.isValid() && key.isConnectable()) {
								JsonChannel channel = (JsonChannel) key.attachment();
								Object src = channel.getSource();
								if (src instanceof JsonGearFrame) {
									boolean connectFailed = false;
									//need to wait for connection to be established before we can handshake
									//MUST WAIT: dont want to do anything until the thing is actually valid
									try {
										//WAIT: may throw IO exception and if it does, we need to force an init
										if (channel.isConnecting()) {
											//not ready to handshake
											it.remove();
											// continue skips the removal at the loop end, since
											// removing twice throws IllegalStateException.
											continue;
										} else {
											//ready to handshake
											if (!channel.isConnected() || !((JsonGearFrame) src).sendHandshake()) {
												connectFailed = true;
												channel.close();
											}
										}
									} catch (final IOException ex) {
										connectFailed = true;
										channel.close();
									}
									if (connectFailed) {
										IConnectableGearFrame.ConnectionResponse rsp = ((JsonGearFrame) src).getForceType();
										if (rsp == IConnectableGearFrame.ConnectionResponse.Missing || rsp == IConnectableGearFrame.ConnectionResponse.None) {
											//IO exception means retry
											synchronized (waitingToRetry) {
												waitingToRetry.add((JsonGearFrame) src);
											}
										}
									}
									((JsonGearFrame) src).updateStatus();
								}
								//check read
							} else if (key.isValid() && (key.isReadable() || key.isWritable())) {
								// Pending output is written before input is read on the same key.
								writeJson(key);
								readJson(key);
							} else {
								// The key is neither connectable nor ready for IO. A disconnected
								// channel is closed and the frame queued again unless it is
								// closed.
								JsonChannel channel = (JsonChannel) key.attachment();
								if (!channel.isConnected()) {
									Object src = channel.getSource();
									channel.close();
									if (src instanceof JsonGearFrame && !((JsonGearFrame) src).isClosed()) {
										if (LOG_CONNECTIONS) cat.info("Selector key not readable: Adding to re-int queue " + ((JsonGearFrame) src).getHost());
										//attempt reset connection to device
										addToWaitingToInit((JsonGearFrame) src);
									}
								}
							}
						} catch (CancelledKeyException ex) {
							// Do nothing, fault handling is done by the
							// initThread
						}
						//at this point we want to always remove the item
						it.remove();
					}
				}
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (isCommunicationsThread()) {
				shutdownSelector();
			}
		}
	}

	/**
	 * Adds a closing listener for us
	 */
	protected void addFrameListener(JsonGearFrame jsonFrame) {
		final GearFrameListener l = new GearFrameListener() {
			@Override
			public void deviceAdded(GearFrame frame, Device device) {
				//no-op
			}

			@Override
			public void deviceRemoved(GearFrame frame, Device device) {
				//no-op
			}

			@Override
			public void frameClosed(GearFrame frame, int closeReason) {
				// Only the frame set is changed under the manager lock; the queues are cleaned
				// after it is released. Closing the last frame stops both threads.
				synchronized (JsonConnectionManager.this) {
					frames.remove(frame);
					run = !frames.isEmpty();
				}
				waitingToInit.remove(frame);
				synchronized (waitingToRetry) {
					waitingToRetry.remove(frame);
				}
			}

			@Override
			public void statusChanged(GearFrame frame, int status, String message) {
				//no-op
			}
		};
		jsonFrame.addGearFrameListener(l);
		// A frame that was already closed fires no close event, so the listener is called
		// directly.
		if (jsonFrame.isClosed()) {
			//trigger listener because its directly closed
			l.frameClosed(jsonFrame, GearFrameListener.CLOSE_REASON_UNKNOWN);
		}
	}

	/** Given a JSON frame, try to connect to it */
	public void reconnectJsonFrame(JsonGearFrame jsonFrame) throws IOException {
		//remove from waiting to retry
		synchronized (waitingToRetry) {
			// Taking the frame off the retry list skips the back-off and sends it straight to
			// init.
			waitingToRetry.remove(jsonFrame);
		}
		//put on the usual initialisation queue
		if (LOG_CONNECTIONS) cat.info("reconnectJsonFrame called: Adding to re-int queue " + jsonFrame.getHost());
		addToWaitingToInit(jsonFrame);

		synchronized (this) {
			boolean startNeeded = !run;
			// The selector is null after a worker shut it down. A fresh selector and an empty
			// frame set are made, and the threads must be started again.
			if (this.frames == null || this.selector == null) {
				selector = Selector.open();
				this.frames = new LinkedHashSet<JsonGearFrame>();
				startNeeded = true;
			}
			//mark as running
			//we then check to see if we need to start up
			if (this.frames.add(jsonFrame)) {
				this.addFrameListener(jsonFrame);
				run = !this.frames.isEmpty();
			}
			if (startNeeded && run) {
				//requires running.. and frames and selectors
				this.start();
			}
			//wake up a select that may be in progress
			selector.wakeup();
		}
	}

}
