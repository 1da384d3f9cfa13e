package com.tallarix.gear.deviceclasses;

import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.IOException;

/**
 * 
 * Retargetting devices are pseudo devices used to retarget params between
 * other devices.
 * 
 * NOTE: it is highly recommended that you don't try to persist the features
 * used by this class. For one, that is wrong, the parameters are  provided
 * by a device. Secondly, in case that device becomes unavailable in between
 * restarts, you then can't persist the data. Instead, it is highly recommended
 * that you only use class-features when you don't care if you are storing
 * the data. In other words, it is ok to store the class features from
 * DeviceClassManager for OGLML components that were applied to features/params
 * that did exist after the user made the change.
 *
 */
public class RetargetDevice extends Device {

	private Device realDevice;

	private String deviceClass;
	
	private boolean initDone = false;

	/**
	 * Events from the real device are re-raised as if this device produced them. A change on the
	 * real device rebuilds the copied params.
	 */
	private DeviceListener2 deviceListener = new DeviceListener2() {

		@Override
		public void statusChanged(Device device) {
			RetargetDevice.this.notifyStatusChanged();
		}

		@Override
		public void deviceChanged(Device device) {
			RetargetDevice.this.initDevice(device);
		}

		@Override
		public void deviceClosed(Device device) {
			RetargetDevice.this.close();
		}

		@Override
		public void propertyUpdated(String propertyName,
				Object oldValue, Object newValue) {
			RetargetDevice.this.notifyPropertyUpdated(true, propertyName, oldValue, newValue);
		}		
	};

	public RetargetDevice(String deviceClass) {
		super(0, new DummyGearFrame("Services: " + deviceClass, "services-frame:" + deviceClass));
		this.deviceClass = deviceClass;
	}
	
	@Override
	public void close() {
		// The listener is detached before the reference is dropped, so no later event from the old
		// device reaches this one.
		if (realDevice != null) {
			realDevice.removeDeviceListener(deviceListener);
		}
		initDone = false;
		realDevice = null;
		super.close();
	}
	
	public Device getRealDevice() {
		return realDevice;
	}
	
	/**
	 * Rebuilds this device's params from realDevice. isInitialized reports false until the rebuild
	 * completes.
	 */
	public void initDevice(Device realDevice) {
		initDone = false;
		// The listener moves only when the target changes, so re-initializing on the same device
		// never registers it twice.
		if (this.realDevice != null && this.realDevice != realDevice) {
			this.realDevice.removeDeviceListener(deviceListener);
		}
		if (this.realDevice != realDevice) {
			realDevice.addDeviceListener(deviceListener);
		}
		ParamTable pt = new ParamTable(this);
		
		// build up params on this device based on the real device params.
		ParamTable realParams = realDevice.getParams();
		for (Param<?> p : realParams) {
			boolean makeCopy = false;
			String oidString = p.getOid().toString();
			// Only params under the class prefix are copied. For class "Router", "Router.gain" is
			// copied but "RouterX.gain" is not.
			if (oidString.startsWith(deviceClass + ".")) {
				makeCopy = true;
			}			
			if (makeCopy) {
				// The copies are linked to the real params and owned by this device.
				Param<?> copy = p.createLinkedCopy(this, p.getOid(), null, true);
				pt.put(copy);
			}
		}

		String productName = "DC_" + deviceClass;
		String displayName = deviceClass;
		
		// look up params for the device to build
		ParamString nameParam = new ParamString(this, "Name",
				OIDUtils.getFrom(CommonOids.PRODUCT_NAME), Integer.valueOf(Param.ACCESS_READ_ONLY), Param.STRING_PARAM, Integer.valueOf(Param.WIDGET_TEXT_DISPLAY), new String[] { productName },
				Integer.valueOf(productName.length()), Integer.valueOf(productName.length()));
		pt.put(nameParam);
		
		nameParam = new ParamString(this, "Display Name",
				OIDUtils.getFrom(261), Integer.valueOf(Param.ACCESS_READ_ONLY), Param.STRING_PARAM, Integer.valueOf(Param.WIDGET_TEXT_DISPLAY), new String[] { displayName },
				Integer.valueOf(productName.length()), Integer.valueOf(productName.length()));
		pt.put(nameParam);
		
		setParams(pt);
		
		// realDevice is assigned only after the new params are installed.
		this.realDevice = realDevice;
		initDone = true;
		doInitDevice();
	}
	
	@Override
	public boolean isSlotNumberVisible() {
		return false;
	}
	
	@Override
	public String getHardwareIdentifier() {
		return getPrimaryIdentifier();
	}

	@Override
	public String getPrimaryIdentifier() {
		// For example, "services.Router" for class "Router". This matches the prefix
		// DeviceClassManager uses for service devices.
		return DeviceClassManager.SERVICE_DEVICE_PREFIX + deviceClass;
	}

	// When requesting a param, we need to convert it to the real param,
	// and set the value on that.
	@Override
	public void requestParamChange(Param<?> param, Object newValue)
			throws ParameterEncodingException {
		// Writes go to the real device's param with the same OID, not to the local linked copy.
		realDevice.requestParamChange(realDevice.locateParam(param.getOid()), newValue);
	}
	
	@Override
	public void requestParamChange(Param<?> param, int index, Object newValue)
			throws ParameterEncodingException {
		realDevice.requestParamChange(realDevice.locateParam(param.getOid()), index, newValue);
	}
	
	@Override
	public boolean rebuildParameter(ObjectID oid) {
		return realDevice.rebuildParameter(oid);
	}
	
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache,
			boolean forceRefresh) throws ExternalObjectException {
		return realDevice.getExternalObject(oid, storeInCache, forceRefresh);
	}

	@Override
	public ExternalObject getExternalObject(int oid)
			throws ExternalObjectException {
		return realDevice.getExternalObject(oid);
	}

	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache)
			throws ExternalObjectException {
		return realDevice.getExternalObject(oid, storeInCache);
	}
	
	@Override
	public void reboot() throws IOException {
		realDevice.reboot();
	}
	
	@Override
	public void refreshAll() {
		realDevice.refreshAll();
	}

	@Override
	public boolean isInitialized() {
		// Stays false until initDevice finishes, then follows the real device.
		if (!initDone) {
			return false;
		}
		return realDevice.isInitialized();
	}
}
