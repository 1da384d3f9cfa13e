package com.tallarix.gear.device;

/** GearEquipmentConstants - A class containing the constants
 *  for the type of equipment and hosts that Gear supports.
 */

public abstract class GearEquipmentConstants
{
    
    /** The TCP connection type ("transports") */
    public static final String TCP                  = "TCP";
    
    /** The CAN/SAS connection type ("transports")*/
    public static final String CAN                  = "CAN";
    
    /** The SSL connection type ("transports")*/
    public static final String SSL                  = "SSL";
    
    /** The SLP connection type - for slp searching ("transports")*/
    public static final String SLP                  = "SLP";
    
    /** The test connection type ("transports")*/
    public static final String TEST                 = "TEST";
    
    /** A JSON file is being used instead of a connection*/
    public static final String JSON_FILE            = "JSON_FILE";
    
    /** A file collection (zip file) is being used.  */
    public static final String FILE_COLLECTION      = "FILECOLLECTION";
    
    /** The OpenGear equipment for connecting to multiple slots in the frame (together) */
    public static final String OPEN_GEAR            = "opengear";
    
    /** The OpenGear equipment for connecting to multiple slots in the frame (independently) */
    public static final String OPEN_GEAR_JSON       = "opengear-json";

   /** The OpenGear equipment for connecting to a frame,
    *  without parent/child node support.
    */
    public static final String OPEN_GEAR_LITE       = "opengearlite";
    
    /**
     *  Catena equipment will have this equip-type tag
     */
    public static final String CATENA               = "catena";

    private GearEquipmentConstants() {
        // The class is abstract and its only constructor is private and throws, so no instance can
        // be made, even through reflection. Only the constants are meant to be used.
        throw new IllegalStateException("Constants class");
    }
    
   
}
