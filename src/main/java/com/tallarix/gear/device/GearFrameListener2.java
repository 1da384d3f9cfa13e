package com.tallarix.gear.device;

import com.tallarix.gear.util.IPropertyUpdateListener;

/**
 * This interface extends GearFrameListener with property update support.
 *
 * 
 */
public interface GearFrameListener2 extends GearFrameListener, IPropertyUpdateListener
{
    /** The oid equivalent of the slot-icon device property */
    public static final String PROP_ICON        = "node-image-url";

    /** The oid equivalent of the slot-url-index device property */
    public static final String PROP_INDEX_URL   = "config-url";
    
    /** The oid equivalent of the slot-config-url device property */
    public static final String PROP_CONFIG_URL  = "config-url";
    
    /** The oid equivalent of the slot-name device property */
    public static final String PROP_NAME        = "node-name";
    
}
