/*
 * Drives one slot-addressed device over a JSON channel. Incoming maps enter jsonReceived, are
 * re-run on a pooled queue thread, and are routed by their "type" field to handlers that build or
 * replace params, apply values, refresh external objects, and complete commands, basic-param-info
 * requests and subscription updates. Device, basic-param-info and subscription requests are
 * written straight to the frame's channel. Param changes, multi-sets and commands are queued in
 * changes, the device monitor is told service is needed, and serviceDevice later writes one queued
 * item per call. The detail level (minimal, subscription or full) comes from the observers and the
 * subscription tracker; it decides what a device request asks for and whether cleanupParameterSet
 * may close params.
 */
package com.tallarix.gear.device.json;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.PooledQueueThread;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionRequest;
import com.tallarix.gear.device.sub.SubscriptionUpdate;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.device.sub.internal.SubscriptionTracker;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;
import com.tallarix.gear.param.AbstractConstraint;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.BasicParamInfoUpdate;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.DynamicBasicParamInfoManager;
import com.tallarix.gear.param.IndexedObjectID;
import com.tallarix.gear.param.JsonBasicParamInfoManager;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonDevice extends Device
		implements IMonitoredDevice, IJsonSender {
	
	
	/**
	 * Ten seconds in milliseconds: 10 * 1000 = 10000.
	 */
	public static final int MINIMAL_MODE_TIMEOUT = (10 * 1000);	
	/**
	 * System property read by minimalEnabled; its default is the name of DetailLevel.minimal, so
	 * minimal mode stays on unless the property is set to some other value.
	 */
	public static final String MINIMAL_MODE_SUPPORT_SYSTEM_PROPERTY = "min.detail";
	/**
	 * Command ID that reallyExecuteCommand compares against, refusing the command while
	 * isRebootDisabled() is true.
	 */
	public static final String ULTRITOUCH_DEVICE_REBOOT_COMMAND = "cmds.device.reboot";
	private static Logger logger = LoggerFactory.getLogger(JsonDevice.class);	
	/**
	 * Read once when the class loads; when true, processDeviceDescriptor logs a line before and
	 * after each initDevice(Map) call.
	 */
	private static final boolean jsonPerformanceDeviceInitTestingEnabled = JsonDeviceLogger.getPerformanceDeviceInitTestEnabled();
	/**
	 * Set from the result of dLink.initDevice and cleared by refreshAll; it gates subscription
	 * messages, param cleanup and serviceDevice.
	 */
	private boolean initialized = false;
	/**
	 * Stays true until a device descriptor carries a "detail" field; while true, and minimal mode
	 * is on, isDetailLevelCorrect reports the level as correct.
	 */
	private boolean noMinimalSupport = true;
	/**
	 * Null until the first descriptor is processed; afterwards set by initDevice(Map) and adjusted
	 * by sendUpdateSubscriptionsMessage.
	 */
	private DetailLevel detailLevel;
	boolean inTest = false;

	/**
	 * Adds, removes and iterations synchronize on this set itself; hasDeviceObservers and
	 * getDeviceObserversCount read it without the lock.
	 */
	private Set<IDeviceObserver> deviceObservers= new java.util.HashSet<IDeviceObserver>();
	/**
	 * Queue thread on which jsonReceived re-runs every message except "eo"; both JSON listener
	 * managers are also built on it.
	 */
	private IQueueThread packetProcessorThread =  new PooledQueueThread(threadPool);
	/**
	 * Holds two kinds of outgoing work: param change requests added with put, and ready-made
	 * messages added with putOutgoingMessage; serviceDevice takes one entry per call.
	 */
	private JsonParamChangeQueue changes = new JsonParamChangeQueue();
	/**
	 * Builds message envelopes and serializes or deserializes params, commands and constraints for
	 * this device.
	 */
	private JsonDeviceLink dLink = new JsonDeviceLink();
	private DeviceMonitor monitor;
	private JsonExternalObjectFetcher fetcher;
	/**
	 * Updated on every incoming message; tickOnline compares it against the device timeout to
	 * decide whether to go offline.
	 */
	private long lastPacketTime = 0;
	private boolean multiSetEnabled = true;

	/**
	 * Created on first add; while null, incoming messages are not passed to any listener.
	 */
	private JsonListenerManager incomingJson;
	private JsonListenerManager outgoingJson;
	
	private boolean frameChecked = false;
	
	/**
	 * Cached frame, filled lazily by getaJsonSender when getFrame() returns a JsonGearFrame.
	 */
	private JsonGearFrame frame;
	
	/**
	 * Only read and set in jsonReceived's finally block, which runs only on the queue thread, so
	 * the monitor is started once.
	 */
	private boolean deviceMonitorStarted =false;
	/**
	 * Set when a "device" message arrives whose detail matches the desired level; while set,
	 * initDevice() sends no new request and refreshAll does nothing. Cleared when going offline
	 * and at the start of initDevice(Map).
	 */
	private volatile boolean deviceReceived = false;
	
	/**
	 * With the property unset the default "minimal" matches, so this is true; running with
	 * min.detail=full makes it false and the desired level is then always full.
	 */
	private boolean minimalEnabled = DetailLevel.minimal.name().equals(System.getProperty(MINIMAL_MODE_SUPPORT_SYSTEM_PROPERTY, DetailLevel.minimal.name()));
	/**
	 * Overwritten from the descriptor's "subscriptions" flag, which defaults to false;
	 * isSupportsSubscription also requires the global switch.
	 */
	private boolean deviceSupportsSubscription = true;

	/**
	 * Flag polled by collectSubscriptionItems; initDevice() resets it to false after each device
	 * request.
	 */
	private volatile boolean allSubscriptionAdd = false;
	/**
	 * Requests keyed by exe-id: sendBasicParamInfoRequest puts an entry before writing, and
	 * processBPIReceived removes it when the matching response arrives, so each request is matched
	 * at most once.
	 */
	private Map<String, BasicParamInfoUpdate> basicParamInfoUpdatesWaiting = new ConcurrentHashMap<String, BasicParamInfoUpdate>();
	/**
	 * Marks the thread currently running cleanupParameterSet; isProtected only protects params
	 * when called on that thread.
	 */
	private volatile Thread paramCleanupThread = null;

	/**
	 * collectSubscriptionItems sleeps this long at most once per call.
	 */
	private final int PANEL_OPEN_TIME_INTERVAL = 50; /*sleep interval in milliseconds while collecting subscription items*/
	
	/**
	 * Counter appended to subscription execution IDs; generateSubscriptionExecutionID wraps it
	 * back to zero.
	 */
	private short subscriptionExecutionIDPostfix = 0;
	
	/** 
	 * Constructor
	 * 
	 * @param slotNum Slot number
	 * @param frame parent gear frame
	 */
	public JsonDevice(int slotNum, GearFrame frame){
		// The base constructor runs first; the fetcher needs the slot number and this device to
		// route external-object requests.
		super(slotNum, frame);
		fetcher = new JsonExternalObjectFetcher(slotNum,this);
	}
	
	@Override
	protected BasicParamInfoManager createBasicParamInfoManager()
	{
		// processBPIReceived and processParamDescriptorsReceived only forward data to the manager
		// when it is this JSON type, checked with instanceof.
		return new JsonBasicParamInfoManager(this);
	}
	
	private IJsonSender getaJsonSender()
	{
		// Resolves the channel lazily: when frame is still null it caches getFrame() only if that
		// is a JsonGearFrame. With any other frame the result stays null, so isJsonSender is false
		// and writeJson drops messages.
		if(frameChecked && this.frame==null)
			return null;
		
		if (frame == null) {
			GearFrame gf = getFrame();
			if(gf instanceof JsonGearFrame)
				frame = (JsonGearFrame) gf;
		}
		
		if (frame != null) {
			return frame.getChannel();

		}
		return null;
	}
	
	/**
	 * Every call resets the tracker's update timeout, even when no update matches. The pending
	 * update registered under the exe-id is marked complete with the given flag and returned; null
	 * comes back when nothing is registered under that ID.
	 */
	private SubscriptionUpdate notifySubscriptionExecuted(String subscriptionExecutionID, boolean executed) {
		SubscriptionUtils.logDebugStatement("\n[JsonDevice]notifySubscriptionExecuted for subscriptionExecutionIDPostfix ID: " + subscriptionExecutionID + 
																		" executed: " + executed);
		getSubscriptionTracker().resetSubscriptionUpdateTimeout();
		SubscriptionUpdate update = getSubscriptionTracker().getSubscriptionUpdateByKey(subscriptionExecutionID);
		
		if(update == null) {
			return null;
		} else {
			update.updateComplete(executed);
			return update;
		}
			
	}

	@Override
	public SubscriptionUpdate unsubscribe(SubscriptionOwner subscriber) {
		// After the base class removes the subscriber, the returned changes may be sent as an
		// update-subscriptions message or trigger a full reload.
		SubscriptionUpdate updates = super.unsubscribe(subscriber);
		checkForMinimalWithSubscriptions(updates);
		return updates;
	}

	@Override
	public SubscriptionRequest subscribe(SubscriptionOwner subscriber, boolean block) {
		// A null subscriber returns null before any state changes.
		SubscriptionUtils.logDebugStatement("\t[JsonDevice.subscribe] ========== subscriptions before super.subscribe() " + getSubscriptionTracker().getSubscriptionListAsString());
		
		if(subscriber == null)
			return null;
		
		SubscriptionRequest request = super.subscribe(subscriber, block);
		SubscriptionUpdate update = request.getPrimaryUpdate();
		
		// A message goes out only when the update changes something; an exe-id is attached only
		// when it subscribes new items.
		if(update.hasUpdates())
			sendUpdateSubscriptionsMessage(update);
		//we need to make sure that if we do not have updates, the request still finishes
		if(!update.hasNewSubscriptions()){
			// Completion otherwise waits for a response carrying the exe-id, and
			// sendUpdateSubscriptionsMessage attaches one only for new subscriptions, so a
			// blocking caller would never be released.
			update.updateComplete(true);	
		}
		
		if(block)
			request.waitForComplete();		
		
		return request;
	}
	
	private void checkForMinimalWithSubscriptions(SubscriptionUpdate updates) {
		// Only logs, and only in subscription debug mode.
		if(SubscriptionUtils.isDebugModeEnabled() && updates != null) {
			Collection<SubscriptionItem> items = updates.getUnsubscribeSet();
			SubscriptionUtils.logDebugStatement("\t[JsonDevice.checkForMinimalWithSubscriptions] hasDeviceObservers() " + hasDeviceObservers() + " Items; " + items);
		}
		
		//do not unsubscribe unless we do not have device observers
		if(hasFullDeviceObservers()) {
			// Observers wanting full detail, or a "*" subscription, keep the device at full, so
			// nothing is unsubscribed.
			return;
		}
		
		if(!isSupportsSubscription()){
			//if not subscribing to subscription
			if(isInitialized() && this.detailLevel == DetailLevel.full && getDesiredDetailLevel() == DetailLevel.minimal){
				// refreshAll clears initialized, so the next initDevice() sends a device request
				// at the now-lower desired level, unless deviceReceived is set.
				refreshAll();
			}
		}else if(isInitialized()) {
			// With subscription support the unsubscribe set goes to the device, which also lowers
			// detailLevel when the tracker empties.
			sendUpdateSubscriptionsMessage(updates);
		}
		
		// Only logs; no timer is started here.
		if(minimalEnabled){
			if(!hasDeviceObservers() || !getSubscriptionTracker().hasSubscriptions()) {
				SubscriptionUtils.logDebugStatement("[JsonDevice.checkForMinimalWithSubscriptions]" + "No more observers for device: "+getDeviceName()+" Starting timer to switch to MINIMAL mode");
			}
		}
	}

	@Override
	public void addDeviceObserver(IDeviceObserver observer, boolean generatesValidCache) {
		// Added under the set's lock; the level check below then sees the new observer.
		synchronized (deviceObservers) {
			deviceObservers.add(observer);
		}
		
		// Nothing is sent before initialization, because the first device request already uses the
		// desired level.
		if(!isDetailLevelCorrect() && isInitialized()){
			if(!isSupportsSubscription()){
				// Without subscription support the only way to raise the level is to reload the
				// whole device.
				refreshAll();
			}else if(hasFullDeviceObservers()){
				HashSet<SubscriptionItem> set = new HashSet<SubscriptionItem>();
				// "*" subscribes every param; the update is registered as pending so the tracker
				// can complete it when the response with its exe-id arrives.
				set.add(new SubscriptionItem("*"));
				SubscriptionUpdate update = new SubscriptionUpdate(set, null);
				super.getSubscriptionTracker().addToPendingUpdates(update);
				sendUpdateSubscriptionsMessage(update);
			}
		}
	}

	@Override
	public void removeDeviceObserver(IDeviceObserver observer) {
		synchronized(deviceObservers){
			deviceObservers.remove(observer);
		}

		// The same check as in addDeviceObserver, run after the observer is gone.
		if(!isDetailLevelCorrect() && isInitialized()){
			if(!isSupportsSubscription()){
				refreshAll();
			}else if(!hasFullDeviceObservers()){
				HashSet<SubscriptionItem> set = new HashSet<SubscriptionItem>();
				set.add(new SubscriptionItem("*"));
				// Unsubscribes "*" while re-subscribing the tracker's own items with wildcards
				// optimized, so specific subscriptions survive. Example: with no tracked items the
				// add set is empty and the remove set is {"*"}, so sendUpdateSubscriptionsMessage
				// drops detailLevel to minimal.
				SubscriptionUpdate update = new SubscriptionUpdate(SubscriptionUtils.optimizeWildcards(getSubscriptionTracker().getSubscriptionItems()), set);
				sendUpdateSubscriptionsMessage(update);
			}
		}
	}

	protected boolean hasDeviceObservers(){
		// Read without the lock, so the answer can already be stale while another thread adds or
		// removes.
		return !deviceObservers.isEmpty();
	}
	
	protected String deviceObserversToString(){
		// Produces for example " List of device observers: class A ,class B ," using each
		// observer's class.
		StringBuilder result = new StringBuilder(" List of device observers: ");
		synchronized(deviceObservers) {
			for(Object obs:deviceObservers)
				result.append(obs.getClass()+" ,");
		}
		return result.toString();
	}

	/**
	 * Read without the lock.
	 */
	private int getDeviceObserversCount(){ return deviceObservers.size(); }
	
	private JsonDeviceLink getSerializer() {
		// Always returns the single dLink instance created with the device.
		return dLink;
	}

	@Override
	public void close() {
		// stopDevice only hands the current monitor to dmp.removeDevice; monitor is not cleared,
		// so both calls pass the same object.
		stopDevice();
		super.close();
		stopDevice();
	}

	protected void startDeviceMonitor() {
		// A closed device gets no monitor; otherwise a new monitor is created and registered with
		// dmp.
		if(isClosed())
			return;

		monitor = new DeviceMonitor(this);
		
		if (monitor != null) {
			dmp.addDevice(monitor);
		}
		
	}
	
	protected void stopDevice() {
		// Does nothing when the monitor was never started.
		if(monitor != null) {
			dmp.removeDevice(monitor);
		}
	}
	
	public void addIncomingJsonListener(JsonListenerManager.IJsonListener listener)
	{
		// Listeners are notified on packetProcessorThread through the manager built here.
		if(incomingJson==null)
			incomingJson = new JsonListenerManager(packetProcessorThread);
		
		incomingJson.addParamListener(listener);
	}

	public void removeIncomingJsonListener(JsonListenerManager.IJsonListener listener)
	{
		// Nothing to remove when no listener was ever added.
		if(incomingJson==null)
			return;
		
		incomingJson.removeParamListener(listener);
	}

	public void addOutgoingJsonListener(JsonListenerManager.IJsonListener listener)
	{
		// Outgoing listeners are fired from writeJson after each successful write.
		if(outgoingJson==null)
			outgoingJson = new JsonListenerManager(packetProcessorThread);
		
		outgoingJson.addParamListener(listener);
	}

	public void removeOutgoingJsonListener(JsonListenerManager.IJsonListener listener)
	{
		if(outgoingJson==null)
			return;
		
		outgoingJson.removeParamListener(listener);
	}	
	
	private void setDeviceReceived(Object msgType, final Map<String, Object> jsonMessage){
		
		// Only "device" messages with a map payload count. A missing "detail" is treated as full.
		// Example: desired minimal and payload detail "full" leaves the flag unset. A detail name
		// that is not a DetailLevel constant makes DetailLevel.valueOf throw
		// IllegalArgumentException.
		if(msgType.equals("device")){
			Object payload = jsonMessage.get("payload");
			if(payload instanceof Map){
				String detailLevel = JsonCommunicator.stringFromMap((Map<String, Object>)payload, "detail");
				if(detailLevel == null)
					detailLevel = DetailLevel.full.name();
				if(getDesiredDetailLevel().equals(DetailLevel.valueOf(detailLevel)))
					deviceReceived = true;
			}
		}
	}
	
	public void jsonReceived(final Map<String, Object> jsonMessage)
	{
		// Runs twice for most messages: first on the receiving thread, which stamps
		// lastPacketTime, updates deviceReceived and handles "eo", then again on the queue thread,
		// which repeats those first steps and dispatches.
		if(jsonMessage==null || isClosed())
		   return;
		
		lastPacketTime = System.currentTimeMillis();
		String msgType = JsonChannel.stringFromMap(jsonMessage, "type");
		if(msgType==null)
			return;
		
		setDeviceReceived(msgType, jsonMessage);
		
		// External-object replies are released on the calling thread and never queued, so a fetch
		// result does not wait behind queued messages.
		if("eo".equals(msgType))  {
		    processExternalObject(jsonMessage);
		    return;
		}
		
		// The message map is captured and re-run on the queue thread.
		if(!packetProcessorThread.isInQueueThread()) {
		    packetProcessorThread.invokeLater(new Runnable(){@Override public void run()
			{ jsonReceived(jsonMessage); }});
		    return;
		}
		
		try {
		    boolean goingOffline = false;
		    if(msgType.equals("offline"))
			goingOffline = true;
		    
		    // Any message other than "offline" brings the device back online, but only while its
		    // frame is online.
		    if(!goingOffline)
		    	if(!isOnline() && getFrame().isOnline())
		    		setOnline(true);
		    
		    // Incoming listeners see every queued message, including "offline", before its handler
		    // runs.
		    if(incomingJson!=null)
			incomingJson.fireJsonReceived(jsonMessage);
		    
		    try  {
			if(goingOffline) {
			    setOnline(false);
			    return;
			}
			
			// Unknown types fall through and are ignored; "restart" is accepted with no action.
			// "param"/"params" share one handler told apart by type, and "value"/"multi-value"
			// share one that takes a single map or an array.
			switch (msgType) {
			case "device":
			    processDeviceDescriptor(jsonMessage);
			    return;
			case "restart":
			    return;
			case "param":
				processParamDescriptorsReceived(jsonMessage, msgType);
			    return;
			case "params":
				processParamDescriptorsReceived(jsonMessage, msgType);
			    return;
			case "basic-param-info":
				processBPIReceived(jsonMessage);
			    return;
			case "value":
			    processParamValueUpdate(jsonMessage);
			    return;
			case "multi-value":
			    processParamValueUpdate(jsonMessage);
			    return;
			case "delete-param":
				processDeleteParam(jsonMessage);
			    return;
			case "oidtrap":
				processExternalObjectChanged(jsonMessage);
			    return;
			case "reveal":
			case "hide":
			case "reload":
				processHideRevealReload(jsonMessage, msgType);
			    return;
			case "cmd-response":
				processCommandResponse(jsonMessage);
			    return;
			}
		    } catch(ParameterEncodingException ex) {
			// Encoding errors are printed and swallowed; other runtime exceptions propagate, but
			// the finally block still runs.
			ex.printStackTrace();
		    }
		}finally{
			// The first message handled on the queue thread starts the monitor, whatever its type
			// and even if its handler threw.
			if(!deviceMonitorStarted){
				deviceMonitorStarted = true;
				startDeviceMonitor();
			}
		}
	}

    private void processCommandResponse(final Map<String, Object> jsonMessage) {
	// Nothing happens when the device has no command table.
	CommandTable cTable = getCommands();
	if(cTable!=null) {
	    Map<String, Object> payload = JsonCommunicator.mapFromMap(jsonMessage, "payload");
	    String executionID = JsonCommunicator.stringFromMap(payload, "exe-id");
	    if(executionID!=null) {
		// Removing the waiting command means a second response with the same exe-id is ignored.
		Command cmd = cTable.removeWaitingCommand(executionID);
		if(cmd!=null) {
		    // A response without "success" counts as successful; the raw "response" value goes to
		    // the listener unchanged.
		    boolean success = JsonCommunicator.booleanFromMap(payload, "success", Boolean.TRUE);
		    ICommandResponseListener l = cmd.getListener();
		    if(l!=null) {
			l.responseRecieved(cmd, success, payload.get("response"));
		    }
		}
	    }
	}
    }

    private void processHideRevealReload(final Map<String, Object> jsonMessage, final String msgType) {
	// Maps the message type to a property name; for example "hide" with payload {"id":["a","b"]}
	// fires ElementHide with the two ids as the new value.
	String prop = null;
	if(msgType.equals("reveal"))
		prop = "ElementReveal";
	else if(msgType.equals("hide"))
		prop = "ElementHide";
	else if(msgType.equals("reload"))
		prop = "ElementReload";
	Map<String, Object> payload = JsonCommunicator.mapFromMap(jsonMessage, "payload");
	String[] ids = JsonCommunicator.stringsFromMap(payload, "id");
	// A payload without ids fires nothing.
	if(ids!=null) {
	    notifyPropertyUpdated(false, prop, null, (Object[])ids);
	}
    }

	private void processBPIReceived(final Map<String, Object> jsonMessage) {
		Map<String, Object> payload = JsonCommunicator.mapFromMap(jsonMessage, "payload");
		String basicParamInfoExecutionID = null;
		if(payload != null) {
			// The exe-id is read from the message envelope, not from the payload.
			basicParamInfoExecutionID = JsonCommunicator.stringFromMap(jsonMessage, "exe-id");
			IndexedObjectID parentID = null;
			boolean recursive = false;
			boolean parentBPIInPayload = false;
			// Parent and recursive start from the matching request; removing it means a repeated
			// response falls back to the defaults or to metadata.
			BasicParamInfoUpdate updater = basicParamInfoExecutionID != null ?  basicParamInfoUpdatesWaiting.remove(basicParamInfoExecutionID) : null;
			if(updater != null) {
				parentID = updater.getParent();
				recursive = updater.isRecursive();
			}
			
			Map<String, Object> metadata = JsonCommunicator.mapFromMap(jsonMessage, "metadata");
			if(metadata != null) {
				String overrideParentID = JsonCommunicator.stringFromMap(metadata, "oid", null);
				Integer overrideParentIndex = JsonCommunicator.intFromMap(metadata, "index", null);
				parentBPIInPayload = JsonCommunicator.booleanFromMap(metadata, "parent-in-payload", parentBPIInPayload);
				
				// Metadata overrides the request: oid "*" resets the parent to null, meaning the
				// whole device, and any other oid is combined with the optional index.
				if("*".equals(overrideParentID)) {
					parentID = null;
				} else if(overrideParentID != null) {
					parentID = OIDUtils.getIndexedOID(overrideParentID, overrideParentIndex);
				}
				recursive = JsonCommunicator.booleanFromMap(metadata, "recursive", recursive);
			}
			
			BasicParamInfoManager bpiManager = getBasicParamInfoManager();
			// Only the JSON manager can take the raw payload; with any other manager the message
			// is dropped.
			if (bpiManager instanceof JsonBasicParamInfoManager)
			((JsonBasicParamInfoManager)bpiManager).processBasicParamPayload(parentID, payload, parentBPIInPayload, recursive);		    

		}
	}
	
	private void processParamDescriptorsReceived(final Map<String, Object> jsonMessage, final String msgType) throws ParameterEncodingException  {
		
		ParamTable pTable = getParams();
	
		// Without a param table the message is ignored and no subscription update is completed.
		if(pTable==null)
			return;
		
		boolean anyAdded = false;
		Map<String, Object> payload = JsonCommunicator.mapFromMap(jsonMessage, "payload");
		String subscriptionExecutionID = JsonCommunicator.stringFromMap(jsonMessage, "exe-id");
		BasicParamInfoManager bpim = getBasicParamInfoManager();
		if(payload!=null)
		{
			if(!msgType.equals("param"))
			{
				// For "params" the payload maps each descriptor name to one param object; entries
				// without an "oid" are skipped.
				for(String descriptor:payload.keySet())
				{
					Map<String, Object> paramObj = (Map<String, Object>)
							payload.get(descriptor);
					if(paramObj!=null){
						String paramOid = JsonCommunicator.stringFromMap(paramObj, "oid");
						if(paramOid != null){
							// updateParam is called first, so the short-circuit of || never skips
							// a param once anyAdded is already true.
							anyAdded = updateParam(paramObj, paramOid, pTable) || anyAdded;
						}
					}
				}
				if(bpim!=null && bpim instanceof JsonBasicParamInfoManager)
					((JsonBasicParamInfoManager)bpim).paramMessageReceived(null);
			}
			else
			{
				String oid = JsonCommunicator.stringFromMap(payload, "oid");
				anyAdded = updateParam(payload, oid, pTable);
				if(bpim!=null && bpim instanceof JsonBasicParamInfoManager) {
					// The "_d_" prefix is stripped before the manager is told, as updateParam does
					// for the lookup.
					if(oid!=null && oid.startsWith("_d_"))
						oid = oid.substring("_d_".length());
					((JsonBasicParamInfoManager)bpim).paramMessageReceived(OIDUtils.getFrom(oid));
				}
			}
		}
		
		// Runs even when the payload was null, so a matching subscription update still completes.
		SubscriptionUpdate update = notifySubscriptionExecuted(subscriptionExecutionID, true);
		
		if(anyAdded)
		{
			//the updater might try to mark updater for completion, but not all params are necessarily added yet
			//so make sure that we have cleaned up alarm statuses properly before marking complete
			updateAlarmStatus();
			// Listeners whose observers want full detail are told only when an update matched; the
			// observer array is copied under the lock so callbacks run without holding it.
			if(isSupportsSubscription() && update != null){
				Object[] observersCopy;
				synchronized(deviceObservers) {
					observersCopy = deviceObservers.toArray();
				}
				for(final Object obj:observersCopy){
					if(obj instanceof IDeviceObserver 
							&& obj instanceof DeviceListener
							&& ((IDeviceObserver)obj).getMinimumDetailLevel() == DetailLevel.full){
						((DeviceListener) obj).deviceChanged(this);
					}
				}
			}
			// ParamsAdded is fired as a change from false to true only for messages that carried
			// an exe-id.
			if(subscriptionExecutionID != null && !subscriptionExecutionID.isEmpty())
				notifyPropertyUpdated(false, "ParamsAdded", Boolean.FALSE, Boolean.TRUE);
		}
	}

    private void processDeleteParam(final Map<String, Object> jsonMessage) {
	Map<String, Object> payload = JsonCommunicator.mapFromMap(jsonMessage, "payload");
	String oid = JsonCommunicator.stringFromMap(payload, "oid");
	// Unknown oids are ignored.
	Param<?> p = locateParam(OIDUtils.getFrom(oid));
	if(p!=null) {
	    Integer index = JsonCommunicator.intFromMap(payload, "index", null);
	    // The param is closed only when the payload carries a non-negative "index"; without one
	    // nothing is removed.
	    if(index!=null && index.intValue()>=0)
		p.close();
	}
    }

    private void processParamValueUpdate(final Map<String, Object> jsonMessage)
	    throws ParameterEncodingException {
	
	Object payloadObj = jsonMessage.get("payload");
	// A single map is wrapped in a one-element array so "value" and "multi-value" go through the
	// same loop.
	if(payloadObj instanceof Map)
	    payloadObj = new Object[]  { payloadObj };
	
	if(payloadObj instanceof Object[]) {
	    for(Object obj:(Object[])payloadObj) {
		if(obj instanceof Map<?, ?>) {
		    @SuppressWarnings("unchecked")
		    Map<String, Object> payload = (Map<String, Object>)obj;
		    String oid = JsonCommunicator.stringFromMap(payload, "oid");
		    Param<?> p = locateParam(OIDUtils.getFrom(oid));
		    
		    // Entries that are not maps, or whose oid matches no param, are skipped.
		    if(p!=null) {
			Integer index = JsonCommunicator.intFromMap(payload, "index", null);
			// A non-negative index sets one element; a missing or negative one replaces the whole
			// value. Both use Report as the update type.
			if(index!=null && index.intValue()>=0)
			    p.setValue(this, payload.get("value"), index.intValue(), 
				    Param.UpdateType.Report);
			else
			    p.setValue(this, payload.get("value"), Param.UpdateType.Report);
		    }
		}
	    }
	}
    }

    private void processExternalObjectChanged(final Map<String, Object> jsonMessage) {
	Object payload = jsonMessage.get("payload");
	
	// "id" is cast to Integer, so any other numeric type throws ClassCastException.
	if(payload instanceof Map && ((Map<?, ?>)payload).containsKey("id")) {
	    int id = ((Integer)((Map<?, ?>)payload).get("id")).intValue();
	    ExternalObject eo = null;
	    try {
		// A failed lookup is printed and eo stays null, so the message has no effect.
		eo = getExternalObject(id);
	    } catch (ExternalObjectException e) {
		e.printStackTrace();
	    }
	    
	    if(((Map<?, ?>)payload).containsKey("base64")) {
		String encodedBytes = JsonCommunicator.stringFromMap((Map<String, Object>)payload, "base64");
		if(encodedBytes!=null) {
		    if(encodedBytes.toLowerCase().startsWith("b64://"))
			encodedBytes = encodedBytes.substring(6);
		    byte[] bytes = Base64.base64ToByteArray(encodedBytes);
		    if(eo!=null) {
			// The decoded bytes replace the object content from offset 0 before listeners are
			// told.
			eo.setBytes(bytes, 0);
			eo.notifyExternalObjectChange();
		    }
		}
	    } else {
		if(eo!=null) {
		    // Without inline bytes, an object that has listeners is fetched again; one without
		    // listeners is only marked invalid.
		    if(eo.hasListeners()) {
			eo.revalidate(this);
		    } else {
			eo.invalidate();
		    }
		}
	    }
	}
    }

    private void processDeviceDescriptor(final Map<String, Object> jsonMessage) throws ParameterEncodingException {
	Object payload = jsonMessage.get("payload");
	// Non-map payloads are ignored.
	if(payload instanceof Map) {			
	    if(jsonPerformanceDeviceInitTestingEnabled){
		logger.info("Starting init device "+getDeviceInitLogMessage());
	    }
	    initDevice((Map<String, Object>)payload);
	    if(jsonPerformanceDeviceInitTestingEnabled){
		logger.info("Finished init device "+getDeviceInitLogMessage());
	    }
	}
    }

    private void processExternalObject(Map<String, Object> jsonMessage) {
	// Incoming listeners are told only when the fetcher accepted the reply.
	if(fetcher.releaseExternalObject(jsonMessage)) {
	    // fire a message saying that the external object was fetched
	    if(incomingJson!=null) {
		incomingJson.fireJsonReceived(jsonMessage);
	    }
	}
    }

	private boolean updateParam(Map<String, Object> payload, String oid,
			ParamTable paramTable) throws ParameterEncodingException {
	
		// The "_d_" prefix is stripped so the lookup uses the plain oid.
		if(oid != null && oid.startsWith("_d_"))
			oid = oid.substring("_d_".length());
		
		Param<?> p = paramTable.get(OIDUtils.getFrom(oid));
		
		// deserialize a new param when none exists or the link reports that the existing one needs it
		if(p == null || dLink.updateParam(p, this, payload) == 1) {
			// dLink.updateParam runs only for an existing param, because || short-circuits when p
			// is null.
			Param<?> newParam = dLink.deserializeParam(this,payload,null,fetcher,null);
			if(newParam != null) {
				// remove alarm from device if param already exist
				registerAlarmParam(p, false);
				// Returns true only when no param existed before and a new one was deserialized;
				// replacements and in-place updates return false.
				if(p == null) {
					return true;
				} else{
					p.paramReplaced(newParam);				
				}
			}
		}
		return false;
	}
	
	/**
	 * @param oid
	 *            Holds the OID string which we are looking for. Could be either
	 *            an OID number (whole digits), or an OID (dot seperated digits
	 *            or letters.)
	 * @return - returns the BasicParamInfo belongs to the the parm with the
	 *         oid.If the oid not exist in the param table returns null.
	 */
	private BasicParamInfo findBasicParamInfoFromParamTable(String oid) {
		// Linear scan of the table's key set comparing string forms, ignoring case for numeric
		// oids and exactly otherwise; null when nothing matches.
		boolean isOidNumeric = OIDUtils.isNumericOid(oid);

		Set<ObjectID> pTableOids = getParams().getKeySet();

		if (isOidNumeric) // An int OID search.
		{
			for (ObjectID paramOid : pTableOids) {
				if (paramOid.toString().equalsIgnoreCase(oid))
					return getParams().get(paramOid).getBasicParamInfo();
			}
		} else // A dot seperated OID search.
		{
			for (ObjectID paramOid : pTableOids) {
				if (paramOid.toString().equals(oid))
					return getParams().get(paramOid).getBasicParamInfo();
			}
		}
		return null; // Can not find OID.
	}
	
	private boolean hasFullDeviceObservers(){
		// The observer scan holds the set's lock.
		if(hasDeviceObservers()){
			synchronized(deviceObservers){
				for(IDeviceObserver observer: deviceObservers){
					if(observer.getMinimumDetailLevel() == DetailLevel.full)
						return true;
					// An observer that wants subscription detail on a device that cannot subscribe
					// needs full detail instead.
					if(observer.getMinimumDetailLevel() == DetailLevel.subscription
							&& !isSupportsSubscription()){
						return true;
					}
				}
			}
		}
		// A "*" subscription in the tracker also forces full detail.
		if(SubscriptionUtils.getStarItem(getSubscriptionTracker().getSubscriptionItems()) != null)
			return true;
		return false;
	}

	public DetailLevel getDetailLevel(){
		return detailLevel;
	}
	
	private DetailLevel getDesiredDetailLevel() {		
		
		// Order decides: full observers win, then subscriptions when supported, then subscriptions
		// without support, which need full. Example: no observers, one subscription, no
		// subscription support gives full. With minimal mode off the result is always full.
		if (minimalEnabled)
		{
			if (hasFullDeviceObservers()) {
				return DetailLevel.full;
			}
			
			if(isSupportsSubscription() && getSubscriptionTracker().hasSubscriptions())
				return DetailLevel.subscription;
			
			if(getSubscriptionTracker().hasSubscriptions())
				return DetailLevel.full;
			
			return DetailLevel.minimal;
		}
			
		return DetailLevel.full;
	}

	@Override
	public String getStatusText() {
		// In subscription debug mode the level is appended, plus the subscribed params when at
		// subscription level.
		if(SubscriptionUtils.isDebugModeEnabled()){
			if(detailLevel == DetailLevel.subscription)
				return super.getStatusText() + ": "+  detailLevel + " : " + getSubscriptionTracker().getSubscriptionParametersList();
			return super.getStatusText() + ": "+  detailLevel;
		}
		return super.getStatusText();
	}
	
	private void sendDeviceRequest() {
		try {
			Collection<String> subscriptionList = null;
			DetailLevel desiredLevel = getDesiredDetailLevel();
			
			// Only the subscription level sends a param list; the request then looks like
			// {"type":"device-request","slot":n,"payload":{"detail":"subscription","subscription":[...]}}.
			if(desiredLevel == DetailLevel.subscription)
				subscriptionList = getSubscriptionTracker().getSubscriptionParametersList();
			
			Map<String, Object> payload = new HashMap<String, Object>();
			payload.put("detail", desiredLevel.name());
			if(subscriptionList != null)			
				payload.put("subscription", subscriptionList.toArray());
			
			SubscriptionUtils.logDebugStatement("[JsonDevice]Sending deviceRequest in  "+desiredLevel +"  mode............ for device: "+getDeviceName());
			Map<String, Object> output = new HashMap<String, Object>();
			output.put("type", "device-request");
			output.put("payload", payload);
			output.put("slot", getSlot());
	
			writeJson(output);
		} catch (Exception ex) {
			IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
			if(bugInfo!=null) {
				bugInfo.reportException(null, null,  "Exception initializing device", ex);
			}
			setOnline(false);			
		}		
	}

	public synchronized String generateSubscriptionExecutionID() {
		// Synchronized so concurrent callers never share a counter value. IDs look like "millis:n"
		// with n from 0 to 1000: at 1000 the next call sees 1001 and wraps to 0.
		if(subscriptionExecutionIDPostfix>1000)
			subscriptionExecutionIDPostfix = 0;
		return System.currentTimeMillis()+":"+(subscriptionExecutionIDPostfix++);
	}
	
	public void sendBasicParamInfoRequest(BasicParamInfoUpdate update, IndexedObjectID parent, boolean recursive) {
		try {
			Map<String, Object> payload = new HashMap<String, Object>();
			// A null parent asks for "*", meaning the whole device.
			if(parent!=null)
				payload.put("oid", parent.toString());
			else
				payload.put("oid", "*");
			payload.put("recursive", recursive);
			
			SubscriptionUtils.logDebugStatement("[JsonDevice] sending MSG_TYPE_BASIC_PARAM_INFO_REQUEST message for device: "+getDeviceName());
			Map<String, Object> output = new HashMap<String, Object>();
			output.put("type", "basic-param-info-request");
			output.put("slot", getSlot());
			output.put("payload", payload);
			
			// The request is registered under its exe-id before it is written, so a reply that
			// arrives at once still finds it.
			update.markSent();
			output.put("exe-id", update.getExeID());
			basicParamInfoUpdatesWaiting.put(update.getExeID(), update);
			
			writeJson(output);
		} catch (Exception ex) {
			IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
			if (bugInfo != null)
				bugInfo.reportException(null, null,
						"Exception sending basic param info request", ex);
			// Failures are reported and the device goes offline.
			setOnline(false);
		}
	}
	
	private void sendUpdateSubscriptionsMessage(SubscriptionUpdate updates) {
		
		// Null is ignored, so callers can pass unsubscribe results directly.
		if(updates == null)
			return;
		
		Collection<SubscriptionItem> itemsToAdd = updates.getSubscribeSet();
		Collection<SubscriptionItem> itemsToRemove = updates.getUnsubscribeSet();
		//after updating the tracker, update the detail level
		
		if(hasFullDeviceObservers()){
			// Already at full, no message is needed; the update completes at once so a waiting
			// subscriber is released.
			if(detailLevel == DetailLevel.full){
				updates.updateComplete(true);
				return;
			}
			detailLevel = DetailLevel.full;
		}else if(itemsToAdd != null && !itemsToAdd.isEmpty()){
			// New items mean subscription level; removals that empty the tracker mean minimal. The
			// level changes before the empty-check below, so it can change even when nothing is
			// sent.
			detailLevel = DetailLevel.subscription;
		}else if(itemsToRemove != null && !itemsToRemove.isEmpty() && getSubscriptionTracker().getSubscriptionItems(true).isEmpty()){
			detailLevel = DetailLevel.minimal;
		}
		
		// Returns without completing the update; subscribe completes such updates itself.
		if((itemsToAdd == null || itemsToAdd.isEmpty()) && (itemsToRemove == null || itemsToRemove.isEmpty())){
			SubscriptionUtils.logDebugStatement("[JsonDevice] UpdateSubscription message can not be sent when there is nothing to subscribe or unsubscribe from");
			return;
		}
		
		SubscriptionUtils.logDebugStatement("[JsonDevice] Composing a message to update-subscription with \n\tsubscribe: " + itemsToAdd + "\n\tand unsubscribe: "+ itemsToRemove);
	
		//serialize concurrent subscription update messages on the same update
		synchronized (updates) {
			
			try {
				Map<String, Object> payload = new HashMap<String, Object>();
				String[] oids;
				int i = 0;
				Map<String, Object> output = new HashMap<String, Object>();
				// fill in the subscription key and value
				if(itemsToAdd != null && !itemsToAdd.isEmpty()){
					oids = new String[itemsToAdd.size()];
					for(SubscriptionItem item: itemsToAdd){
						oids[i] = item.getOid();
						i++;
					}
					payload.put("subscribe", oids);							
				}
				// fill in the unsubscription key and value
				if(itemsToRemove != null && !itemsToRemove.isEmpty()){
					oids = new String[itemsToRemove.size()];
					i = 0;
					for(SubscriptionItem item: itemsToRemove){
						oids[i] = item.getOid();
						i++;
					}
					payload.put("unsubscribe", oids);
				}
				
				output.put("type", "update-subscriptions");
				output.put("payload", payload);
				output.put("slot", getSlot());
				// Only messages that subscribe carry the exe-id, so only they can be completed
				// through notifySubscriptionExecuted when the params reply arrives.
				if(itemsToAdd != null && !itemsToAdd.isEmpty())
					output.put("exe-id", updates.getExeID());
				
				writeJson(output);
				
			} catch (Exception ex) {
				IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
				if(bugInfo!=null) {
					bugInfo.reportException(null, null,  "Exception initializing device", ex);
				}
				// A write failure takes the device offline.
				setOnline(false);			
			}
		}
	}
	
	@Override
	public synchronized void initDevice()
	{
		// Without a JSON channel nothing is sent, and the next call tries again.
		if(!isJsonSender())
			return;
		collectSubscriptionItems();
		
		// A request goes out only while neither initialized nor holding a matching descriptor; the
		// flag is then reset so the next call waits in collectSubscriptionItems again.
		if(!(isInitialized() || deviceReceived)){
			sendDeviceRequest();
			allSubscriptionAdd = false;
		}
	}
	
	public void initDevice(Map<String, Object> initializationData) throws ParameterEncodingException
	{
		// Recreated when missing, since the descriptor can bring external-object references.
		if(fetcher==null)
			fetcher = new JsonExternalObjectFetcher(getSlot(), this);
		
		// A descriptor without "subscriptions" marks the device as unable to subscribe.
		deviceSupportsSubscription = JsonCommunicator.booleanFromMap(initializationData, "subscriptions", false);
		SubscriptionUtils.logDebugStatement("\tdevice "+ this.getDeviceName() +" in "+this.getSlotName() +(deviceSupportsSubscription ? " supports subscription" : "device does not supports subscription"));
						
		String detailLevel = JsonCommunicator.stringFromMap(initializationData, "detail");
		// A descriptor without "detail" means the device has no minimal mode and is handled as
		// full.
		noMinimalSupport = (detailLevel == null);
		if(noMinimalSupport){
			detailLevel = DetailLevel.full.toString();
		}else{ //check whether the minimal/full order is correct
			// A minimal reply when full is wanted is never processed; both branches return and
			// only the log differs.
			if(getDesiredDetailLevel() == DetailLevel.full && detailLevel.equals(DetailLevel.minimal.name())){
				logger.warn("Expected \"full\" detail level but received \"minimal\" load in response.");
				if (initialized) {
					logger.warn("Device already initialized, ignoring the response ...");

					return;
				}
				logger.error("Device is not initialized, the \"minimal\" message will not be processed");				
				return;
			}else if(getDesiredDetailLevel() == DetailLevel.minimal && detailLevel.equals(DetailLevel.full.name())){
				logger.info("Expected \"minimal\" detail level but received \"full\" load in response. Processing the message.");
			}else if(getDesiredDetailLevel() == DetailLevel.subscription && detailLevel.equals(DetailLevel.minimal.name())){
				// A minimal reply while subscriptions are wanted drops every subscription before
				// the descriptor is applied.
				clearAllSubscriptions();
			}
		}
		// Cleared before init, so a later refreshAll or device request is no longer blocked by
		// this reply.
		deviceReceived = false;
		this.initialized = dLink.initDevice(this, initializationData);
		// Cache the minimal parameter set in the subscription tracker.
		if(this.initialized){
			// The minimal param set is cached only after a successful init; detailLevel below is
			// set either way.
			getSubscriptionTracker().cacheMinimalSet(getParams());
		}
		this.detailLevel = DetailLevel.valueOf(detailLevel);
		
		super.doInitDevice();
	}

	protected void clearAllSubscriptions(){
		// The subscription manager is cleared before the tracker.
		getSubscriptionManager().clearAll();
		getSubscriptionTracker().clearAllSubscriptions();
	}
	
	@Override
	public boolean rebuildParameter(ObjectID oid)
	{
		// Always reports success without doing any work.
		return true;
	}
	
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
		// All three overloads hand the request to the fetcher, which answers through "eo"
		// messages.
		return fetcher.getExternalObject(oid, storeInCache, forceRefresh);
	}

	@Override
	public ExternalObject getExternalObject(int oid)
			throws ExternalObjectException {
		return fetcher.getExternalObject(oid);
	}

	@Override
	public ExternalObject getExternalObject(int oid,
			boolean storeInCache) throws ExternalObjectException {
		return fetcher.getExternalObject(oid, storeInCache);
	}

	@Override
	public void reboot() throws IOException {
	    // Unlike commands, the restart request is written at once instead of being queued.
	    if(!isJsonSender()) {
		throw new IOException("Unable to locate JSON channel");
	    }
	    
	    writeJson(dLink.createMessage(getSlot(), "restart-request"));
	}

	private boolean isDetailLevelCorrect(){
		// With minimal mode off only full is correct.
		if (!minimalEnabled) {
			if (detailLevel == DetailLevel.full) {
				return true;
			} else {
				return false;
			}
		}
		
		boolean correct = false;
		
		// A device without minimal support is never switched, so any level is accepted.
		if(noMinimalSupport)
			return true;
		
		DetailLevel desiredLevel = getDesiredDetailLevel();
		
		// Full observers or a "*" subscription force full; otherwise a non-empty subscription list
		// on a capable device means subscription. A null detailLevel never matches, so the result
		// is false before the first descriptor.
		if(hasFullDeviceObservers() || SubscriptionUtils.getStarItem(getSubscriptionTracker().getSubscriptionItems()) != null){
			desiredLevel = DetailLevel.full;
		}else{
			if(isSupportsSubscription() ){
				Collection<String> subscriptionList = getSubscriptionTracker().getSubscriptionParametersList();
				if(subscriptionList != null && !subscriptionList.isEmpty()){
					desiredLevel = DetailLevel.subscription;
				}
			}
		}
		
		correct = desiredLevel.equals(detailLevel);
		
		return correct;
	}
	
	@Override
	public void refreshAll() {
		// Ignored while a matching descriptor is pending, so it cannot undo that reply.
		if(deviceReceived)
			return;
		if(this.getBasicParamInfoManager() != null){
			this.getBasicParamInfoManager().invalidateCache();
		}
		
		// Clearing initialized makes the next initDevice() send a new device request and stops
		// serviceDevice until then.
		initialized = false;
		DeviceMonitor dm = monitor;
		if(dm!=null) {
			dm.notifyServiceNeeded();
		}
		notifyDeviceChanged();
	}

	public boolean isBuilding() {
			// True when any observer is still building; tickOnline skips cleanup while true.
			if(hasDeviceObservers()){
				synchronized(deviceObservers){
					for(IDeviceObserver observer: deviceObservers){
					 if(observer.isBuilding())
					   return true;
					}
				}
			}
		return false;
	}	
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	protected void setMultiSetEnabled(boolean value) {
		this.multiSetEnabled = value;
	}

	@Override
	protected boolean isMultiSetEnabled() {
		return multiSetEnabled;
	}

	@Override
	protected boolean reallyExecuteCommand(Command c) {
		// The reboot command is refused while reboot is disabled.
		if( ULTRITOUCH_DEVICE_REBOOT_COMMAND.equals(c.getCommandID().toString()) && isRebootDisabled())
			return false;
		
		JsonDeviceLink serializer = getSerializer();
		
		if(serializer == null)
			return false;

		CommandTable ct = getCommands();
		// Registering the command lets processCommandResponse match its exe-id later.
		if(ct!=null)
			getCommands().registerCommand(c);
				
		// The command is queued, not written; serviceDevice sends it after the monitor is
		// notified.
		changes.putOutgoingMessage(
				serializer.createMessage(getSlot(),
						"cmd-exe", 
						serializer.serializeCommandExecution(c)));
		
		DeviceMonitor dm = monitor;
		if(dm!=null)
			dm.notifyServiceNeeded();
		
		return true;
	}
	
	@Override
	public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException {
		// With multi-set off, the base class handles the request.
		if(!isMultiSetEnabled()) {
			return super.execute(multiSet);
		}
		boolean ret = true;
		JsonDeviceLink serializer = getSerializer();
		if(multiSet==null || serializer==null)
			return false;
		
		MultiSetRequest.SetRequest[] requests = multiSet.getSetRequests();
		if(requests==null)
			return ret;
		
		Collection<Map<String, Object>> setRequests = new ArrayList<Map<String, Object>>(requests.length);
		// Requests with a null oid are skipped silently; an unknown param makes the result false
		// without marking the request.
		for(MultiSetRequest.SetRequest req:requests) {
			ObjectID oid = req.getOid();
			if(oid!=null) {
				Param<?> p = getParam(oid);
				if(p!=null) {
					try {
						Integer reqIndex = req.getIndex();
						if(reqIndex!=null) {
							// An index sends one element; otherwise the whole value. Each success
							// is marked executed.
							setRequests.add(getSerializer().serializeParamElement(p, reqIndex.intValue(), req.getNewValue()));
							req.setExecuted(true);
						} else {
							setRequests.add(getSerializer().serializeParamValue(p, req.getNewValue()));
							req.setExecuted(true);
						}
					} catch (ParameterEncodingException e) {
						// An encoding failure is stored on the request and the remaining requests
						// still go out.
						ret = false;
						req.setException(e);
						req.setExecuted(false);
					}
				} else {
					ret = false;
				}
			}
		}
		
		// All serialized requests travel in one queued "multi-value" message, sent even if the
		// list is empty; the result is false if any request failed.
		changes.putOutgoingMessage(serializer.createMessage(getSlot(), "multi-value", setRequests.toArray()));
		DeviceMonitor dm = monitor;
		if(dm!=null)
			dm.notifyServiceNeeded();
		return ret;
	}
	
	
	@Override
	public void requestParamChange(Param<?> param, Object newValue) {
		// A read-only device resets the param instead of queuing the change.
		if(isReadOnly()) {
			resetParam(param);
			return;
		}
		try {
			// INDEX_ENTIRE_ARRAY tells serviceDevice to serialize the whole value rather than one
			// element.
			changes.put(param.getOid(), JsonParamChangeQueue.JsonParamChangeRequest.INDEX_ENTIRE_ARRAY, param.toSimpleArray(newValue));
			DeviceMonitor dm = monitor;
			if(dm!=null)
				dm.notifyServiceNeeded();
		} catch (ParameterEncodingException e) {
			// A value that cannot be encoded resets the param.
			resetParam(param);		}
	}

	@Override
	public void requestParamChange(Param<?> param, int index, Object newValue) {
		if(isReadOnly()) {
			resetParam(param, index);
			return;
		}
		try {
			// Same flow as the whole-value version, queued for a single element.
			changes.put(param.getOid(), index, param.toSimpleObject(newValue));
			DeviceMonitor dm = monitor;
			if(dm!=null)
				dm.notifyServiceNeeded();
		} catch (ParameterEncodingException e) {
			resetParam(param, index);
		}
	}

	@Override
	public boolean isDelayedCleanup() {
		// Always reports cleanup as delayed.
		return true;
	}
	
	@Override
	public boolean tickOnline()
	{
		if(isOnline())
			{
			  // Cleanup waits until the device is initialized and no observer is building; params
			  // are pruned only when the subscription manager reports a cleanup.
			  if(isInitialized() && !isBuilding()){
				  getSubscriptionTracker().cleanupPendingUpdates(false);
				  
				  if(getSubscriptionManager().cleanup()) {
					cleanupParameterSet();
				  }
			  } 
			  int deviceTimeout = getDeviceTimeout();
			  if(deviceTimeout>0) {
				  // Example: timeout 30000 with the last packet 31000 ms ago checks
				  // isLongRead(15000); if no long read is running the device goes offline, is
				  // marked for reload and listeners are told.
				  if(System.currentTimeMillis()-lastPacketTime>deviceTimeout)
					  {
						if(!isLongRead(deviceTimeout/2)) {
							setOnline(false);
							refreshAll();
							notifyStatusChanged();
						}
					  }
			  }
			}
		
		return isOnline();
	}

	public boolean isSubscribed(IndexedObjectID indexedOID) {
		// Answers from the tracker's subscriptions only.
		SubscriptionTracker tracker = getSubscriptionTracker();
		return tracker.isSubscribed(indexedOID);
	}

	@Override
	public boolean isProtected(Param<?> p) {
		// Protection applies only on the cleanup thread to open params of an open device;
		// everywhere else this returns false.
		if(!isClosed() && p!=null && paramCleanupThread==Thread.currentThread() && !p.isClosed()) {
			SubscriptionTracker tracker = getSubscriptionTracker();
			if(tracker.isSubscribed(p)) 
				return true;
			return super.isProtected(p);
		}
		return false;
	}

	protected void cleanupParameterSet() {
		
		// Cleanup runs only in subscription or minimal mode on an initialized device that supports
		// subscriptions.
		if(getDetailLevel()==DetailLevel.full || !isInitialized() || !isSupportsSubscription())
			return;
		
		try {
			// Marks this thread so isProtected applies its checks during this pass.
			paramCleanupThread = Thread.currentThread();
			ParamTable params = getParams();
			if(params!=null){
				
				SubscriptionUtils.logDebugStatement(" [Device] Cleaning-up Subscription List (Before Cleanup):  ParamTable Size: "+	
						params.getKeySet().size());
				
				Set<Param<?>> paramsToClose = new HashSet<Param<?>>();
				Set<BasicParamInfo> topLevelParamsToRemember = new HashSet<BasicParamInfo>();
				for(Iterator<Param<?>> iter = params.iterator();iter.hasNext();) 
				{
					Param<?> p = iter.next();
					
					if(!isProtected(p) && !p.isClosed()){
						Param<?> struct = ParamStruct.getStructure(p);
						ISubParamParent parent = ParamStruct.getSubParamParent(p);
						ParamOwner owner = p.getParamOwner();
						BasicParamInfo bpi;
						// For arrays with an owner a fresh info is built that carries the element
						// count; otherwise the param's own info is kept.
						if(p.getElementCount() >0 && owner != null)
							bpi = owner.getBasicParamInfoManager().createBasicParamInfo(
									p.getOid(),
									p.getName(),
									p.getType(),
									p.getElementCount());
						else
							bpi = p.getBasicParamInfo();
						
						// Only params outside a structure are remembered.
						if(struct == null || parent == null)
							topLevelParamsToRemember.add(bpi);
						
						paramsToClose.add(p);
					}					
				}
				
				if(!paramsToClose.isEmpty()){
					for(Param<?> p : paramsToClose){
						// Protection is checked again under the tracker lock, because a
						// subscription may arrive between collecting and closing.
						synchronized (getSubscriptionTracker()) {
							if(!isProtected(p) && !p.isClosed()){
								p.close();								
							}
						}
					}
					// The table is compacted only when something was closed.
					getParams().compact();
				}
				
				// Remembered top-level infos are stored back with putBasicParamInfo when the
				// manager is dynamic.
				if(getBasicParamInfoManager() instanceof DynamicBasicParamInfoManager){
					for(BasicParamInfo bpi : topLevelParamsToRemember){
						((DynamicBasicParamInfoManager)getBasicParamInfoManager()).putBasicParamInfo(bpi, null);
					}
				}
				
				SubscriptionUtils.logDebugStatement(" [Device] Cleaning-up Subscription List (After Cleanup):  ParamTable Size: "+
						params.getKeySet().size());
			}
			
		} finally {
			// Cleared even on failure, so isProtected returns false again.
			paramCleanupThread = null;
		}
	}

	@Override
	public boolean serviceDevice() {
		
		// Nothing is sent before initialization or while offline.
		if(!isInitialized()) {
			return false;
		}
		
		if(!isOnline()) {
			return false;
		}
		
		// Each service call also runs the online and timeout check.
		tickOnline();
		
		try {
		    if(!isJsonSender()) {
		    	return false;
		    }
		    
			// Takes at most one queued item per call.
			Object outgoing = changes.get(20);
			if(outgoing instanceof JsonParamChangeQueue.JsonParamChangeRequest) {
			    JsonParamChangeQueue.JsonParamChangeRequest pv = (JsonParamChangeQueue.JsonParamChangeRequest)outgoing;
			    Param<?> p = locateParam(pv.getOid()); 
			    
			    // A change for a param that no longer exists is dropped, but the call still
			    // reports work done.
			    if(p!=null) {
				Map<String, Object> sendValue = null;
				if(pv.getIndex()==JsonParamChangeQueue.JsonParamChangeRequest.INDEX_ENTIRE_ARRAY) {
				    sendValue = dLink.serializeParamValue(p, pv.getValue());
				} else {
				    sendValue = dLink.serializeParamElement(p, pv.getIndex(), pv.getValue());
				}
				
				Map<String, Object> output = dLink.createMessage(getSlot(), "value", sendValue);
				writeJson(output);
			    } 
			    
			    // True means an item was consumed; an empty queue reaches the false at the end.
			    return true;
			} else if(outgoing instanceof Map<?, ?>) {
				// Ready-made messages from commands and multi-sets are written as they are.
				writeJson((Map<String, Object>)outgoing);
				return true;
			}
			
		} 
		catch (Exception ex) {
			IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
			if(bugInfo!=null) {
				bugInfo.reportException(null, null,  "Exception sending parameter change", ex);
			}
			// Any failure is reported and the device is marked for reload.
			refreshAll();
		}
		return false;
	}

	public boolean isJsonSender() {
		// True only when a JSON frame with a channel can be found.
		if(getaJsonSender()!=null)
			return true;
		
		return false;
	}
	@Override
	public void writeJson(Map<String, Object> object) throws IOException
	{
		// Without a channel the message is dropped silently.
		IJsonSender sender = getaJsonSender();
		
		if(sender!=null)
		{
			sender.writeJson(object);
			// Outgoing listeners are told only after the channel accepted the write; if it throws
			// they are not called.
			if(outgoingJson!=null)
				outgoingJson.fireJsonReceived(object);
		}
	}
	
	@Override
	public void setOnline(boolean online){
		// Going offline clears deviceReceived so the next initDevice() requests the device again.
		if(!online)
			deviceReceived = false;
		super.setOnline(online);
	}
	@Override
	public boolean isLongRead(int timeout)
	{
		IJsonSender sender = getaJsonSender();
		// Without a channel no long read is reported, so the timeout in tickOnline applies.
		if(sender!=null)
			return sender.isLongRead(timeout);
		return false;
	}

	public Constraint deserializeConstraint(int paramType, Map<String, Object> oConstraint) {
		// Delegates to dLink using the param type to build the constraint.
		return dLink.deserializeConstraint(paramType, oConstraint);
	}
	
	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dType, int precision) {
		String external = extObj.getContentString();

		Constraint con = null;
		// Binary constraints go through the OgpDevice decoder; all others are parsed as JSON text
		// first.
		if(extObj.getObjectType() == CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT_BINARY_INTERNAL_ONLY){
			ConstraintMonitor.ConstraintFetchResult conret = OgpDevice.deserializeConstraint(extObj, dType, precision);
			con = conret.getConstraint();
		}else{
			Map<String, Object> oConstraint = JsonParserUtils.getDefault().jsonToMap(external);
			con = deserializeConstraint(dType, oConstraint);
		}
		
		// Abstract constraints keep a link to their source object; the result wraps the constraint
		// even when it is null.
		if(con!= null && con instanceof AbstractConstraint)
			((AbstractConstraint)con).setExternalObject(extObj);
		
		return new ConstraintMonitor.ConstraintFetchResult(con, extObj);
	}

	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID, int dType, int precision) {
		try {
			// A failed fetch is printed and null is returned.
			ExternalObject extObj = this.getExternalObject(eoID.intValue());
			
			return this.loadExternalConstraint(extObj, dType, precision);
			
		} catch (ExternalObjectException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	//For logging purpose
	private String getDeviceInitLogMessage(){
		   // The port comes from the cached frame, or from getFrame() when that is a
		   // JsonGearFrame; IP, port, slot and time are passed in that order to the logger's
		   // formatter.
		   String port = null;
		   String slot = getSlotName();
		   if(frame != null){
			   port = frame.getPort()+"";
		   }else{
			   GearFrame gf = getFrame();
			   if(gf instanceof JsonGearFrame)
				   port = ((JsonGearFrame)gf).getPort()+"";
		   }		   		   
		   String currentTime = JsonDeviceLogger.getCurrentTime();
		   String IPAddress = getDeviceIPAddress();
		   String[] params = {IPAddress, port, slot, currentTime};
		   return JsonDeviceLogger.getLog(params);
		}
	
	/**
	 * 
	 * @return - true if we can supports subscription to the device, 
	 * false if we can not subscribe to this device.
	 */
	@Override
	public boolean isSupportsSubscription(){
		// The global switch overrides whatever the device reported.
		if(SubscriptionUtils.isSubscriptionSupportEnabled())
			return deviceSupportsSubscription;
		return false;
	}
	
	private void collectSubscriptionItems() {
		// Sleeps once and then sets the flag, so a call waits 50 ms at most when the flag is false
		// and not at all when true; an interrupted sleep returns early and leaves the flag false.
		while(!allSubscriptionAdd){
			try{
				Thread.sleep(PANEL_OPEN_TIME_INTERVAL);
			}catch(Exception e){
				return;
			}
			allSubscriptionAdd = true;
		}
	}
}
