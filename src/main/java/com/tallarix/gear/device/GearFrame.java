package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for managing Gear Devices communicating on a connection
 * 
 */
@SuppressWarnings("unused")
public abstract class GearFrame extends AbstractResourceOwner<GearFrame> implements DeviceListener {

	private static Logger cat = LoggerFactory.getLogger(GearFrame.class);

	public static final String DEFAULT_CATEGORY = "openGear Frames";

	/**
	 * The DS state is unknown
	 */
	public static final int DS_CODE_UNKNOWN = 0;

	/**
	 * Ds was enabled from the frame, as the last known state
	 */
	public static final int DS_CODE_ENABLED = 1;

	/**
	 * Ds was disabled from the frame
	 */
	public static final int DS_CODE_DISABLED_FROM_FRAME = 2;

	/**
	 * DS was disabled from the device
	 */
	public static final int DS_CODE_DISABLED_FROM_DEVICE = 3;

	/**
	 * DS was not available for this slot as the last known state
	 */
	public static final int DS_CODE_UNAVAILABLE = 4;

	/**
	 * DS was not available because the device was offline
	 */
	public static final int DS_CODE_DEVICE_UNAVAILABLE = 5;

	/**
	 * DS was not available because the frame is offline
	 */
	public static final int DS_CODE_FRAME_UNAVAILABLE = 6;

	/**
	 * The device has the ability to multiselect and must be done from the device controller page
	 */
	public static final int DS_CODE_USE_MULTI_SET = 7;

	/**
	 * URM is not available (frame maybe be temporarily offline)
	 */
	public static final int URM_UNAVAILABLE = 0;

	/**
	 * URM is turned off on frame
	 */
	public static final int URM_DISABLED = 1;

	/**
	 * URM is turned on on the frame
	 */
	public static final int URM_ENABLED = 2;

	public static final long BOB = 10;

	public static final byte BOB2 = (byte) 0x0f;

	/**
	 * Generally where devices should be closed, this is to prevent the calling thread from blocking.
	 */
	private IQueueThread closeQueue = new QueueThread("Frame Close", 50, true);

	/**
	 * 0 for "readonly" access, 1 otherwise; setAccessLevel may change it later.
	 */
	private int accessLevel;

	/**
	 * All devices in this frame
	 */
	private DeviceTable devices = new DeviceTable();

	/**
	 * The connection properties of the device, this provides a set of properties reflecting the settings to connect to the device over the network.
	 */
	private ConnectionSettings connectionSettings;

	/**
	 * The list of listeners listening for changes in this frame.
	 */
	private List<GearFrameListener> listeners = new CopyOnWriteArrayList<GearFrameListener>();

	/**
	 * A boolean indicating that this frame has been closed and should not be reused as all devices are closed.
	 */
	private boolean closed;

	private ParamInt slotNameParam = null;

	private ParamInt slotDataSafeParam = null;

	private ParamString masterPasswordParam = null;

	/**
	 * The Default hardware identifier value for this frame determine on the initialization for checking later
	 */
	private String hardwareIDParamValue = null;

	/**
	 * The current URM State
	 */
	private int urmState = URM_UNAVAILABLE;

	/**
	 * The slot of the device monitoring frame level parameters for gear
	 */
	private int deviceConfigSlot = -1;

	/**
	 * The current status of the Gear Frame
	 */
	private int status;

	/**
	 * The current status message of the Gear Frame
	 */
	private String statusMessage;

	/**
	 * Stores the mutex for the status and status message
	 */
	private Object statusUpdateMutex = new Object();
	/**
	 * Param and listener pairs attached to the controller's params, removed on the next refresh or
	 * by clearOldMFCParams.
	 */
	private Collection<Map.Entry<Param<?>, ParamListener>> listenersToClose = new CopyOnWriteArrayList<Map.Entry<Param<?>, ParamListener>>();

	/**
	 * Creates a Gear Frame object.
	 * @param connectionSettings the connection settings for this frame.
	 */
	public GearFrame(ConnectionSettings connectionSettings) {
		super();
		this.connectionSettings = connectionSettings;
		// The defaults are stored before access is read, so the comparison below has a value to
		// test.
		if(connectionSettings.getSetting("node-name") == null)
			connectionSettings.setPersistentSetting("node-name", nextName());
		if(connectionSettings.getSetting("access") == null)
			connectionSettings.setPersistentSetting("access", "edit");
		// Any access value other than "readonly", including "edit", gives access level 1.
		if(connectionSettings.getSetting("access").equals("readonly")) {
			accessLevel = 0;
		} else {
			accessLevel = 1;
		}
		
		
		
		// Called from the constructor, so an override runs before subclass fields are initialized.
		registerSelf();
		
	}

