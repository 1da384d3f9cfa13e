package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Alarm;

public class DummyGearFrame extends GearFrame {
	
	public static final String DEFAULT_ID = "stub-gear-frame";
	
	private String name;	
	private String primaryID;

	public DummyGearFrame() {
		super(new ConnectionSettings());
	}
	
	/**
	 * Create a dummy frame with the provided name.
	 * @param name Frame name.
	 */
	public DummyGearFrame(String name) {
		// The id is null here, so getPrimaryIdentifier returns DEFAULT_ID for frames built this
		// way.
		this(name, null);
	}	
	
	public DummyGearFrame(String name, String id) {
		super(new ConnectionSettings());
		this.name = name;
		this.primaryID = id;
		// The same id also becomes the hardware identifier value.
		this.setHardwareIdentifierParamValue(id);
	}
	
	public DummyGearFrame(ConnectionSettings settings) {
		super(settings);
	}

	public String getName() {
		//If the name was set, then return it, else return the parent name
		if (name != null) {
			return name;
		} else {
			return super.getName();
		}
	}

	protected void registerSelf() {
	}

	public String getStatusText() {
		return "OK";
	}

	public int getStatus() {
		return Alarm.INFO;
	}
	
	public void setHardwareIdentifier(String val) {
		super.setHardwareIdentifierParamValue(val);
	}
	
	public String getHardwareIdentifier(boolean includeCategory) {
		if (includeCategory) {
			// With the category shown, the two parts are joined by an HTML line break, so category
			// X and value abc give X<br>abc.
			return this.getCategory() + "<br>" + getHardwareIdentifierParamValue();
		} else {
			return getHardwareIdentifierParamValue();			
		}
	}
	
	public String getPrimaryIdentifier() {
		if (primaryID != null) {
			return primaryID;
		} else {
			return DEFAULT_ID;
		}
	}

	public String[] getSecondaryIdentifiers() {
		return null;
	}
	
	@Override
	public boolean isOnline() {
		return true;
	}	
}
