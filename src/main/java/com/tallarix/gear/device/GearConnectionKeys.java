package com.tallarix.gear.device;

/**
 * This class provides keys to connection settings that are unique
 *   to Gear Modes.
 *
 * 
 */
public class GearConnectionKeys
{
    /** The name of the device */
    public static final String SETTING_DISPLAY_NAME         = "node-name";
    
    /** The type of the device */
    public static final String SETTING_TYPE                 = "type";
    
    /** The "access" rights of this device. */
    public static final String SETTING_ACCESS               = "access";
    
    /** Whether this is a tcp or serial connection type */
    public static final String SETTING_CONNECTION_TYPE      = "connectionType";
    
    /** The hardware ID of the device*/
    public static final String SETTING_HARDWARE_ID          = "hardwareID";
    
    /** The flag to check if we can restore */
    public static final String CS_ALLOW_RESTORE             = "AllowCSRestore";
    
    /** The string that stores the node's parent's slot ID. */
    public static final String CS_PARENT_SLOT               = "parent-slot";
    
}