	/**
	 * Registers this frame with the frame connection manager; may be overridden.
	 */
	protected void registerSelf() {
	  DashboardSettings.getFrameConnectionManager().registerFrame(this);
	}

	public void addDevice(Device device) {
		// A closed frame never adopts a device; it closes it instead.
		if(closed) {
			device.close();
		} else {
			device.addDeviceListener(this);
			devices.put(device);
			if(device.isInitialized()) {
				notifyDeviceAdded(device, true);
				updateStatus();
			} else {
				// A device that is not yet initialized is announced twice. It is announced now
				// with initialized=false, only to listeners that opt in, and again with true from
				// this one-shot listener, which removes itself once the device reports
				// initialized.
				DeviceListener tmpDeviceListener = new DeviceListener2() {
					
					@Override
					public void deviceChanged(Device device) {
						if(device.isInitialized()) {
							device.removeDeviceListener(this);
							notifyDeviceAdded(device, true);
							updateStatus();
						}
					}
					
					@Override
					public void deviceClosed(Device device) {
						
					}
					
					@Override
					public void statusChanged(Device device) {
						
					}
					/**
					 * This method is invoked when a DeviceProperty has changed its value.
					 * 
					 * @param propertyName
					 *            the property of the device
					 * @param oldValue
					 *            the old value of the device
					 * @param newValue
					 *            the new value of the device
					 */
					public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
						// Property updates reach devicePropertyUpdated only while this temporary
						// listener is attached, that is, until initialization.
						devicePropertyUpdated(device,propertyName,oldValue,newValue);
					}
				};
				device.addDeviceListener(tmpDeviceListener);
				notifyDeviceAdded(device, false);
			}
		}
	}

	/**
	 * This method is invoked when a device property was updated.
	 * @param propertyName
	 *            the property of the device
	 * @param oldValue
	 *            the old value of the device
	 * @param newValue
	 *            the new value of the device
	 */
	protected void devicePropertyUpdated(Device device, String propertyName, Object oldValue, Object newValue) {
		
	}

	/**
	 * Returns the device specified by the given slot or null if the device is not found of if the slot is invalid
	 * 
	 * @param slot
	 *            the slot number of the device to return
	 * 
	 * @return the found device or null if it does not exist
	 */
	public Device getDevice(int slot) {
		DeviceTable table = getDevices();
		// Missing tables or slots give null rather than an exception.
		if(table == null)
			return null;
		return table.get(slot);
	}

	public DeviceTable getDevices() {
		return devices;
	}
	/**
	 * return the name of this frame.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * This method will loop through all devices in this frame and close them.
	 */
	public void closeAllDevices() {
		Iterator<Device> iter = devices.iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			device.close();
		}
	}
	
	public void refreshAllDevices() {
		Iterator<Device> iter = devices.iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			device.refreshAll();
		}
	}
	
	public void refreshAllDeviceUI() {
		Iterator<Device> iter = devices.iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			device.notifyDeviceChanged();
		}
	}
	protected void notifyFrameClosed(int closeReason) {
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			GearFrameListener listener = iter.next();
			listener.frameClosed(this,closeReason);
		}
		// The listener list is replaced, so the closed frame no longer references its listeners.
		// Later adds are refused because the frame is closed.
		listeners = new LinkedList<GearFrameListener>();
	}
	
	protected void notifyURMIdentifiersUpdated() {
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			GearFrameListener listener = iter.next();
			// Only URMGearFrameListener listeners receive this.
			if (listener instanceof URMGearFrameListener) 
			((URMGearFrameListener)listener).urmIdentifiersUpdated(this);
		}
	}
	protected void notifyPropertyUpdated(String propertyName,Object oldValue, Object newValue) {
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				GearFrameListener dest = iter.next();
				// Only GearFrameListener2 listeners receive property updates. A failing listener
				// is logged and the rest still run.
				if (dest instanceof GearFrameListener2)
					((GearFrameListener2)dest).propertyUpdated(propertyName, oldValue, newValue);
			} catch(Exception e) {
				cat.error("Exception thrown in param replace listener",e);
			}
		}
	}
	protected void notifyDeviceAdded(Device device, boolean initialized) {
		if(device == null)
			return;
		
		// The controller's params feed the frame-level fields, so they are re-read whenever slot 0
		// is added.
		if (device.getSlot()==0) { //frame Controller
			refreshMFCControlledParams();
		}
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				GearFrameListener listener = iter.next();
				// Uninitialized devices reach only listeners that ask for them.
				if(!initialized && !listener.isNotifyOnUninitializedDeviceAdd())
					continue;
				listener.deviceAdded(this, device);
			} catch(Exception e) {
				cat.error("Exception thrown in device add listener",e);
			}
		}
	}

	protected void notifyDeviceRemoved(Device device) {
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				GearFrameListener listener = iter.next();
				listener.deviceRemoved(this, device);
			} catch(Exception e) {
				cat.error("Exception thrown in device remove listener",e);
			}
		}
	}

	protected void notifyStatusChanged(int status, String message) {
		Iterator<GearFrameListener> iter = listeners.iterator();
		while(iter.hasNext()) {
			try {
				GearFrameListener listener = iter.next();
				listener.statusChanged(this, status, message);
			} catch(Exception e) {
				cat.error("Exception thrown in status changed listener",e);
			}
		}
	}

	/**
	 * This method adds a FrameListener
	 * @param obj the listener to add; ignored if the frame is closed, the listener is null or already added.
	 */
	public void addGearFrameListener(GearFrameListener obj) {
		if(!isClosed() && obj != null && !listeners.contains(obj)) {
			listeners.add(obj);
		}
	}

	/**
	 * This method will search through all devices in this frame and close those that are reported as offline, or all of them if the frame is offline.
	 */
	public void closeAllDeadDevices() {
		Iterator<Device> iter = devices.iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			// When the frame itself is offline, every device is closed.
			if(!isOnline() || !device.isOnline())
				device.close();
		}
	}

	/**
	 * Closes the frame using a new thread, so any threads currently using this frame have a chance to finish before all items become closed.
	 * 
	 */
	public void closeGearFrameNewThread(final int closeReason) {
		// The frame is marked closed at once, so addDevice and addGearFrameListener reject work
		// before the queued close runs.
		closed = true;
		Runnable myRunnable = new Runnable() {
			public void run() {
				closeGearFrame(closeReason);
			}
		};
		closeQueue.invokeLater(myRunnable);
	}

	/**
	 * Closes the frame and all devices in this frame.
	 * 
	 */
	public void closeGearFrame(final int closeReason) {
		// The order matters. The resource is removed first. Closing devices then fires
		// deviceClosed, so listeners get deviceRemoved for each device before frameClosed, after
		// which they are dropped.
		closed = true;
		notifyResourceRemoved(this, true);
		closeAllDevices();
		notifyFrameClosed(closeReason);
	}

	public void deviceChanged(Device device) {
	  if (device!= null && device.getSlot()==0) 
	    refreshMFCControlledParams();
	}

	public void deviceClosed(Device device) {
		Device deviceInMap= null;
		synchronized(this) {
			if(device != null){
			  // The device stored at the slot is read before removal. If another device occupies
			  // that slot, it is closed as well. Listener calls happen outside the frame lock.
			  deviceInMap = devices.get(device.getSlot());
				devices.remove(device);
			}
		}
		if(device != null) {
		  notifyDeviceRemoved(device);
	        // Only devices with a visible slot number affect the frame status.
	        if(device.isSlotNumberVisible())
	        	updateStatus();
			if(deviceInMap != device && deviceInMap !=null)
	        	deviceInMap.close();
		}
	}

	public ConnectionSettings getConnectionSettings() {
		return connectionSettings;
	}
	
	public String getLongName() {
		return getName();
	}

	public String getName() {
		return connectionSettings.getSetting("node-name");
	}

	public String getStatusText() {
		String statusMessage = "Online";
		int status = Alarm.INFO;
		Iterator<Device> iter = getDevices().iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			// The worst status wins; on a tie the first device found is kept. A frame with no
			// devices reports "Online".
			if(Alarm.worseThan(device.getStatus(), status)) {
				status = device.getStatus();
				statusMessage = (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") + device.getDeviceName() + ": " + device.getStatusText();
			}
		}
		return statusMessage;
	}

	public int getStatus() {
		int status = Alarm.INFO;
		Iterator<Device> iter = getDevices().iterator();
		while(iter.hasNext()) {
			Device device = iter.next();
			// The highest numeric device status, or 0 with no devices.
			status = Math.max(status, device.getStatus());
		}
		return status;
	}

	/**
	 * Every frame created without a node-name gets this same default.
	 */
	public static String nextName() {
		return "Frame";
	}

	public void removeAllDeviceListeners() {
		listeners.clear();
	}

	public void removeGearFrameListener(GearFrameListener obj) {
		if(!isClosed())
			listeners.remove(obj);
	}
	
	public void setConnectionSettings(ConnectionSettings connectionSettings) {
		this.connectionSettings = connectionSettings;
	}
	/**
	 * This method will set the name of the this frame
	 * @param newName the new name to apply
	 * 
	 */
	public void setName(String newName) {
		// Null or blank names are ignored; the name is trimmed before it is stored.
		if(newName != null) {
			newName = newName.trim();
			if(newName.length() > 0) {
				connectionSettings.setPersistentSetting("node-name", newName);
			}
		}
	}

	/**
	 * Adds the param and the listener to the mfc to stop listening if it needs to be disposed of 
	 * @param p parameter to monitor
	 * @param listen correspond listener attached to the parameter
	 */
	protected void addMFCMonitoredparam(Param<?> p, ParamListener listen) {
		listenersToClose.add(new MapEntry<Param<?>, ParamListener>(p, listen));
	}

	/**
	 * This should be called to cleanup any input from the frame controller to the frame, this will be performed automatically when setting up new input
	 */
	protected void clearOldMFCParams()
	{
	// The list is swapped under the lock, and listeners are removed outside it. Entries added by a
	// refresh running meanwhile go into the new list and are kept.
	Collection<Map.Entry<Param<?>, ParamListener>> listeners = null;
		synchronized(this) {
			if (listenersToClose == null || listenersToClose.isEmpty())
			{
				return;
			}
			listeners = listenersToClose;
			listenersToClose = new CopyOnWriteArrayList<Map.Entry<Param<?>, ParamListener>>(); // Just in case we get more calls while doing this
		}
		
		
		if (listeners != null ) {
			Iterator<Map.Entry<com.tallarix.gear.param.Param<?>, ParamListener>> it = listeners.iterator();
			Map.Entry<Param<?>, ParamListener> entry = null;
			while(it.hasNext())
			{
			  entry = it.next();
			  // Entries with a null param or listener are skipped rather than failing the whole
			  // cleanup.
			  if (entry == null || entry.getKey() == null || entry.getValue() == null)
			      continue;
			  entry.getKey().removeParamListener(entry.getValue());
			}
				
		}

	}
	/**
	 * This method will retrieve parameters from the frame controller
	 * @param oid the object ID of the parameter
	 */
	public Param<?> getFrameControllerParam(ObjectID oid)
	{
	    Device d  = this.getDevice(0);
	    if (d == null)
	        return null;
	    return d.getParam(oid);
	}
	
	/**
	 * This is a private method for listening to the MFC for parameter monitoring
	 */
	protected void refreshMFCControlledParams()
	{
    // Listeners from the previous pass are removed first. This method runs on every slot 0 add or
    // change, so without this step listeners would stack up on the controller's params.
    clearOldMFCParams();
    ParamInt dataSafeDisabled =null;
    ParamInt slotNameOverrides = null;
    ParamString masterPasswordParam = null;
    ParamString categoryParam = null;
    ParamString configURLParam = null;
    ParamString indexURLParam = null;
    
    Param<?> frameNameParam = null;
    String frameIDParamValue = null;
    int deviceConfigSlot = -1;
    
    DeviceTable table = getDevices();
    if (table != null) {
      Device device = table.get(0);
      if (device != null) {
        ParamTable params = device.getParams();
        if (params != null) {
          // Find the device slot
          Param<?> tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_CONFIG_SLOT));
          if (tmpParam instanceof ParamInt) {
            deviceConfigSlot = ((ParamInt) tmpParam).getValue(0).intValue();
          } else {
            Param<?> paramBaseName = params.get(OIDUtils.getFrom(CommonOids.PRODUCT_NAME));
            tmpParam = params.get(OIDUtils.getFrom(CommonOids.MAIN_SOFTWARE));
            if (tmpParam != null && paramBaseName != null) {
              String value = tmpParam.getValueAsString();
              if (value != null && value.length() > 0) {
                try {
                  // The first character of the 0x010b value is read as a digit. For example, "2.1"
                  // gives 2, which is at least 2, so the slot becomes 0; "1.5" leaves -1. A value
                  // such as "v2" throws NumberFormatException, which is ignored, so the slot stays
                  // -1 unless the base-name check already matched.
                  if (paramBaseName.getValue(0).equals("MFC-8320-S") || Integer.parseInt(String.valueOf(value.charAt(0))) >= 2) {

                    deviceConfigSlot = 0;
                  }
                } catch (NumberFormatException nfe) {
                }
              }
            }
          }
          
          tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_SLOT_DATA_SAFE));
          if (tmpParam != null && (tmpParam instanceof ParamInt))
            dataSafeDisabled = (ParamInt) tmpParam;
          
          tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_SLOT_NAMES));
          if (tmpParam != null && (tmpParam instanceof ParamInt)) {
            slotNameOverrides = (ParamInt) tmpParam;
            // The field is set here and again at the end of the method with the same value.
            slotNameParam = slotNameOverrides;
            addSlotNameListeners(slotNameOverrides, params);
          }
          
          tmpParam = params.get(OIDUtils.getFrom(CommonOids.FRAME_ID));
          // With no elements the hardware identifier value stays null.
          if (tmpParam != null && tmpParam.getElementCount() > 0)
            frameIDParamValue= tmpParam.getValueAsString(0);

          
          tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_MASTER_PASSWORD));
          if (tmpParam != null && tmpParam.getElementCount() > 0 && tmpParam instanceof ParamString)
            masterPasswordParam = (ParamString) tmpParam;

          tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_DEVICE_CATEGORY));
          if (tmpParam != null && tmpParam.getElementCount() > 0 && tmpParam instanceof ParamString) {
              categoryParam = (ParamString)tmpParam;
           
              com.tallarix.gear.param.ParamListener listen = new com.tallarix.gear.param.ParamListener () {
                public void paramChanged(Param<?> param) {
                  updateStringParameterInCS(param,"node-category",DEFAULT_CATEGORY);
                  notifyURMIdentifiersUpdated();        }     
                  
              };
              categoryParam.addParamListener(listen);
              addMFCMonitoredparam(categoryParam, listen);
             
          }   
          tmpParam = params.get(OIDUtils.getFrom(CommonOids.MFC_FRAME_NAME));
          if (tmpParam != null && tmpParam.getElementCount() > 0) {
              frameNameParam = tmpParam;
              com.tallarix.gear.param.ParamListener listen = new com.tallarix.gear.param.ParamListener () {
                public void paramChanged(Param<?> param) {
                  if (!isNameEditable() && param!= null && param.getElementCount() >0)
                  {
                      ConnectionSettings cs = getConnectionSettings();
                       if (cs == null)
                           return;
                       String oldName = getName();
                       cs.setPersistentSetting("node-name", param.getValueAsString(0));
                       // Each device gets a DeviceName event with the same old and new value, so
                       // views showing frame-qualified device names redraw.
                       notifyPropertyUpdated("node-name", oldName, getName());
                       DeviceTable dt = getDevices();
                       if (dt != null) {
                           Iterator<Device> it = dt.iterator();
                           Device d = null;
                           while(it.hasNext())
                           {
                               d = it.next();
                               d.notifyPropertyUpdated(false,"DeviceName", d.getDeviceName(), d.getDeviceName());
                           }
                       }
                       
                  }
                 
                }     
                  
              };
              // When the name is not user-editable, the controller's name is applied at once
              // without a property event. The listener below keeps it in sync afterwards.
              if (!isNameEditable() && frameNameParam.getElementCount() > 0)
              {
                  ConnectionSettings cs = getConnectionSettings();
                   if (cs != null)
                       cs.setPersistentSetting("node-name", frameNameParam.getValueAsString(0));
              }
              frameNameParam.addParamListener(listen);
              addMFCMonitoredparam(frameNameParam, listen);
         }  
          
          configURLParam = addCSParamStringToWatch(params.get(OIDUtils.getFrom(CommonOids.MFC_CONFIG_URL)),"config-url",null);
          indexURLParam = addCSParamStringToWatch(params.get(OIDUtils.getFrom(CommonOids.MFC_INDEX_URL)),"index-url",null);
        }
      }
    }

    // Every field is replaced together from the locals. If slot 0 or its param table is missing,
    // the fields are reset to -1 or null rather than keeping stale values.
    this.deviceConfigSlot = deviceConfigSlot;
    slotDataSafeParam = dataSafeDisabled;
    slotNameParam = slotNameOverrides;
    hardwareIDParamValue = frameIDParamValue;
    this.masterPasswordParam = masterPasswordParam;
    // When a param is null these calls return without touching the settings. A category or URL
    // seen earlier therefore stays in the connection settings after the controller stops reporting
    // it.
    updateStringParameterInCS(categoryParam,"node-category",DEFAULT_CATEGORY);
    updateStringParameterInCS(configURLParam,"config-url",null);
    updateStringParameterInCS(indexURLParam,"index-url",null);
    notifyResourceChanging(this);
	}
	
	/**
	 * Adds a parameter that corresponds to a connection setting to watch, and updates the parameter
	 * @param parameter the parameter expected to be a string
	 * @param settingName the name of the connection setting to update when the parameter changes
	 * @param defaultValue the default value of the connection setting
	 * @return the parameter being watch (null if the parameter is not an instance of string)
	 */
	protected ParamString addCSParamStringToWatch(Param<?> parameter, final String settingName, final String defaultValue)
	{
        // Anything but a ParamString returns null and gets no listener.
        if (!(parameter instanceof ParamString))
            return null;
        
        final ParamListener listener = new ParamListener() {
          public void paramChanged(Param<?> param) {
            updateStringParameterInCS(param,settingName, defaultValue);
            notifyURMIdentifiersUpdated();
        }           
        };
        parameter.addParamListener(listener);
        // Registered so the next refresh removes this listener.
        addMFCMonitoredparam(parameter, listener);
        return (ParamString)parameter;
	}
	
	/**
	 * Updates a parameters from the connection settings
	 * @param parameter the parameter to set the connection setting (must be string)
	 * @param settingName the name of the connection setting to update
	 * @param defaultValue the default value is the parameter has a valid value
	 */
	protected void updateStringParameterInCS(Param<?> parameter, String settingName, String defaultValue)
	{
        // A null param or one with no elements leaves the setting unchanged.
        if (parameter == null || parameter.getElementCount() <=0)
            return;
        
        String newStringValue = parameter.getValueAsString(0);
        String oldStringValue = getConnectionSettings().getSetting(settingName);
       
        // The default replaces only a null value, not a blank one. For example, a category param
        // holding "" removes node-category, and getCategory then falls back to DEFAULT_CATEGORY.
        if (newStringValue == null && defaultValue != null )
          newStringValue = defaultValue;
        
        if (newStringValue != null && newStringValue.trim().length() > 0)
        {
            if (oldStringValue == null || !oldStringValue.equals(newStringValue))
            {
                // Values learned from the controller go in as temporary settings, unlike
                // node-name, which is set as persistent.
                getConnectionSettings().setTemporarySetting(settingName, newStringValue);
                notifyPropertyUpdated(settingName, oldStringValue, newStringValue);
            }
        }
        else if (oldStringValue != null && (newStringValue == null || newStringValue.trim().length() == 0) )
        {
            // An empty value is no value
            getConnectionSettings().removeTemporarySetting(settingName);
            notifyPropertyUpdated(settingName, oldStringValue, newStringValue);
        }
	}
	
    private void addSlotNameListeners(ParamInt slotNameOverrides,
                                      ParamTable params) {
        Object[] values = slotNameOverrides.getValue();
        if (values!= null)
        {
            Param<?> pValue = null;
            for(int i = 0; i < values.length; i++) 
            {
                if (values[i] == null)
                    continue;
                // Each element names an OID either as a number or as a string, and its index i is
                // the slot number. Null elements and OIDs not found on the controller are skipped.
                ObjectID oid = (values[i] instanceof Number ? OIDUtils.getFrom(((Number) values[i]).intValue()) : OIDUtils.getFrom(values[i].toString()));
                pValue = params.get(oid);
                if (pValue == null)
                   continue;
                
              com.tallarix.gear.param.ParamListener listen = new NameNotifier(i);
              
              pValue.addParamListener(listen);
              addMFCMonitoredparam(pValue, listen);

                // The notifier is fired once now so the slot shows its current name without
                // waiting for a change.
                listen.paramChanged(pValue); // Trigger the message
                
            }
        }
    }
	
	/**
	 * Checks the enabled state of this slot for data safe
	 * @param slot the slot to check
	 * @return one of the DS_CODE values describing the data safe state of the slot
	 */
    public int getDataSafeEnabledState(int slot) {
        // A local copy is taken because refreshMFCControlledParams may replace the field during
        // this check.
        ParamInt dsParam = slotDataSafeParam;
        
        // Frame availability is checked first, so an offline or closed frame reports
        // FRAME_UNAVAILABLE even when the data-safe param is missing.
        if (!isOnline() || isClosed()) 
            return DS_CODE_FRAME_UNAVAILABLE;
        if (dsParam == null || slot <0 || slot >= dsParam.getElementCount()) {
        	return DS_CODE_UNAVAILABLE;
        } else {
            Number num = dsParam.getValue(slot);
            // Only 0 means enabled; any other value, or null, counts as disabled from the frame.
            if (num != null && num.intValue() == 0) 
                return DS_CODE_ENABLED;
            else
                return DS_CODE_DISABLED_FROM_FRAME;
        }
    }
    
    /**
     * This is a utility method to get the paramater value
     * @param slot the slot in this frame
     * @param oid the oid of the parameter to request
     * @param defaultText if an error happens return this value
     * @return parameters value
     */
    protected String getParamValue(int slot, ObjectID oid, String defaultText) {
        DeviceTable dTable = getDevices();
        if (dTable != null){
               Device d = getDevices().get(slot);
               if (d != null)
                return d.getParamValue(oid, defaultText);
        }return null;
    }

    /**
     * This method returns overriden slotName parameter
     * @param slot the slot the parameter lives in
     * @return the name of this field
     */
    public String getSlotNameOverride(int slot) {
        ParamInt slotParam = slotNameParam;

        if (slotParam == null || slot < 0 ||slot >= slotParam.getElementCount() )
            return null;
        
                // The element is an OID; the override name is that param's value on the slot 0
                // device.
                Object data = slotParam.getValue(slot);
                if (data != null)
                {
                    if (data instanceof Number)
                        return getParamValue(0, OIDUtils.getFrom(((Number)data).intValue()), null);
                    else 
                        return getParamValue(0, OIDUtils.getFrom(data.toString()), null);
                }
         
            return null;
            
        
       
    }

    public String getCategory() {
        return getCategory(getConnectionSettings());
    }
    /**
     * This method returns the device controls or information options
     * @return the monitoring device (if any) null is returned if there is no device
     */
	public Device getConfigurationDevice()
	{	    
        // Whenever config-url is set, no configuration device is returned.
        if (getConfigURL() != null)
          return null;
	    DeviceTable dt = getDevices();
	    if (dt != null)
		  return dt.get(getDeviceConfigSlot());
	    return null;
	}
	protected int getDeviceConfigSlot() {
		return deviceConfigSlot;
	}
	public boolean hasConfigURL()
	{
		// Unless getConfigurationDevice is overridden, this is true exactly when config-url is
		// set.
		if (getConfigurationDevice()== null && getConfigURL() != null)
			return true;
		return false;
	}
	public String getConfigURL() {
		return getConnectionSettings().getSetting("config-url");
	}
	public String getIndexURL() {
	    return getConnectionSettings().getSetting("index-url");
	}

    public void statusChanged(Device device) {
        updateStatus();        
    }

    /**
     * First evaluate the status and status text from the device and them fire an event to update listeners if the status changed from the last status
     */
    protected void updateStatus() {
        int tmpStat = 0;
        String tmpText= null;
        boolean fireUpdate = false;
        // Reading and comparing under the mutex means concurrent callers fire at most one event
        // per change. The event is sent outside the lock.
        synchronized(statusUpdateMutex) {
            // Get a local copy of the current status and status message
            tmpStat = getStatus();
            tmpText = getStatusText();

            // A null text is stored as "" so the comparison with statusMessage cannot throw.
            tmpText = (tmpText == null ? "" : tmpText);
            
            if (tmpStat != status || !tmpText.equals(statusMessage)) {
                status = tmpStat;
                statusMessage = tmpText;
                fireUpdate = true;
            }
        }
        // This runs on every call, even when the status did not change.
        updateDeviceOnlineStatus();
        if (fireUpdate)
        notifyStatusChanged(tmpStat, tmpText);
    }

    /**
     * Verify the devices status if the device is not reported as online.
     */
    protected void updateDeviceOnlineStatus()
    {
        if (!isOnline())
        {
            // We have a disconnection, verify the devices
            Iterator<Device> it = getDevices().iterator();
            Device device= null;
            while(it.hasNext())
            {
                device = it.next();
                // While the frame is offline, devices still marked online are forced offline. An
                // event fires only if setOnline actually took effect.
                if (device.isOnline())
                {
                    device.setOnline(false);
                    
                    if (!device.isOnline())
                        device.notifyStatusChanged();
                    
                }
            }
        }
    }
    public int getAccessLevel() {
    	return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
    	this.accessLevel = accessLevel;
    }
    
    public boolean isNameEditable() {
      ConnectionSettings cs = getConnectionSettings();
      // Without settings the name counts as editable; otherwise only MANUAL discovery allows
      // editing.
      if (cs == null)
          return true;
      String dType = cs.getDiscoveryType();
      
      return "MANUAL".equals(dType);
    }
    
    public ParamString getMasterPasswordParam() {
    	ParamString stringParam = masterPasswordParam;
    	if (stringParam != null && stringParam.getElementCount() > 0)
    		return stringParam;

    	return null;
    }
    
    public int getURMState() {
      return this.urmState;
    }
    
    public void setURMState(int state) {
      this.urmState = state;
     }
    
    public boolean isHidden() {
      // Visibility and write access are checked against the primary identifier.
      return  !DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getPrimaryIdentifier(), "read");
    }
    
    public boolean isReadOnly() {
      return  !DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getPrimaryIdentifier(), "write");
    }
    
    public boolean isClosed() {
        return closed;
    }
    
    protected void setHardwareIdentifierParamValue(String value) {
      this.hardwareIDParamValue = value;
    }
    
    protected String getHardwareIdentifierParamValue() {
      return this.hardwareIDParamValue;
    }
    
    public String getHardwareIdentifier() {
      return getHardwareIdentifier(true);
    }
    public static String getCategory(ConnectionSettings settings) {
        String catString = settings.getSetting("node-category");
        if (catString != null)
            return catString;
        return DEFAULT_CATEGORY;
    }
    
    public static String getHardwareIdentifier(ConnectionSettings settings,boolean includeCategory) {
      if (settings == null)
        return null;
      
      String hardwareID = settings.getSetting("hardwareID");
      if (hardwareID == null)
        return null;
      
      // For example, with no category set and hardwareID "ABC", this returns "openGear
      // Frames<br>ABC".
      if (includeCategory)
        return getCategory(settings)+"<br>"+hardwareID;
      else
        return hardwareID;
    }
    public String getHardwareIdentifier(boolean includeCategory) {
       String hardwareIdentifierParamValue = getHardwareIdentifierParamValue();
       String hardwareIdentifierFromSettings = getHardwareIdentifier(getConnectionSettings(),false);
       String defaultPrimaryIdentifier = getPrimaryIdentifier();
       
      String hardwareIdentifier = null;
      // The precedence is the controller's 0xff04 value, then the hardwareID setting, then the
      // primary identifier; empty strings are skipped.
      if (hardwareIdentifierParamValue != null && !hardwareIdentifierParamValue.isEmpty() )
        hardwareIdentifier = hardwareIdentifierParamValue;
      
      else if (hardwareIdentifierFromSettings != null && !hardwareIdentifierFromSettings.isEmpty())
        hardwareIdentifier = hardwareIdentifierFromSettings;
      
      else 
        hardwareIdentifier = defaultPrimaryIdentifier;
      
      if (includeCategory)
        return getCategory()+"<br>"+hardwareIdentifier;
      else
        return hardwareIdentifier; 
    }
    
    /**
     * The default identifier
     * @return the unique identifier for the for frame
     */
    public abstract String getPrimaryIdentifier();
    /**
     * Any passible identifiers associated with this frame
     * @return a list of unique identifiers
     */
    public abstract String[]  getSecondaryIdentifiers();

    public boolean changePasswordAndLock(boolean enableURM, boolean changePassword, String newPassword) {
     DeviceTable table = getDevices();
      if(table == null)
        return false;
      
      Device dev = getDevices().get(0);
      if (dev == null)
        return false;
      
      ParamTable pTable = dev.getParams();
      
      if (pTable == null)
        return false;
      
      Param<?> passwordParam = pTable.get(OIDUtils.getFrom(CommonOids.MFC_MASTER_PASSWORD));
      Param<?> urmStateParam = pTable.get(OIDUtils.getFrom(CommonOids.MFC_URM_STATE));
      Param<?> applyButtonParam = pTable.get(OIDUtils.getFrom(CommonOids.MFC_NETWORK_APPLY_BUTTON));
      
      // A password param is required only when changePassword is true. The URM state and apply
      // params are always required.
      if ((changePassword && passwordParam == null ) || urmStateParam == null || applyButtonParam == null)
        return false;  
      try 
      { 
        if (changePassword)
        {
          if (passwordParam.isArrayParameter())
            dev.requestParamChange(passwordParam, 0, newPassword);
          else
            dev.requestParamChange(passwordParam, newPassword);
        }
        
        // The URM state is written only when the current state is known; URM_UNAVAILABLE leaves it
        // unchanged.
        if (getURMState() == GearFrame.URM_DISABLED || getURMState() == GearFrame.URM_ENABLED) {
          dev.requestParamChange(urmStateParam, Integer.valueOf(enableURM ? URM_ENABLED : URM_DISABLED));
        }
       
        // Any value on the button should just send the change, we might not have a ConstraintIntChoice type
        Constraint constr = applyButtonParam.getConstraint();
        if (constr instanceof ConstraintIntChoice) {

          NamedChoice[] choices = ((ConstraintIntChoice)constr).getChoices();

          // The second choice is preferred, then the only one. With no choices, or no
          // ConstraintIntChoice, nothing is pressed, yet the method still returns true.
          if (choices.length >= 2)
            dev.requestParamChange(applyButtonParam, Integer.valueOf(choices[1].getValue()));
          else if (choices.length == 1)
              dev.requestParamChange(applyButtonParam, Integer.valueOf(choices[0].getValue()));
        }      
        
        return true;
      } catch (ParameterEncodingException e) {
        return false;
      }
    }
    public abstract boolean isOnline();

    
    /**
     * Re-fires the status of one slot so its displayed name refreshes when the override param
     * changes.
     */
    protected class NameNotifier implements ParamListener{
        private int slotNum;
        
        public NameNotifier(int slotNum) {
            this.slotNum = slotNum;
        }
        
        public void paramChanged(Param<?> param) {
            DeviceTable dTable = getDevices();
            if (dTable != null) {
                Device dev = dTable.get(slotNum);
                if (dev != null)
                    dev.notifyStatusChanged();
            }
        } 
        
    }
    /**
     * This class provides a simple implementation of the <tt>Map.Entry</tt>
     * interface.
     */
    protected static class MapEntry<K, V> implements Map.Entry<K, V> {
        private K key;
        private V val;

        /**
         * Make a map entry with the specified key and value.
         */
        public MapEntry( K key, V val ) {
            this.key = key;
            this.val = val;
        }

        /**
         * Get the key of the map entry
         */
        public K getKey() {
            return key;
        }

        /**
         * Get the value of this map entry
         */
        public V getValue() {
            return val;
        }

        /**
         * Replace the value of the map entry with the specified value
         */
        public V setValue( V value ) {
            V oldVal = val;
            val = value;
            return oldVal;
        }
    }

	/**
	 * False for a frame with no devices.
	 */
	public boolean hasDeviceThatSupportsSubscriptions() {
		for (Device d : devices) {
			if(d.isSupportsSubscription()) {
				return true;
			}
		}
		return false;
	}
}
