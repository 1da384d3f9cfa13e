/*
 * Abstract base for one piece of gear in a slot of a GearFrame: it owns the device's ParamTable,
 * command table, menus and listener lists, and turns parameter values into name, status, version,
 * permission and layout answers for callers. A subclass fills the table and then calls
 * doInitDevice, which binds the well-known OIDs (alarms, alias map, display options, index and
 * layout URLs, wizard, name, versions, name override, data safe) and notifies listeners. Parameter
 * events from the table are forwarded to the device-wide change and structure listeners, and any
 * change to an alarm parameter recomputes the device's overall severity and status text. close()
 * ends the lifecycle: it notifies and drops listeners, marks the device offline and closed, and
 * clears the table. Static members are shared by all devices: a packet-processing queue sized by
 * the open-device count, a global device listener manager and a monitor pool.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.VersionComparator;
import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.device.sub.SubscriptionManager;
import com.tallarix.gear.device.sub.SubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionRequest;
import com.tallarix.gear.device.sub.SubscriptionUpdate;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.device.sub.internal.SubscriptionTracker;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner2;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;
import com.tallarix.gear.style.ogp.OgpLayoutDescriptorReader;
import com.tallarix.gear.urm.PermissionUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class Device extends AbstractResourceOwner<Device> implements ParamOwner2,IExternalObjectFetcher {
	
	/**
	 * Start time of the current one-second window used by generateCommandExecutionID; execution
	 * counts calls inside that window.
	 */
	private volatile long lastReset=0;
	private volatile long execution;
	
	/**
	 * Builds "commandID:currentMillis:counter". More than 1000 ms after the last reset, the
	 * counter resets to 0; otherwise it increments. For example, calls at 5000, 5200 and 6001 ms
	 * (lastReset 5000 before the second) give counters 0, 1 and 0, because 6001-5000 exceeds 1000.
	 * The method is synchronized so concurrent callers on one device never read the same counter,
	 * and the counter separates two calls made in the same millisecond.
	 */
	public synchronized String generateCommandExecutionID(ObjectID commandID){
		if (System.currentTimeMillis()-lastReset>1000){
			lastReset=System.currentTimeMillis();
			execution=0;
		}
		else{
			execution++;
		}
		return commandID+":"+System.currentTimeMillis()+":"+execution;
	}
	
	/**
	 * One manager shared by all devices; each constructor registers it as a device listener, so it
	 * hears every device's events.
	 */
	private static GlobalDeviceListenerManager globalDeviceListeners = new GlobalDeviceListenerManager();
	
	public static final GlobalDeviceListenerManager getGlobalDeviceListenerManager(){
		return globalDeviceListeners;
	}
	
	/**
	 * Adds p to the table and tells the basic param info manager it exists. Returns false and
	 * changes nothing when there is no table, as after close().
	 */
	@Override
	public boolean putParam(Param<?> p) {
		ParamTable pTable = getParams();
		if (pTable != null) {
			pTable.put(p);
			getBasicParamInfoManager().paramCreated(p);
			return true;
		}
		return false;
	}
	
	/**
	 * Remove the parameter from the korval table
	 * @param p Parameter to remove from the korval table
	 * @return always false
	 */
	@Override
	public boolean deleteParam(Param<?> p){
		// The basic param info manager is told about the removal even when there is no table, and
		// removing an alarm-constrained parameter recomputes the device status without it.
		ParamTable pTable=getParams();
		if (pTable!=null){
			pTable.delete(p);
		}
		getBasicParamInfoManager().deleteParam(p);
		if (p.getConstraint() instanceof AlarmTable){
			updateAlarmStatus();
		}
		return false;
	}
	
	/**
	 * Shared queue for packet processing across all devices.
	 */
	protected static IQueueThread threadPool = new QueueThread("Packet Processor",100, true){
		@Override
		protected int getMaxThreads(){
			// The thread limit follows the number of open devices, bounded by the superclass limit
			// and at least 1. With 3 devices open and a superclass limit of 8 it allows 3 threads;
			// with no devices open it still allows 1.
			return Math.max(1,Math.min(super.getMaxThreads(),deviceCount));
		}
		
	};
	
	private static Logger cat = LoggerFactory.getLogger(Device.class);
	
	protected static volatile int deviceCount = 0;//number of devices created and not yet closed
	
	public static final String DEVICE_OFFLINE_MESSAGE = "No connection to device.";
	public static final int DEVICE_OFFLINE = 2;
	public static final int DEVICE_OK = 0;
	public static final int DEFAULT_DEVICE_TIMEOUT = 10000;
	
	
	public static final String DISABLE_UPLOAD_VALUE = "Disabled";
	protected static DeviceMonitorPool dmp = new DeviceMonitorPool();
	
	/**
	 * Copy-on-write, so notifications can iterate while listeners are added or removed, including
	 * from inside a callback.
	 */
	private List<DeviceListener> listeners = new CopyOnWriteArrayList<DeviceListener>();
	private volatile String name;
	private boolean replaceWithNameOverride=false; //Should we replace the entire name with the nameOverride
	private String nameOverride=null; //User based Name Overide
	private String version=null;
	private String versionCompatible=null;
	private int slot;
	private GearFrame frame;//containing rack
	private ParamTable params;
	private volatile boolean online = true;
	private CommandTable cmdTable;
	private AlarmListener alarmListener = new AlarmListener();
	private Collection<ParamListener> globalListeners = new CopyOnWriteArraySet<ParamListener>();
	/**
	 * Created per device and bound to this instance; handed out through getSubscriptionManager.
	 */
	private SubscriptionManager subscriptionManager = new SubscriptionManager(this);
	
	/**
	 * Created lazily by getBasicParamInfoManager through the overridable factory method, so a
	 * subclass can supply its own type.
	 */
	private BasicParamInfoManager basicParamInfoManager;
	
	//subclasses may override to supply their own manager
	protected BasicParamInfoManager createBasicParamInfoManager(){
		return new BasicParamInfoManager(this);
	}
	
	@Override
	public BasicParamInfoManager getBasicParamInfoManager(){
		// The first call creates the manager, so this never returns null unless
		// createBasicParamInfoManager does.
		if (basicParamInfoManager==null){
			basicParamInfoManager=createBasicParamInfoManager();
		}
		return basicParamInfoManager;
	}
	
	public SubscriptionManager getSubscriptionManager(){
		return subscriptionManager;
		
	}
	
	protected final SubscriptionTracker getSubscriptionTracker(){
		return tracker;
	}
	public SubscriptionRequest subscribe(SubscriptionOwner owner, boolean block){
		if (owner ==null){
			return null;
		}
		// The tracker works out the request; its primary update, if any, holds the sets of
		// subscriptions to add and remove, which are only logged here. A null owner yields null
		// and the tracker is not touched.
		SubscriptionRequest request= tracker.subscribe(owner);
		SubscriptionUpdate update = request.getPrimaryUpdate();
		SubscriptionUtils.logDebugStatement("[Device] local subscriptions after subscribe for device: \n\t"+this.getDeviceName()+", \n\tsubscriptions: \n\t" + tracker.getSubscriptionListAsString());
		if(update != null){
			SubscriptionUtils.logDebugStatement(" \tsubscribe set : \t" + update.getSubscribeSet() + "\n\tunsubscribe set: \t" + update.getUnsubscribeSet());
		}else{
			SubscriptionUtils.logDebugStatement(" \tno update");
		}
		
		return request;
	}
	
	public SubscriptionUpdate unsubscribe(SubscriptionOwner subscriber){
		// Returns the tracker's update for the removed subscriber; the current subscription list
		// is logged afterwards.
		SubscriptionUpdate update= tracker.unsubscribe(subscriber);
		SubscriptionUtils.logDebugStatement("Subscriptions after unsubscribe for device: " + this.getDeviceName() + "\n\tsubscriptions: \n\t" + tracker.getSubscriptionListAsString());
		return update;
	}
	public void addDeviceObserver(IDeviceObserver observer) {
		addDeviceObserver(observer, false);
	}
	public void addDeviceObserver(IDeviceObserver observer,  boolean generatesValidCache) {
	}
	public void removeDeviceObserver(IDeviceObserver observer) {
	}
	/**
	 * Attached to every table passed to setParams; relays whole-parameter and per-element changes
	 * to the device-wide change listeners.
	 */
	private ParamListener allListener = new ArrayParamListener() {
		
		@Override
		public void paramChanged(Param<?> p) {
			noitfyAllChangeListeners(p, null);
		}

		@Override
		public void paramChanged(Param<?> p, int index) {
			noitfyAllChangeListeners(p, index);
		}
		
	};
	private Collection<ParamStructureListener> globalStructureListeners = new CopyOnWriteArraySet<ParamStructureListener>();//for changes in parameter descriptors
	/**
	 * Attached with allListener in setParams; relays descriptor changes and returns whether all
	 * device-wide structure listeners agreed.
	 */
	private ParamStructureListener allDescriptorListener = new ParamStructureListener() {
		
		@Override
		public boolean paramStructureChanged(Param<?> param, String fieldName, Object oldValue, Object newValue) {
			return noitfyAllStructureListeners(param, fieldName, oldValue, newValue);
		}
	};

	/**
	 * Volatile so the double-checked creation in getCache publishes the finished factory to other
	 * threads.
	 */
	private volatile ICacheableInfoFactory privateCache = null;
	
	/**
	 * Element of nameOverrideParam that supplies the override text; nameOverrideListener re-reads
	 * that element whenever the parameter changes.
	 */
	private int nameOverrideIndex = 0;
	private Param<?> nameOverrideParam;
	private ParamListener nameOverrideListener = new ParamListener() {
		
		@Override
		public void paramChanged(Param<?> param) {
			if (param!=null){
				setNameOverride(param,nameOverrideIndex,true);
			}
		}
	};
	
	private int deviceTimeout = DEFAULT_DEVICE_TIMEOUT;
	private DeviceMenu statusMenu=new DeviceMenu("status",this,DeviceMenu.MENU_ID_STATUS);
	private DeviceMenu configMenu=new DeviceMenu("config",this,DeviceMenu.MENU_ID_CONFIG);
	private DeviceMenu extraMenu=null;
	private int alarmStatus = Alarm.INFO;
	private String statusText = "OK";
	private int accessLevel;
	private boolean closed = false;
	
	private ParamInt dataSafeParam = null;
	private ParamInt dispOptParam = null;
	
	private boolean arrayElementSetEnabled = true;
	private ParamInt firstBirthdayParam = null;
	
	private Param<?> wizardParam;  

	/**
	 * Records subscription owners for this device; used by subscribe, unsubscribe and
	 * getSubscriptionTracker.
	 */
	private SubscriptionTracker tracker= new SubscriptionTracker();
	
	
	
	private IDeviceLocaleInfo localeInfo;

	public static int getTotalDevices(){
		return deviceCount;
	}
	
	
	/**
	 * Counts the device as open until close(), registers the global listener manager, and starts
	 * with an empty table so lookups work before initialization.
	 */
	public Device(int slotNum, GearFrame frame) {
		deviceCount++;
		name = "Device";
		this.slot = slotNum;
		this.frame = frame;
		this.accessLevel = 1;
		addDeviceListener(getGlobalDeviceListenerManager());
		// setParams also attaches the forwarding listeners to the new table.
		setParams(new ParamTable(this));
	}
	
	@Override
	public void requestParamChange(Param<?> p,int index, Object newValue) throws ParameterEncodingException {
		
	};
	

	
	@Override
    public boolean rebuildParameter(ObjectID oid){
		return false;
	};
	
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache,boolean forceRefresh) throws ExternalObjectException {
		return null;
	}
	
	@Override
	public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
		return null;
	}
	
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
		return null;
	}
	

	/**
	 * @return the value encapsulated in a Locale aware Object
	 */
	@Override
	public IDeviceLocaleInfo getLocaleInfo(){
		return localeInfo;
	}
	
	/**
	 * Gets the time to wait for a response from the device.
	 * @return the milliseconds to wait for a response
	 */
	
	public int getDeviceTimeout(){
		return deviceTimeout;
	}
	/**
	 * Sets the time to wait for a response from the device.
	 * Default value is DEFAULT_DEVICE_TIMEOUT (10 seconds)
	 * @param timeout the number of milliseconds to wait for a response from the device
	 */
	public void setDeviceTimeout(int timeout){
		this.deviceTimeout=timeout;
	}
	/**
	 * Reads the "base-url" setting of the frame's connection settings; null when there is no
	 * frame, no settings or no such setting. initAliasMap resolves relative URLs against it.
	 */
	public String getBaseURL(){
		GearFrame frame=getFrame();
		if (frame!=null){
			ConnectionSettings cs=frame.getConnectionSettings();
			if (cs!=null)
				return cs.getSetting("base-url");
		}
		return null;
	}
	
	/**
	 * Runs after the table is filled. Alarms and the alias map come first, then listeners are
	 * bound to well-known parameters so later value changes reach device listeners as property
	 * updates. Name, version and name override are read from the table as it stands now. Any
	 * exception marks the device offline and sends a status notification instead of the final
	 * device-changed notification.
	 */
	protected void doInitDevice() {
		try {
			// Passing false clears only entries that are not kept for all cases, and only if a
			// cache already exists.
			clearCache(false);
			
			initAlarms();
			initAliasMap();
			
			// Kept so getDisplayOption and isHidden can read it; each change is reported as
			// "DeviceHidden" with refresh requested, so plain DeviceListeners also get
			// deviceChanged.
			Param<?> dispOptParam = params.get(OIDUtils.getFrom(CommonOids.DISPLAY_OPTIONS));
			if (dispOptParam instanceof ParamInt) {
				this.dispOptParam = (ParamInt) dispOptParam;
				this.dispOptParam.addParamListener(new ParamListener() {
					@Override
					public void paramChanged(Param<?> p) {
						notifyPropertyUpdated(true,"DeviceHidden", null, isHidden());
					}
				});
			}
			
			Param<?> deviceIndexParam = null;
			// With the system property db.usealternateui set to "true" the touch variant is
			// watched, falling back to the plain OID when the table lacks it.
			if (Boolean.TRUE.toString().equals(System.getProperty("db.usealternateui"))) {
				deviceIndexParam = params.get(OIDUtils.getFrom(CommonOids.DEVICE_INDEX_URL_TOUCH));
			}
			if (deviceIndexParam == null) {
				deviceIndexParam = params.get(OIDUtils.getFrom(CommonOids.DEVICE_INDEX_URL));
			}
			if (deviceIndexParam instanceof ParamString) {
				deviceIndexParam.addParamListener(new ParamListener() {
					@Override
					public void paramChanged(Param<?> p) {
						notifyPropertyUpdated(false,"index-url", null, getIndexedTouchParameterValue(CommonOids.DEVICE_INDEX_URL,CommonOids.DEVICE_INDEX_URL_TOUCH));
					}
				});
			}
			
			Param<?> oglmlUrlParam = null;
			if (Boolean.TRUE.toString().equals(System.getProperty("db.usealternateui"))) {
				oglmlUrlParam = params.get(OIDUtils.getFrom(CommonOids.DEVICE_OGLML_DESCRIPTOR_TOUCH));
			}
			if (oglmlUrlParam == null) {
				oglmlUrlParam = params.get(OIDUtils.getFrom(CommonOids.DEVICE_OGLML_DESCRIPTOR));
			}
			if (oglmlUrlParam instanceof ParamString) {
				oglmlUrlParam.addParamListener(new ParamListener() {
					@Override
					public void paramChanged(Param<?> p) {
						notifyPropertyUpdated(false,"OglmlUrl", null, getIndexedTouchParameterValue(CommonOids.DEVICE_OGLML_DESCRIPTOR,CommonOids.DEVICE_OGLML_DESCRIPTOR_TOUCH));
					}
				});
			}
			// A missing parameter resets the field to null so isFirstBirthday returns false.
			Param<?> firstBirthdayParam = params.get(OIDUtils.getFrom(CommonOids.FIRST_BIRTHDAY_FLAG));
			if (firstBirthdayParam != null) {
				this.firstBirthdayParam = (ParamInt) firstBirthdayParam;
				firstBirthdayParam.addParamListener(new ParamListener() {
					@Override
					public void paramChanged(Param<?> p) {
						notifyPropertyUpdated(false,"FirstBirthday", null, isFirstBirthday());
					}
				});
			} else {
				this.firstBirthdayParam = null;
			}
			
			// Cleared first so a re-initialization without either wizard OID leaves
			// getDeviceWizard returning null.
			this.wizardParam = null;
			if (Boolean.TRUE.toString().equals(System.getProperty("db.usealternateui"))) {
				wizardParam = params.get(OIDUtils.getFrom(CommonOids.WIZARD_TOUCH));
			}
			if (wizardParam == null) {
				wizardParam = params.get(OIDUtils.getFrom(CommonOids.WIZARD));
			}
			if (wizardParam instanceof ParamString) {
				wizardParam.addParamListener(new ParamListener() {
					@Override
					public void paramChanged(Param<?> p) {
						if (Boolean.TRUE.toString().equals(System.getProperty("db.usealternateui"))) {
							notifyPropertyUpdated(false, "Wizard", null, getParamValue(OIDUtils.getFrom(CommonOids.WIZARD_TOUCH),0,null));
						} else {
							notifyPropertyUpdated(false, "Wizard", null, getParamValue(OIDUtils.getFrom(CommonOids.WIZARD),0,null));
						}
					}
				});
			}
			Param<?> product = params.get(OIDUtils.getFrom(CommonOids.PRODUCT_NAME));
			// Element 0 of the product name becomes the base name; without that parameter the
			// previous name is kept, "Device" on first init.
			if (product != null) name = product.getValueAsString(0);
			Param<?> versionParam = params.get(OIDUtils.getFrom(CommonOids.MAIN_SOFTWARE));
			// Version and compatible version are reset to null when their parameters are absent;
			// getCompatibleVersion then falls back.
			if (versionParam!=null) version=versionParam.getValueAsString(0);
			else version=null;
			Param<?> compatibleParam = params.get(OIDUtils.getFrom(CommonOids.BACKWARDS_COMPATIBLE));
			if (compatibleParam!=null) versionCompatible=compatibleParam.getValueAsString(0);
			else versionCompatible=null;
			
			Param<?> nameOverride=params.get(OIDUtils.getFrom(CommonOids.NAME_OVERRIDE));
			if (nameOverride!=null) {
				// A name override parameter binds its element 0 and its listener; without one the
				// override becomes an empty string appended to the base name, which also detaches
				// any earlier override parameter. Neither call notifies; the device-changed
				// notification below covers it.
				setNameOverride(nameOverride,0,false);
			}
			else{
				setNameOverride("",false,false);
			}
			
			// Stored only when it is an integer parameter; getDataSafeEnabledState reads element 0
			// and, when present, element 1.
			Param<?> dsParam = params.get(OIDUtils.getFrom(65286));
			if(dsParam instanceof ParamInt) {
				dataSafeParam = (ParamInt)dsParam;
			}
			else{
				dataSafeParam=null;
			}
			
			// The basic info manager's cache is dropped after the table has been read so it is
			// rebuilt from the current parameters.
			clearBPIMCache();
			notifyDeviceChanged();
		} catch(Exception e) {
			setOnline(false);
			notifyStatusChanged();
		}
	}
	
	protected void clearBPIMCache() {
		BasicParamInfoManager bpim = getBasicParamInfoManager();
		if (bpim != null) {
			bpim.invalidateCache();
		}
	}
	
	/**
	 * Picks a value for a setting that has a plain OID and a touch OID. With db.usealternateui
	 * "true", the touch parameter is read at element 0, or at the element named by db.ui-index.
	 * The plain OID's element 0 is used whenever the touch result is null or empty. For example,
	 * db.ui-index "2" on a touch parameter with 2 elements is out of range, so element 0 is read.
	 */
	public String getIndexedTouchParameterValue(int oidPlain,int oidTouch) {
		String returnVal = null;
		
		if (Boolean.TRUE.toString().equals(System.getProperty("db.usealternateui"))) {
			if (System.getProperty("db.ui-index") == null) {
				returnVal = getParamValue(OIDUtils.getFrom(oidTouch),0,null);
			} else {
				int index = StringParseUtils.parseIntSafe(System.getProperty("db.ui-index"));
				Param<?> param = getParam(OIDUtils.getFrom(oidTouch));
				if (param != null) {
					// An index past the end or not positive falls back to element 0.
					if (index >= param.getElementCount() || index <= 0) {
						index = 0;
					}
					returnVal = getParamValue(OIDUtils.getFrom(oidTouch),index,null);
				}
			}
		}
		
		if (returnVal == null || returnVal.isEmpty()) {
			returnVal = getParamValue(OIDUtils.getFrom(oidPlain),0,null);
		}
		return returnVal;
	}

	/**
	 * Loads OID aliases from an XML document whose URL is held in the DEVICE_ALIAS_TABLE
	 * parameter. The URL is resolved against getBaseURL and fetched through this device's cache.
	 * Every "entry" element adds an oid-to-alias pair to the table. A missing or blank URL does
	 * nothing, a failed connection returns quietly, and any other failure is logged at info level;
	 * entries added before a failure stay in the table.
	 */
	private void initAliasMap() {
		Param<?> aliasMapUrl = params.get(OIDUtils.getFrom(CommonOids.DEVICE_ALIAS_TABLE));
		if (aliasMapUrl == null) return;
		String aliasMapStr = aliasMapUrl.getValueAsString();

		if (aliasMapStr == null || aliasMapStr.trim().isEmpty()) return;
		try {
			aliasMapStr = ConnectionSettings.toURLStr(getBaseURL(),aliasMapStr);
			
			ICacheableInfoFactory cache = getCache(true);
			ICacheableInfo info = cache.getCacheableInfo(aliasMapStr);
			if (info == null) {
				throw new IOException("Unable to connect to "+aliasMapStr);
			}
			ConnectionInfo connInfo = null;
			if (info instanceof CacheableHttpInfo) {
				connInfo = ((CacheableHttpInfo)info).attemptConnection(5000,true);
			} else {
				connInfo = info.attemptConnection(true);
			}
			if (connInfo==null)
				return;
			
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // Every external entity, DTD included, resolves to empty input, so parsing never
	        // fetches anything the document references beyond its own content.
	        builder.setEntityResolver(new EntityResolver() {
	                @Override
					public InputSource resolveEntity(String publicId, String systemId) {
	                	return new InputSource(new StringReader(""));
	                }
	            });
	        Document document = builder.parse(connInfo.getInputStream());
	        NodeList entries = document.getDocumentElement().getElementsByTagName("entry");
	        for(int i=0;i<entries.getLength();i++) {
	        	Element e = (Element)entries.item(i);
	        	params.addAlias(OIDUtils.getFrom(e.getAttribute("oid")), OIDUtils.getFrom(e.getAttribute("alias")));
	        }
		} catch(Exception e) {
			cat.info("Unable to read alias map",e);
		}
	}

	/**
	 * Has the table rebuild its alarm list, puts the alarm listener on each alarm parameter, then
	 * computes the device status once.
	 */
	private void initAlarms() {
		ParamTable params = getParams();
		if (params==null)
			return;
			
		params.updateAlarmTable();
		for(Param<?> param:params.alarms()) {
			registerAlarmParam(param,false);
		}
		updateAlarmStatus();
	}
	
	/**
	 * Only integer parameters constrained by an AlarmTable get the listener. The status is
	 * recomputed on every call, whatever updateStatus is.
	 */
	protected void registerAlarmParam(Param<?> param,boolean updateStatus) {
		if (param instanceof ParamInt) {
			ParamInt ip = (ParamInt)param;
			if (ip.getConstraint() instanceof AlarmTable) {
				param.addParamListener(alarmListener);
			}
		}
		updateAlarmStatus();
	}
	
	public void addAllParamChangeListener(ParamListener l) {
		globalListeners.add(l);
	}
	
	public void removeAllParamChangeListener(ParamListener l) {
		globalListeners.remove(l);
	}
	
	public void addAllParamStructureListener(ParamStructureListener l) {
		globalStructureListeners.add(l);
	}
	
	public void removeAllParamStructureListener(ParamStructureListener l) {
		globalStructureListeners.remove(l);
	}
	
	
	//returns true only if all listeners agree
	protected boolean noitfyAllStructureListeners(Param<?> param, String propertyName, Object oldValue, Object newValue) {
	
		// An empty listener set agrees by default.
		boolean ret=true;
		if (globalStructureListeners.isEmpty()) return ret;
		for(ParamStructureListener l : globalStructureListeners) {
			// The listener is called before the && so every listener still runs after one has
			// returned false.
			ret= l.paramStructureChanged(param, propertyName, oldValue,newValue) && ret;
		}
		return ret;
	}

	
	
	/**
	 * A negative index is turned into null, so an index of -1 is delivered through
	 * paramChanged(p). Only ArrayParamListeners receive the element index; other listeners always
	 * get the whole-parameter callback.
	 */
	protected void noitfyAllChangeListeners(Param<?> p,Integer index) {
		if (globalListeners.isEmpty()) return;
		if (index!=null && index<0) index=null;
		for(ParamListener l : globalListeners) {
			if (index!=null && l instanceof ArrayParamListener)
				((ArrayParamListener)l).paramChanged(p, index);
			else
				l.paramChanged(p);
		}
	}
	
	public void addDeviceListener(DeviceListener obj) {
		// Null and duplicate listeners are ignored, so each listener is notified once per event.
		if (obj != null && !listeners.contains(obj)) {
			listeners.add(obj);
		}
	}

	/**
	 * The order matters. notifyClosed sets the closed flag and tells listeners, and then drops
	 * them. setOnline(false) then finds isOnline already false because the device is closed, so it
	 * sends no further notifications. The table is cleared last, and setParams(null) leaves later
	 * lookups returning null.
	 */
	@Override
	public void close() {
		// Lowers the count that bounds the shared queue's thread limit.
		deviceCount--;
		notifyResourceRemoved(this, true);
		notifyClosed();
		setOnline(false);
		removeAllDeviceListeners();
		ParamTable pt = getParams();
		if(pt != null) {
			pt.clear();
			setParams(null);
		}
		// getBasicParamInfoManager creates a manager if none exists, so one is always closed here.
		BasicParamInfoManager bpim = getBasicParamInfoManager();
		if(bpim != null) {
			bpim.close();
		}
	}
	
	/**
	 * Offline devices report DEVICE_OFFLINE rather than their last alarm severity.
	 */
	public int getAlarmStatus(){
		if (isOnline())
			return alarmStatus;
		return DEVICE_OFFLINE;
	}
	
	public void setConfigMenu(DeviceMenu configMenu){
		if (configMenu!=null){
			configMenu.setOwner(this);
		}
		this.configMenu=configMenu;
	}
	
	public DeviceMenu getConfigMenu(){
		return configMenu;
	}
	
	public void setExtraMenu(DeviceMenu extraMenu) {
		if(extraMenu != null) {
			extraMenu.setOwner(this);
		}
		this.extraMenu = extraMenu;
	}
	
	/**
	 * Stores the menu in the slot matching its menu ID and sets this device as its owner. A null
	 * menu or an unknown ID returns false and stores nothing.
	 */
	public boolean setDeviceMenu(DeviceMenu menuGroup){
		if (menuGroup==null)
			return false;
		
		switch (menuGroup.getMenuID()){
		case DeviceMenu.MENU_ID_STATUS :
			setStatusMenu(menuGroup);
			return true;
		case DeviceMenu.MENU_ID_CONFIG :
			 setConfigMenu(menuGroup);
			 return true;
		case DeviceMenu.MENU_ID_EXTRA :
			 setExtraMenu(menuGroup);
			 return true;
		default :
			return false;
		}
	}
	
	/**
	 * Searches getDeviceMenus in config, status, extra order, skipping unset menus; returns the
	 * first with the given ID, or null.
	 */
	public DeviceMenu getDeviceMenu(int groupID){
		
		for (DeviceMenu checkGroup:getDeviceMenus()){
			if (checkGroup==null )
				continue;
			if (checkGroup.getMenuID()==groupID)
				return checkGroup;
		}
		
		return null;
	}
	
	
	
	/**
	 * Always three entries in the order config, status, extra; any of them may be null.
	 */
	public DeviceMenu[] getDeviceMenus(){
		return new DeviceMenu[]{
			getConfigMenu(), getStatusMenu(), getExtraMenu()
		};	
	}
	public DeviceMenu getExtraMenu() {
		return extraMenu;
	}
	/**
	 * Returns the first menu with the static ID found in the config, status or extra menu, checked
	 * in that order; null when none has it.
	 */
	public OidMenu getOidMenu(int staticMenuID) {
		DeviceMenu dMenu;
		OidMenu menu;
		
		dMenu = getConfigMenu();
		if (dMenu!=null) {
			menu = dMenu.getMenuByStaticID(staticMenuID);
			if (menu!=null) return menu;
		}
		
		dMenu = getStatusMenu();
		if (dMenu!=null) {
			menu = dMenu.getMenuByStaticID(staticMenuID);
			if (menu!=null) return menu;
		}
		
		dMenu = getExtraMenu();
		if (dMenu!=null) {
			menu = dMenu.getMenuByStaticID(staticMenuID);
			if (menu!=null) return menu;
		}
		

		return null;
	}
	/**
	 * Sets a fixed override string and detaches any override parameter, so later changes to that
	 * parameter no longer overwrite it. With notify, listeners get "DeviceName" with the old and
	 * new override.
	 */
	public void setNameOverride(String override, boolean replaceEntireName, boolean notify) {
		String oldOverride = null;
		synchronized(this) {
			oldOverride = getNameOverride();
			if (this.nameOverrideParam!=null){
				if (this.nameOverrideParam!=null){
					this.nameOverrideParam.removeParamListener(nameOverrideListener);
					this.nameOverrideParam=null;
				}
				this.nameOverrideIndex=0;
			}
		}
		this.nameOverride=override;
		this.replaceWithNameOverride=replaceEntireName;
		if (notify) notifyPropertyUpdated(false,"DeviceName",oldOverride,getNameOverride());
	}
		
	/**
	 * Binds the override to element index of p. The listener is moved only when p differs from the
	 * current parameter, so repeated calls for the same parameter never add it twice. The text is
	 * read at once, and the whole name is replaced unless p's widget hint is the append hint. A
	 * null p changes nothing; with notify, listeners still get "DeviceName" with a null old value.
	 */
	public void setNameOverride(Param<?> p,int index, boolean notify){
		String oldOverride = null;
		if (p!=null){
			synchronized(this) {
				oldOverride = getNameOverride();
				if (this.nameOverrideParam!=p){
					if (this.nameOverrideParam!=null){
						this.nameOverrideParam.removeParamListener(nameOverrideListener);
					}
					this.nameOverrideParam=p;
					this.nameOverrideParam.addParamListener(nameOverrideListener);
				}
				if (this.nameOverrideIndex!=index){
					this.nameOverrideIndex=index;
				}
			}
			this.nameOverride=p.getValueAsString(index);
			this.replaceWithNameOverride=p.getWidgetHint().intValue()!=ParamString.WIDGET_NAME_OVERRIDE_APPEND;		
		} 
		if (notify) notifyPropertyUpdated(false,"DeviceName",oldOverride,getNameOverride());
	}
	/**
	 * Replaces the product name read by doInitDevice and notifies device listeners.
	 */
	public void setBaseName(String baseName){
		name=baseName;
		notifyDeviceChanged();
	}
	public boolean isNameReplaced(){
		return replaceWithNameOverride;
	}
	public String getNameOverride(){
		return nameOverride;
	}
	
	


	public String getBaseName() {
		return name;
	}
	public boolean implementsClass(String clazz){
		return implementsClass(clazz,null);
	}
	
	/**
	 * Matches device class strings that start with clazz and are followed by nothing or by a
	 * single "_version" suffix. With classes ["Encoder_1.2", "EncoderPro"] and clazz "Encoder",
	 * the first matches; "EncoderPro" does not, since its remainder "Pro" has no leading
	 * underscore. When a version is given, only suffixed entries qualify, and "1.2" must be
	 * compatible with it under VersionComparator. A remainder such as "_a_b" is rejected because
	 * its last underscore is not at position 0.
	 */
	public boolean implementsClass(String clazz,String version){
		if (clazz==null)
			return false;
		String[] classes=getDeviceClasses();
		if (classes==null)
			return false;
		for (String dClass:classes){
			if (dClass.indexOf(clazz)==0){
				String classTest=dClass.substring(clazz.length());
				if (classTest.length()==0 || classTest.lastIndexOf('_')==0){
					if (version==null)
						return true;
					//was version found
					if (classTest.lastIndexOf('_')==0){
						classTest=classTest.substring(1);
						if (VersionComparator.isCompatible(classTest,version,null)){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns a copy of the DEVICE_CLASSES string values, so callers can change the array without
	 * touching the parameter; null when the parameter is absent or not a string parameter.
	 */
	public String[] getDeviceClasses(){
		Param<?> p=locateParam(CommonOids.DEVICE_CLASSES);
		if(p instanceof ParamString) {
			String[] value = ((ParamString)p).getValue();
			if(value != null) {
				return Arrays.copyOf(value, value.length);
			}
		}
		return null;
	}
	/**
	 * Base name plus the trimmed element 0 of RESTORE_APPEND_ID when that is not blank; otherwise
	 * the base name alone.
	 */
	public String getDataSafeName() {
		String idAppend = getParamValue(OIDUtils.getFrom(CommonOids.RESTORE_APPEND_ID),0,"");
		if (idAppend != null && idAppend.trim().length() > 0) {
			return getBaseName()+idAppend.trim();
		}
		return getBaseName();
	}
	/**
	 * Combines the base name and the override. With base "Encoder" and override " A", append mode
	 * gives "Encoder A" and replace mode gives " A". With no override, or a null base name in
	 * append mode, it returns the base name field.
	 */
	public String getRealDeviceName(){
		if (getNameOverride()!=null){
			if (isNameReplaced()){
				return getNameOverride();
			}
			else if (getBaseName()!=null)
				return getBaseName()+getNameOverride();
			//else...baseName is null, fall through and return null
		}
		return name;
	}
	public String getUploadIDDefault(){
		return getUploadID(-1);
	}
	/**
	 * Looks for an upload ID in the choice constraint of UPLOAD_ALTERNATE_IDS. It tries loadType
	 * first and then the parameter's current element 0, taking the first that is a valid choice. A
	 * trimmed, non-blank choice string wins; otherwise the base name is returned.
	 * getUploadIDDefault passes -1, so the current value decides unless -1 is itself a valid
	 * choice.
	 */
	public String getUploadID(int loadType){
		String alternateID=null;
		ParamTable pTable = getParams();
		if(pTable != null) {
			Param<?> param = pTable.get(OIDUtils.getFrom(CommonOids.UPLOAD_ALTERNATE_IDS));
			if (param instanceof ParamInt){
				ParamInt pInt=(ParamInt)param;
				Constraint constraint=param.getConstraint();
				if (constraint instanceof ConstraintIntChoice){
					ConstraintIntChoice choiceConstraint=(ConstraintIntChoice)constraint;
					if (choiceConstraint.isValid(loadType)){
						alternateID=choiceConstraint.getStringOf(loadType);
					}
					else if (choiceConstraint.isValid(pInt.getValue(0))){
						alternateID=choiceConstraint.getStringOf(pInt.getValue(0));
					}
				}
			}
		}
		if(alternateID != null && alternateID.trim().length() > 0) {
			return alternateID.trim();
		}
		return getBaseName();
	}
	public boolean isSlotNumberVisible() {
		return !getDisplayOption(CommonOids.DISPLAY_OPTIONS_INDEX_HIDE_SLOT_NAMES,false);
	}
		
	/**
	 * For example "Slot 3: Encoder on Rack1"; the slot prefix is dropped when the display options
	 * hide slot names. The frame must be set, since getOwnerName reads it.
	 */
	public String getLongName() {
		String displayName = getDeviceName();
		return (isSlotNumberVisible()? getSlotName()+": " : "")+displayName+" on "+getOwnerName();
	}
	
	/**
	 * A non-blank slot name override set on the frame for this slot wins over the device's own
	 * name and override.
	 */
	@Override
	public String getDeviceName() {
		String slotNameOverride = null;
		if (getFrame() != null) {
			slotNameOverride = getFrame().getSlotNameOverride(getSlot());
		}
		if (slotNameOverride != null && slotNameOverride.trim().length() != 0) {
			return slotNameOverride;
		}
		return getRealDeviceName();
	}
	

	protected ParamInt getDataSafeParam() {
		return dataSafeParam;
	}
	
	protected ParamInt getDisplayOptionsParam() {
		return dispOptParam;
	}
	
	/**
	 * Checks run in this order: unavailable when offline, closed or frameless; multi-set when data
	 * safe element 1 equals 1, whatever the frame says; then any state from the frame other than
	 * enabled; finally disabled-from-device when element 0 is negative. With no data safe
	 * parameter, a frame that reports enabled gives enabled.
	 */
	public int getDataSafeEnabledState() {
		if(!isOnline() || isClosed() || getFrame() == null){
			return GearFrame.DS_CODE_DEVICE_UNAVAILABLE;
		}
		
		ParamInt dataSafeParam = getDataSafeParam();
		if (dataSafeParam!=null && dataSafeParam.getElementCount()>=2 && dataSafeParam.getValue(1).intValue()==1){
			//device is overriding the data safe server state
			return GearFrame.DS_CODE_USE_MULTI_SET;
		}
		
		int dsState = getFrame().getDataSafeEnabledState(getSlot());
		if (dsState!=GearFrame.DS_CODE_ENABLED) return dsState;
		
		if (dataSafeParam==null || dataSafeParam.getValue(0).intValue()>=0){
			return GearFrame.DS_CODE_ENABLED;			
		}

		return GearFrame.DS_CODE_DISABLED_FROM_DEVICE; 
	}
	
	/**
	 * option is an element index into the display options parameter; a value above 0 means true.
	 * When there is no such parameter or it has no element at that index, defaultValue is
	 * returned.
	 */
	public boolean getDisplayOption(int option,boolean defaultValue) {
		ParamInt param = getDisplayOptionsParam();
		if (param!=null) {
			Number[] nums = param.getValue();
			if (nums!=null && nums.length>option) {
				if (nums[option].intValue()>0) return true;
				else return false;
			}
		}

		return defaultValue;
	}
	
	/**
	 * Hidden when the display option says so or the frame connection manager denies "read" at or
	 * below this device's hardware identifier.
	 */
	public boolean isHidden() {
		if (getDisplayOption(CommonOids.DISPLAY_OPTIONS_INDEX_HIDDEN,false) || !DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getHardwareIdentifier(), "read")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Read-only when offline, when the effective access level (device and frame minimum) is 0 or
	 * less, or when "write" is not allowed at or below this device.
	 */
	public boolean isReadOnly() {
		if (!isOnline() || getAccessLevel()<=0 || !DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getHardwareIdentifier(), "write")) {
			return true;
		}
		return false;
	}
	
	public int getRebootDisabledReason() {
		return PermissionUtils.getLockedValue(!DashboardSettings.getFrameConnectionManager().isAllowed(getHardwareIdentifier(), "reboot"),isOnline(),false,false,false);
	}
	
	public boolean isRebootDisabled() {
		if (!DashboardSettings.getFrameConnectionManager().isAllowed(getHardwareIdentifier(), "reboot")) {
			return true;
		}
		return false;
	}
	
	public boolean isDataSafeAvaliable() {
		if (!DashboardSettings.getFrameConnectionManager().isAllowed(getHardwareIdentifier(), "datasafe")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Combines the missing "upgrade" permission, the online state and an upload URL equal to
	 * DISABLE_UPLOAD_VALUE into one code through PermissionUtils.
	 */
	public int getUploadDisabledReason() {
		return PermissionUtils.getLockedValue(!DashboardSettings.getFrameConnectionManager().isAllowed(getHardwareIdentifier(), "upgrade"),isOnline(),Device.DISABLE_UPLOAD_VALUE.equals(getUploadURL()),false,false);
	}
	
	public boolean isUploadDisabled() {
		if (!DashboardSettings.getFrameConnectionManager().isAllowed(getHardwareIdentifier(), "upgrade")) {
			return true;
		}
		return DISABLE_UPLOAD_VALUE.equals(getUploadURL());
	}
	
	public String getUploadURL() {
		String retString = null;
		Param<?> param = getParam(OIDUtils.getFrom(CommonOids.UPLOAD_URL));
		if (param!=null)
			retString = param.getValueAsString(0);
		return retString;
	}
	
	public String getDeviceIPAddress() {
		String retString = null;
		Param<?> param = getParam(OIDUtils.getFrom(CommonOids.DEVICE_IP_ADDRESS));
		if (param!=null)
			retString = param.getValueAsString(0);
		return retString;
	}
	
	public Param<?> getUploadURLParam(){
		ParamTable params = this.params;
		if (params==null) return null;
		return params.get(OIDUtils.getFrom(CommonOids.UPLOAD_URL));
	}
	
	/**
	 * Null unless the CARD_LOCKED parameter exists and is numeric.
	 */
	public ParamNumber getDeviceLockParam() {
		ParamTable params = this.params;
		if (params==null) return null;
		Param<?> retParam = params.get(OIDUtils.getFrom(CommonOids.CARD_LOCKED));
		if (retParam instanceof ParamNumber) return (ParamNumber)retParam;
		return null;
	}
	
	@Override
	public boolean isArrayElementSetEnabled() {
		return arrayElementSetEnabled;
	}
	
	public void setArrayElementSetAnabled(boolean value) {
		this.arrayElementSetEnabled = value;
	}
	
	/**
	 * Synchronized so a replacement and close() cannot interleave. The old table is cleared, and
	 * the new one gets both forwarding listeners, so device-wide listeners hear its events without
	 * registering on it. Passing the current table does nothing.
	 */
	public synchronized void setParams(ParamTable params) {
		if (this.params!=params) {
			ParamTable oldParams = this.params;
			this.params = params;
			
			if (oldParams!=null){
				oldParams.clear();
			}
			if (params!=null) {
				params.addAllParamChangeListener(allListener);
				params.addAllParamStructureListener(allDescriptorListener);
			}
		}
	}

	public String getParamValue(ObjectID oid,String defaultText) {
		return getParamValue(oid,-1,defaultText);
	}
	/**
	 * A negative index returns the whole value string, an index inside the element range returns
	 * that element, and anything else returns defaultText. For a parameter with 2 elements, index
	 * 1 reads the second element and index 2 gives defaultText, as does a missing parameter or
	 * table.
	 */
	public String getParamValue(ObjectID oid,int index,String defaultText) {
		ParamTable pTable = getParams();
		if(pTable != null) {
			Param<?> param = pTable.get(oid);
			if(param != null) {
				if (index>=0 && index<param.getElementCount()) {
					return param.getValueAsString(index);
				}
				if (index<0)
					return param.getValueAsString();
			}
		}
		return defaultText;
	}
	
	@Override
	public Iterator<Param<?>> iterator() {
		ParamTable params = getParams();
		if(params != null) {
			return params.iterator();
		}
		return null;
	}
	
	public ParamTable getParams() {
		return params;
	}
	
	public void setSlot(int slot){
		this.slot=slot;
	}
	public int getSlot() {
		return slot;
	}
	
	public String getSlotName() {
		return "Slot "+slot;
	}
	
	/**
	 * Same result as getAlarmStatus, but reads the online field directly instead of isOnline, so
	 * the closed flag is not checked here.
	 */
	public int getStatus(){
		if (online){
			return alarmStatus;
		}
		return DEVICE_OFFLINE;
	}
	
	public void setStatusMenu(DeviceMenu menu){
		if (menu!=null){
			menu.setOwner(this);
		}
		statusMenu=menu;
	}
	
	public DeviceMenu getStatusMenu(){
		return statusMenu;
	}
	
	public String getStatusText(){
		if (!isOnline())
			return DEVICE_OFFLINE_MESSAGE;
		return statusText;
	}
	
	/**
	 * changed is true only when the state flips. Going from offline to online calls refreshAll
	 * instead of the change and status notifications, and going offline sends both. Setting the
	 * current state again does nothing.
	 */
	public void setOnline(boolean online){
		boolean changed=online^isOnline();
		boolean refresh=(online && !isOnline());
		this.online=online;
		if (refresh)
			refreshAll();
		else if (changed){
			notifyDeviceChanged();
			notifyStatusChanged();
		}
	}
	
	@Override
	public boolean isProtected(Param<?> p) {
		return false;
	}
	
	/**
	 * A closed device always reports offline, whatever the online flag holds.
	 */
	@Override
	public boolean isOnline() {
		if (online && !isClosed()) return true;
		return false;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public boolean isFirstBirthday() {
		if (firstBirthdayParam==null || firstBirthdayParam.getElementCount()<=0) return false;
		if (firstBirthdayParam.getValue(0).intValue()==1) return true;
		return false;
	}
	
	private WidgetRegistry deviceWidgets = null;

	/**
	 * The device's own widget registry, made on first use. Lookups it cannot answer go to the
	 * global registry.
	 */
	public synchronized WidgetRegistry getDeviceWidgets() {
		if (deviceWidgets == null) deviceWidgets = new WidgetRegistry();
		return deviceWidgets;
	}

	/**
	 * The device page layout, read from overrideURL or else from the device's OGLML URL param
	 * (through the device cache, so relative and eo:// URLs resolve). Null if there is none or it
	 * cannot be read. editorType is not used by this device type.
	 */
	public ILayoutDescriptor getLayoutDescriptor(String overrideURL, String editorType) {
		String url = overrideURL;
		if (url == null || url.isEmpty()) url = getIndexedTouchParameterValue(CommonOids.DEVICE_OGLML_DESCRIPTOR,CommonOids.DEVICE_OGLML_DESCRIPTOR_TOUCH);
		if (url == null || url.isEmpty()) return null;
		try {
			return new OgpLayoutDescriptorReader(getCache()).getLayoutDescriptor(url);
		} catch (IOException ex) {
			cat.error("Cannot read the layout at "+url, ex);
			return null;
		}
	}
	
	public String getDeviceWizard() {
		if (wizardParam==null || wizardParam.getElementCount()<=0) return null;
		return (String)wizardParam.getValue(0);
	}
	
	protected void notifyClosed() {
		// Set before the callbacks run, so listeners already see isClosed true and isOnline false.
		// One failing listener is logged and the rest are still notified; afterwards the list is
		// emptied.
		closed = true;

		Iterator<DeviceListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				DeviceListener dest = iter.next();
				dest.deviceClosed(this);
			} catch(Exception e) {
				cat.error("Exception thrown in device close listener",e);
			}
		}
		
		removeAllDeviceListeners();
	}
	
	/**
	 * DeviceListener2 instances get the named property with old and new values. Plain listeners
	 * get deviceChanged only when refreshIfNecessary is true, otherwise they hear nothing.
	 * Listener exceptions are logged and do not stop the loop.
	 */
	public void notifyPropertyUpdated(boolean refreshIfNecessary,String propertyName,Object oldValue,Object newValue) {
		Iterator<DeviceListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				DeviceListener dest = iter.next();
				if (dest instanceof DeviceListener2)
					((DeviceListener2)dest).propertyUpdated(propertyName,oldValue,newValue);
				else if (refreshIfNecessary)
					dest.deviceChanged(this);
			} catch(Exception e) {
				cat.error("Exception thrown in param replace listener",e);
			}
		}
	}
	
	
	/**
	 * The resource owner is told first, then each device listener; listener exceptions are logged
	 * and skipped.
	 */
	protected void notifyDeviceChanged() {
		notifyResourceChanging(this);
		Iterator<DeviceListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				DeviceListener dest = iter.next();
				dest.deviceChanged(this);
			} catch(Exception e) {
				cat.error("Exception thrown in device change listener",e);
			}
		}
	}

	protected void notifyStatusChanged() {
		Iterator<DeviceListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				DeviceListener dest = iter.next();
				dest.statusChanged(this);
			} catch(Exception e) {
				cat.error("Exception thrown in status change listener",e);
			}
		}
	}
	
	public abstract void reboot() throws IOException;
	
	public abstract void refreshAll();
	
	public boolean isDelayedCleanup(){
		return false;
	}
	
	protected boolean isMultiSetEnabled(){
		return false;
	}
	
	/**
	 * Sends every request in the multi-set to its parameter. A null multi-set returns false and an
	 * empty one returns true. Requests with a null OID are skipped without affecting the result. A
	 * missing parameter or an encoding failure makes the result false but the loop goes on; the
	 * exception is stored on that request and it is marked not executed. Only
	 * ParameterEncodingException is caught; other exceptions stop the loop.
	 */
	@Override
	public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException {
		boolean ret=true;
		if (multiSet==null)
			return false;
		MultiSetRequest.SetRequest[] requests=multiSet.getSetRequests();
		if (requests==null)
			return ret;
		for (MultiSetRequest.SetRequest req:requests){
			ObjectID oid=req.getOid();
			if (oid==null)
				continue;
			Param<?> p=getParam(oid);
			if (p==null){
				ret=false;
				continue;
			}
			try {
				Integer reqIndex=req.getIndex();
				// With an index only that element is requested; otherwise the whole value is.
				if (reqIndex!=null){
					p.requestChange(req.getNewValue(),reqIndex.intValue());
					req.setExecuted(true);
				} else {
					p.requestChange(req.getNewValue());
					req.setExecuted(true);
				}
			} catch (ParameterEncodingException e) {
				ret=false;
				req.setException(e);
				req.setExecuted(false);
			}
		}
		return ret;
	}
	
	//array values are requested element by element
	@Override
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		// Each element i becomes a per-element request at index i. A value that is not an array of
		// objects, such as a single Integer or an int[], is not forwarded.
		if (newValue instanceof Object[]) {
			Object[] array=(Object[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		} else if (newValue instanceof String[]) {
			String[] array=(String[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		} else if (newValue instanceof Number[]) {
			Number[] array=(Number[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		} else if (newValue instanceof Float[]) {
			Float[] array=(Float[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		} else if (newValue instanceof Integer[]) {
			Integer[] array=(Integer[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		} else if (newValue instanceof Double[]) {
			Double[] array=(Double[])newValue;
			for (int i=0;i<array.length;i++){
				requestParamChange(param,i,array[i]);
			}
		}
	}
	
	public void removeAllDeviceListeners() {
		listeners.clear();
	}
	
	public void removeDeviceListener(DeviceListener obj) {
		// After close the list is already empty, so removals are skipped.
		if (!closed) {
			listeners.remove(obj);
		}
	}
	
	/**
	 * Listeners hear a status change only when the severity or the text actually changes; message
	 * must not be null.
	 */
	protected void setAlarmStatus(int severity, String message) {
		if (alarmStatus!=severity || !message.equals(statusText)) {
			alarmStatus=severity;
			statusText=message;
			notifyStatusChanged();
		}
	}
	
	@Override
	public String toString() {
		return (isSlotNumberVisible()? getSlotName()+": " : "")+getDeviceName();
	}
	
	/**
	 * True for a parameter with an AlarmTable constraint unless its "p.status" config property is
	 * exactly "false"; null gives false.
	 */
	public boolean isAlarmable(Param<?> param) {
		if (param!=null && param.getConstraint() instanceof AlarmTable && !"false".equals(param.getConfigProperty("p.status"))) {
			return true;
		}
		return false;
	}
	
	//status becomes the most severe alarm over all alarm params
	protected void updateAlarmStatus() {
		// Starts from INFO with "OK" and keeps the most severe element value over all alarmable
		// parameters. The comparison is strict, so the first element to reach the top severity
		// supplies the message, as "name text". With two elements both at severity 3, the earlier
		// one is reported.
		int severity=Alarm.INFO;
		String message="OK";
		for (Param<?> param:this.params.alarms()) {
			if (!isAlarmable(param))
				continue;
			ParamInt ip=(ParamInt)param;
			AlarmTable ic=(AlarmTable)ip.getConstraint();
			Number[] values=ip.getValue();
			for (int i=0;i<values.length;i++){
				int psev=ic.getSeverityOf(values[i].intValue());
				if (psev>severity){
					severity=psev;
					message=ip.getName()+" "+ic.getStringOf(Integer.valueOf(values[i].intValue()));
				}
			}
		}
		setAlarmStatus(severity,message);
	}
	
	/**
	 * Registered on each alarm parameter; any change in one of them recomputes the status over all
	 * of them.
	 */
	private class AlarmListener implements ParamListener {
		
		@Override
		public void paramChanged(Param<?> param) {
			updateAlarmStatus();
		}
		
	}
	
	
	
	public Param<?> locateParam(ObjectID oid) {
		return getParam(oid);
	}
	
	public Param<?> locateParam(int oid) {
		return locateParam(OIDUtils.getFrom(oid));
	}

	public Param<?> locateParam(String oid) {
		return locateParam(OIDUtils.getFrom(oid));
	}
	
	@Override
	public Param<?> getParam(ObjectID id) {
		ParamTable pTable=getParams();
		if(pTable != null) {
			return pTable.get(id);
		}
		return null;
		
		
	}
	public String getCurrentVersion(){
		return version;
	}
	/**
	 * Falls back from the compatible version to the current version, then to "0" when neither
	 * parameter was found at init.
	 */
	public String getCompatibleVersion(){
		if (versionCompatible!=null)
			return versionCompatible;
		if (version!=null)
			return version;
		return "0";
	}
	public String getOwnerName(){
		return getFrame().getName();
	}

	public GearFrame getFrame() {
		return frame;
	}
	
	public void setFrame(GearFrame frame) {
		this.frame = frame;
	}

	/**
	 * The effective level is the lower of the device's and the frame's. A device at 1 in a frame
	 * at 0 gives 0, which makes isReadOnly true.
	 */
	public int getAccessLevel(){
		return Math.min(accessLevel,getFrame().getAccessLevel());
	}
	public void setAccessLevel(int accessLevel){
		this.accessLevel=accessLevel;
	}
	
	public abstract boolean isInitialized();
	
	/**
	 * A null ID matches only when the primary identifier is null. Otherwise the primary identifier
	 * is checked, then each non-null secondary identifier.
	 */
	public boolean matchesIdentifier(String primaryID){
		if (primaryID==null){
			if (getPrimaryIdentifier()==null)
				return true;
			else
				return false;
		}
		String myID=getPrimaryIdentifier();
		if (myID!=null && myID.equals(primaryID))
			return true;
		String[] secondary=getSecondaryIdentifiers();
		if (secondary!=null){
			for (String id:secondary){
				if (id!=null && id.equals(primaryID)){
					return true;
				}
			}
			return false; // did not match any of the secondary
		}
		return false;
	}
	
	/**
	 * Built from the frame's hardware ID, slot name and base name. A frame "F1", slot 2 and base
	 * "Enc" give "F1<br>Slot 2:Enc"; the result is null when the frame has no hardware ID.
	 * Permission checks in this class pass this value.
	 */
	@Override
	public String getHardwareIdentifier(){
		String parentID=getFrame().getHardwareIdentifier();
		if (parentID!=null){
			return getFrame().getHardwareIdentifier()+"<br>"+getSlotName()+":"+getBaseName();
		}
		return null;
	}
	
	/**
	 * Uses "<br>" before the base name where the hardware ID uses ":", giving "F1<br>Slot
	 * 2<br>Enc" for the same example.
	 */
	@Override
	public String getPrimaryIdentifier(){
		return getFrame().getPrimaryIdentifier()+"<br>"+getSlotName()+"<br>"+getBaseName();
	}
	
	/**
	 * Applies the primary identifier's slot and base-name suffix to each of the frame's secondary
	 * identifiers; null when the frame has none.
	 */
	public String[] getSecondaryIdentifiers(){
		String[] secondaryIdentifiers = getFrame().getSecondaryIdentifiers();
		if (secondaryIdentifiers!=null){
			String[] retStrings=new String[secondaryIdentifiers.length];
			for (int i=0; i<secondaryIdentifiers.length; i++){
				retStrings[i]=secondaryIdentifiers[i]+"<br>"+getSlotName()+"<br>"+getBaseName();
			}
			return retStrings;
		}
		return null;
	}
	
	public ICacheableInfoFactory getCache() {
		return getCache(true);
	}
	
	/**
	 * Double-checked creation: the unlocked null test keeps later calls from taking the lock, and
	 * the second test inside the lock stops two threads from both creating a cache. With
	 * createIfNull false it may return null.
	 */
	public ICacheableInfoFactory getCache(boolean createIfNull) {
		if (privateCache==null && createIfNull) {
			synchronized(this) {
				if (privateCache==null) privateCache = createCache();
			}
		}
		
		return privateCache;
	}
	
	/**
	 * Acts only when a cache already exists and is an EOInfoCacheFactory whose default factory is
	 * an HttpInfoCache other than the shared default. The shared default is never cleared from
	 * here.
	 */
	protected void clearCache(boolean all) {
		ICacheableInfoFactory fact = getCache(false);
		if (fact instanceof EOInfoCacheFactory) {
			synchronized(fact) {
				ICacheableInfoFactory defaultFact = ((EOInfoCacheFactory)fact).getDefaultFactory();
				if (defaultFact instanceof HttpInfoCache && defaultFact!=HttpInfoCache.getDefault()) {
					((HttpInfoCache)defaultFact).clearCache(all);
				}
			}
		}
	}
	
	/**
	 * The device's own HTTP cache, governed by DeviceURLCacheControl for this device, wrapped in
	 * an EOInfoCacheFactory for this device.
	 */
	protected ICacheableInfoFactory createCache() {
		return new EOInfoCacheFactory(this,new HttpInfoCache(new DeviceURLCacheControl(this)));
	}
	
	public boolean isCacheInitialized() {
		if (getCache(false)!=null) return true;
		return false;
	}
	
	@Override
	public void paramUpdateFailed() {
		notifyDeviceChanged();
	}
	
	/**
	 * Checks the full parameter table, unlike hasParam, which asks the basic param info manager.
	 */
	public boolean hasFullParam(ObjectID oid) {
		ParamTable pTable = getParams();
		if(pTable != null) {
			if(pTable.get(oid) != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Tests to see if a parameter is known to the basic param info manager
	 */
	public boolean hasParam(ObjectID oid){
		return getBasicParamInfoManager().hasParam(oid);
	}
	
	@Override
	public boolean containsInCache(int oid) {
		// The field is read once into a local, so a close() that sets it to null cannot break the
		// call between the check and the use.
		ParamTable params = this.params;
		if (params!=null) {
			ExternalObjectTable eot = params.getExternalObjectTable();
			if (eot!=null) return eot.contains(OIDUtils.getFrom(oid));
		}
		return false;
	}
	
	@Override
	public boolean isCacheEmpty() {
		ParamTable params = this.params;
		if (params!=null) {
			ExternalObjectTable eot = params.getExternalObjectTable();
			if (eot!=null) return eot.isEmpty();
		}
		return true;
	}

	@Override
	public IQueueThread getUpdateNotificationThread() {
		return null;
	}

	public synchronized void setCommandTable(CommandTable cmds){
		cmdTable = cmds;
	}
	
	public CommandTable getCommands(){
		return cmdTable;
	}
	@Override
	public Device getDevice() {
		return this;
	}
	@Override
	public void putCommand(Param<?> p) {
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			cmdTable.putCommand(p);
		}
	}
	@Override
	public void deleteCommand(Param<?> p){
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			cmdTable.deleteCommand(p);
		}
	}
	@Override
	public Command createCommand(ObjectID oid) {
		// Read-only devices get no command; otherwise creation goes to reallyCreateCommand, which
		// subclasses can override.
		if (isReadOnly()) return null;
		return this.reallyCreateCommand(oid);
	}
	
	protected Command reallyCreateCommand(ObjectID oid) {
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			return cmdTable.createCommand(oid);
		}
		return null;
	}
	@Override
	public boolean hasCommands(){
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			return cmdTable.hasCommands();
		}
		return false;
	}
	@Override
	public ObjectID[] listCommands(){
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			return cmdTable.listCommands();
		}
		return null;
	}
	@Override
	public Param<?> getCommand(ObjectID oid){
		CommandTable cmdTable=getCommands();
		if (cmdTable!=null){
			return cmdTable.getCommand(oid);
		}
		return null;
	}
	
	@Override
	public void cancelResponse(Command c) {
		
	}

	/**
	 * Offline or uninitialized devices refuse at once. An execution ID is assigned only when the
	 * command has a listener and a callback, so the response can be matched to this run.
	 */
	@Override
	public boolean executeCommand(Command c) {
		if (!isOnline() || !isInitialized())
			return false;
		if (c.getListener()!=null && c.hasCallback()){
			c.setExecutionID(generateCommandExecutionID(c.getCommandID()));
		}
		return reallyExecuteCommand(c);
	}
	protected boolean reallyExecuteCommand(Command c) {
		return false;
	}
	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dType, int precision) {
		return null;
	}
	
	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer extObj, int dType, int precision) {
		return null;
	}
	/**
	 * Whether the device supports subscriptions
	 * @return true if the device supports subscriptions
	 */
	public boolean isSupportsSubscription() {
		return false;
	}
	public boolean isAllowed(String permission) {
		return DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getHardwareIdentifier(), permission);
	
	}
	public void printTable(String message) {
		getParams().printTable(message);
	}

	/**
	 * Re-applies the parameter's current value as a set response from its own update source.
	 * Encoding failures are ignored.
	 */
	protected void resetParam(Param<?> param) {
		try {
			param.setValue(param.getUpdateSource(),param.getValue(),Param.UpdateType.SetResponse);
		} catch (ParameterEncodingException e) {
			//ignored
		}
	}
	protected void resetParam(Param<?> param, int index) {
		try {
			param.setValue(param.getUpdateSource(),param.getValue(index),index,Param.UpdateType.SetResponse);
		} catch (ParameterEncodingException e) {
			//ignored
		}
	}
	
		
	/**
	 * True when the OID's old integer form is in RESERVED_DEVICE_OIDS. A null OID, a null integer
	 * form or a NumberFormatException gives false.
	 */
	private boolean isReservedOid(ObjectID oid) {
		if(oid == null) {
			return false;
		}
		try {
			Integer intOid = oid.getOldOID();
			if(intOid == null) {
				return false;
			}
			for(int reservedOid : CommonOids.RESERVED_DEVICE_OIDS) {
				if(intOid == reservedOid) {
					return true;
				}
			}
			
		} catch(NumberFormatException e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Only the device in slot 0 can own reserved frame OIDs. The OID counts when it is in
	 * RESERVED_FRAME_OIDS or equals any value in the MFC_SLOT_NAMES parameter.
	 */
	private boolean isReservedFrameOid(ObjectID oid) {
		if(oid == null || getSlot() != 0) {
			return false;
		}
		try {
			Integer intOid = oid.getOldOID();
			if(intOid == null) {
				return false;
			}
			//Check for reserved frame OIDs
			for(int reservedOid : CommonOids.RESERVED_FRAME_OIDS) {
				if(intOid == reservedOid) {
					return true;
				}
			}
			//Check for slot # names
			Param<?> p = this.getParam(OIDUtils.getFrom(CommonOids.MFC_SLOT_NAMES));
			if(p instanceof ParamInt) {
				for(Number i : ((ParamInt)p).getValue()) {
					if(i != null) {
						if(i.intValue() == intOid) {
							return true;
						}
					}
				}
			}
			return false;
		} catch(NumberFormatException e) {
			return false;
		}
	}
	
	public void setLocaleInfo(IDeviceLocaleInfo localeInfo){
		this.localeInfo=localeInfo;
	}
	
	/**
	 * Gets any aliases associated with a specific OID, as loaded from the device's alias map.
	 * Alias map entries have the following form:
	 * <entry oid="265" alias="808"/>
	 * @return An array of ObjectID values representing aliases, or null if there is no param table
	 */
	@Override
	public ObjectID[] getAliases(ObjectID oid) {
		ParamTable pTable=getParams();
		if(pTable == null){
			return null;
		}
		return pTable.getAliases(oid);
	}
	
	@Override
	public void addAlias(ObjectID primaryOID, ObjectID alias) {
		ParamTable pTable=getParams();
		if(pTable != null){
			pTable.addAlias(primaryOID, alias);
		}
	}
    /**
     * True for parameters in the minimal set, template OIDs, alarmable parameters
     * and reserved device or frame OIDs.
     */
    @Override
    public boolean isOidInMinimalSet(ObjectID oid){
      Param<?> param = getParam(oid);
      if (param != null && ( param.isInMinimalSet()) ||
            getParams().isTemplateOid(oid) ||
            isAlarmable(param) ||
            isReservedOid(oid) ||
            isReservedFrameOid(oid) ){
		return true;
      }
      
      return false;
}	
}
